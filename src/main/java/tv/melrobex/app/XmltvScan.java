package tv.melrobex.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Streaming XMLTV scanner. The document arrives in chunks and is never held
 * whole; only the partial top-level element at the tail survives between
 * chunks, and closed elements are folded into rolling hashes as they pass.
 */
final class XmltvScan {

    static final int B1 = 0x01000193;   // FNV 32-bit prime
    static final int B2 = 0x5bd1e995;
    static final int WINDOW_CHARS = 256 * 1024;
    static final int MAX_RUN_ELEMENTS = 1000;
    static final long OPEN_STOP_MS = 1800000L;
    static final int ICON_MAX = 512;

    static final String PROGRAMME = "p";
    static final String CHANNEL = "c";
    static final String HASH_TAG = "i";
    static final String NO_HASH = "";

    static final int FLAG_NEW = 1;
    static final int FLAG_RERUN = 2;

    private XmltvScan() {
    }

    // The whitespace set of JS `.trim()` (WhiteSpace + LineTerminator), a
    // larger set than Java's `String.trim`.
    static final String JS_S =
            "\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF";

    // A single code unit of the JS_S set.
    static boolean isJsSpace(char c) {
        return (c >= '\t' && c <= '\r') || c == ' ' || c == 0xA0 || c == 0x1680
                || (c >= 0x2000 && c <= 0x200A)
                || c == 0x2028 || c == 0x2029 || c == 0x202F || c == 0x205F
                || c == 0x3000 || c == 0xFEFF;
    }

    static String jsTrim(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && isJsSpace(value.charAt(start))) {
            start++;
        }
        while (end > start && isJsSpace(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(start, end);
    }

    // JS `String.slice`: negative ends count from the end, both clamp to the
    // bounds, and `from` at or past `to` gives the empty string.
    static String jsSlice(String s, int from, int to) {
        int n = s.length();
        int a = from < 0 ? Math.max(from + n, 0) : Math.min(from, n);
        int b = to < 0 ? Math.max(n + to, 0) : Math.min(to, n);
        return a >= b ? "" : s.substring(a, b);
    }

    private static final Pattern ENTITY =
            Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);");
    private static final Pattern CDATA =
            Pattern.compile("<!\\[CDATA\\[[\\s\\S]*?\\]\\]>");

    static String xmlDecode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        Matcher entity = ENTITY.matcher(s);
        StringBuilder out = new StringBuilder(s.length());
        int last = 0;
        while (entity.find()) {
            out.append(s, last, entity.start());
            switch (entity.group(1)) {
                case "amp": out.append('&'); break;
                case "lt": out.append('<'); break;
                case "gt": out.append('>'); break;
                case "quot": out.append('"'); break;
                case "apos": out.append('\''); break;
                default: {
                    boolean hex = entity.group(1).charAt(1) == 'x'
                            || entity.group(1).charAt(1) == 'X';
                    String digits = hex ? entity.group(1).substring(2)
                            : entity.group(1).substring(1);
                    // Leading zeros are dropped first; past seven digits the
                    // value is always beyond U+10FFFF, so it is not parsed.
                    digits = digits.replaceFirst("^0+(?=.)", "");
                    int code = digits.length() > 7
                            ? -1 : Integer.parseInt(digits, hex ? 16 : 10);
                    if (code < 0 || code > 0x10FFFF) {
                        throw new IllegalArgumentException("Invalid code point");
                    }
                    out.appendCodePoint(code);
                }
            }
            last = entity.end();
        }
        return out.append(s, last, s.length()).toString();
    }

    // CDATA bytes are taken verbatim; the entities around them are not.
    static String xmlText(String value) {
        if (value.indexOf("<![CDATA[") < 0) {
            return xmlDecode(value);
        }
        StringBuilder out = new StringBuilder(value.length());
        Matcher block = CDATA.matcher(value);
        int last = 0;
        while (block.find()) {
            out.append(textPart(value.substring(last, block.start())));
            out.append(jsSlice(block.group(), 9, -3));
            last = block.end();
        }
        return out.append(textPart(value.substring(last))).toString();
    }

    private static String textPart(String part) {
        return part.startsWith("<![CDATA[") ? jsSlice(part, 9, -3) : xmlDecode(part);
    }

    static boolean isPlaceholder(String channel) {
        return channel != null && (channel.isEmpty() || channel.equals("0"));
    }

    private static final long DAY_MS = 86400000L;

    static long dateUtc(long year, long month, long day, long hour, long minute, long second) {
        if (year >= 0 && year <= 99) {
            year += 1900;
        }
        // JS `new Date` resolves month overflow before the clock terms are added.
        year += Math.floorDiv(month, 12L);
        month = Math.floorMod(month, 12L) + 1;
        return (daysFromCivil(year, month, 1L) + day - 1) * DAY_MS
                + hour * 3600000L + minute * 60000L + second * 1000L;
    }

    // Days from 1970-01-01 to a proleptic Gregorian date (month 1..12).
    private static long daysFromCivil(long year, long month, long day) {
        long y = year - (month <= 2 ? 1 : 0);
        long era = Math.floorDiv(y, 400L);
        long yearOfEra = y - 400 * era;
        long dayOfYear = ((month + (month > 2 ? -3 : 9)) * 153 + 2) / 5 + day - 1;
        return era * 146097 + (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100 + dayOfYear) - 719468;
    }

    private static final Pattern TIME = Pattern.compile(
            "^([0-9]{4})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})?"
                    + "(?:[" + JS_S + "]*(?:([+-])([0-9]{2}):?([0-9]{2})|Z))?\\z");

    static Long xmltvTime(String value) {
        if (value == null) return null;
        Matcher p = TIME.matcher(value);
        if (!p.find()) return null;
        long offset = p.group(7) != null
                ? (p.group(7).equals("-") ? -1 : 1)
                * (Long.parseLong(p.group(8)) * 60L + Long.parseLong(p.group(9)))
                : 0L;
        return dateUtc(Long.parseLong(p.group(1)), Long.parseLong(p.group(2)) - 1,
                Long.parseLong(p.group(3)), Long.parseLong(p.group(4)),
                Long.parseLong(p.group(5)),
                p.group(6) != null ? Long.parseLong(p.group(6)) : 0L) - offset * 60000L;
    }

    // A guide repeats few distinct times, so each one is parsed once and the
    // answer replayed; unparseable values are cached as NONE. A full cache is
    // cleared whole.
    private static final Long NONE = Long.MIN_VALUE;
    private static final HashMap<String, Long> TIMES = new HashMap<>();
    private static final int TIMES_MAX = 4096;

    private static Long timeOf(String value) {
        if (value == null) return null;
        synchronized (TIMES) {
            Long hit = TIMES.get(value);
            if (hit != null) return hit == NONE ? null : hit;
            if (TIMES.size() >= TIMES_MAX) TIMES.clear();
            Long ms = xmltvTime(value);
            TIMES.put(value, ms != null ? ms : NONE);
            return ms;
        }
    }

    // Accepts both quote kinds; patterns are cached per attribute name.
    private static final HashMap<String, Pattern> ATTR = new HashMap<>();

    static String attr(String tag, String name) {
        Pattern re;
        synchronized (ATTR) {
            re = ATTR.get(name);
            if (re == null) {
                re = Pattern.compile("[" + JS_S + "]" + name
                        + "[" + JS_S + "]*=[" + JS_S + "]*"
                        + "(?:\"([^\"]*)\"|'([^']*)')");
                ATTR.put(name, re);
            }
        }
        Matcher m = re.matcher(tag);
        if (!m.find()) return null;
        return xmlDecode(m.group(m.group(1) != null ? 1 : 2));
    }

    // A bare `>` ends a tag only outside a quoted value.
    static int tagEnd(String xml, int from) {
        char quote = 0;
        for (int i = from + 1; i < xml.length(); i++) {
            char c = xml.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return -1;
    }

    // The first `>` ends the start tag unless a quote before it might hide it;
    // then the quote-aware walk decides.
    static int startTagEnd(String element) {
        int gt = element.indexOf('>');
        if (gt < 0) return tagEnd(element, 0);
        int quote = element.indexOf('\'');
        if (quote >= 0 && quote < gt) return tagEnd(element, 0);
        int parity = 0;
        int pos = element.indexOf('"');
        while (pos >= 0 && pos < gt) {
            parity ^= 1;
            pos = element.indexOf('"', pos + 1);
        }
        return parity != 0 ? tagEnd(element, 0) : gt;
    }

    private static int codeAt(String s, int i) {
        return i >= 0 && i < s.length() ? s.charAt(i) : -1;
    }

    // Fast path for ` name="..."`; anything else goes through the full pattern.
    static String attrFast(String tag, String name) {
        int at = tag.indexOf(name);
        if (at > 0 && codeAt(tag, at - 1) == ' '
                && codeAt(tag, at + name.length()) == '='
                && codeAt(tag, at + name.length() + 1) == '"') {
            int valueStart = at + name.length() + 2;
            int valueEnd = tag.indexOf('"', valueStart);
            if (valueEnd >= 0) return xmlDecode(tag.substring(valueStart, valueEnd));
        }
        return at >= 0 ? attr(tag, name) : null;
    }

    private static Pattern elementRe(String tag) {
        return Pattern.compile("<" + tag + "(?:[" + JS_S + "][^>]*)?>([\\s\\S]*?)</" + tag + ">");
    }

    private static final Pattern TITLE_RE = elementRe("title");
    private static final Pattern DESC_RE = elementRe("desc");
    private static final Pattern CATEGORY_RE = elementRe("category");

    private static final Pattern FLAG_RE =
            Pattern.compile("<(new|premiere|previously-shown)[ \\t\\r\\n/>]");

    static String elementText(String xml, int from, String tag, Pattern re) {
        int open = xml.indexOf("<" + tag, from);
        if (open < 0) return null;
        int afterName = codeAt(xml, open + tag.length() + 1);
        int text;
        if (afterName == '>') {
            text = open + tag.length() + 2;
        } else if (isTagSpace(afterName)) {
            int gt = xml.indexOf('>', open);
            text = gt >= 0 ? gt + 1 : -1;
        } else {
            text = -1;
        }
        if (text >= 0) {
            int close = xml.indexOf("</" + tag + ">", text);
            if (close >= 0) return xml.substring(text, close);
        }
        Matcher m = re.matcher(from > 0 ? xml.substring(Math.min(from, xml.length())) : xml);
        return m.find() ? m.group(1) : null;
    }

    private static boolean isTagSpace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t';
    }

    static Integer flagOf(String xml, int from) {
        Matcher p = FLAG_RE.matcher(xml);
        int pos = Math.max(0, Math.min(from, xml.length()));
        boolean seen = false;
        while (p.find(pos)) {
            seen = true;
            if (!p.group(1).equals("previously-shown")) return FLAG_NEW;
            pos = p.end();
            if (pos > xml.length()) break;
        }
        return seen ? FLAG_RERUN : null;
    }

    private static final Pattern ICON_TAG = Pattern.compile(
            "<icon[" + JS_S + "][^>]*>");
    private static final Pattern HTTP = Pattern.compile(
            "^[hH][tT][tT][pP][sS]?://[^" + JS_S + "]");

    // Takes the first <icon> in the text it is given, so callers pass it only
    // the part of the element that can hold the wanted icon.
    static String iconIn(String xml) {
        Matcher p = ICON_TAG.matcher(xml);
        if (!p.find()) return null;
        String src = attr(p.group(), "src");
        if (src == null) return null;
        src = jsTrim(src);
        return !src.isEmpty() && src.length() <= ICON_MAX && HTTP.matcher(src).find()
                ? src : null;
    }

    static final class Programme {
        long start;
        long stop;
        String title;
        String desc;
        String category;
        String icon;
        Integer flag;
        boolean open;
    }

    static Programme parseProgramme(String xml) {
        int tagClose = startTagEnd(xml);
        String tag = jsSlice(xml, 0, tagClose);
        Long start = timeOf(attrFast(tag, "start"));
        String stopRaw = attrFast(tag, "stop");
        boolean open = stopRaw == null && start != null;
        Long stop = open ? Long.valueOf(start + OPEN_STOP_MS) : timeOf(stopRaw);
        if (start == null || stop == null || stop <= start) return null;
        String title = elementText(xml, tagClose + 1, "title", TITLE_RE);
        String desc = elementText(xml, tagClose + 1, "desc", DESC_RE);
        String category = elementText(xml, tagClose + 1, "category", CATEGORY_RE);
        Programme p = new Programme();
        p.start = start;
        p.stop = stop;
        p.title = title != null ? xmlText(title) : "";
        p.desc = desc != null ? xmlText(desc) : null;
        if (category != null) {
            String trimmed = jsTrim(xmlText(category));
            p.category = trimmed.isEmpty() ? null : trimmed;
        }
        p.icon = xml.indexOf("<icon", tagClose + 1) >= 0
                ? iconIn(jsSlice(xml, tagClose + 1, xml.length())) : null;
        p.flag = flagOf(xml, tagClose + 1);
        p.open = open;
        return p;
    }

    static String parseChannelId(String xml) {
        String id = attr(jsSlice(xml, 0, tagEnd(xml, 0)), "id");
        return id != null ? id : "";
    }

    static String parseChannelIcon(String xml) {
        if (xml.indexOf("<icon") < 0) return null;
        return iconIn(jsSlice(xml, tagEnd(xml, 0) + 1, xml.length()));
    }

    // Fast path for ` channel="..."` inside the start tag ending at `end`;
    // otherwise the full attribute pattern.
    static String channelOf(String xml, int from, int end) {
        int at = xml.indexOf(" channel=\"", from);
        if (at >= 0 && at <= end) {
            int close = xml.indexOf('"', at + 10);
            if (close >= 0 && close <= end) {
                return xmlDecode(xml.substring(at + 10, close));
            }
        }
        String channel = attr(xml.substring(from, end), "channel");
        return channel != null ? channel : "";
    }

    // `<programme>` must not match `<programmed`.
    static int openAt(String s, String tag, int from) {
        int at = s.indexOf(tag, from);
        while (at >= 0) {
            int after = at + tag.length();
            if (after >= s.length()) return at;
            char c = s.charAt(after);
            if (c == ' ' || c == '>' || c == '/'
                    || c == '\t' || c == '\n' || c == '\r') return at;
            at = s.indexOf(tag, at + 1);
        }
        return -1;
    }

    // Eight unsigned hex digits, zero-padded to a fixed width.
    private static final String ZEROES = "00000000";

    static String hex8(int v) {
        String h = Integer.toHexString(v);
        return h.length() >= 8 ? h : ZEROES.substring(h.length()) + h;
    }

    // The trimmed string as an integer, or -1 when it is not one.
    static long jsNumber(String s) {
        try {
            return Long.parseLong(jsTrim(s));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String runKey(String kind, String channel, long ordinal) {
        return kind + '\u0000' + channel + '\u0000' + ordinal;
    }

    static final class Run {
        final String kind;
        final String channel;
        final int ordinal;
        final List<String> elements;
        final String hash;
        Run(String kind, String channel, int ordinal, List<String> elements, String hash) {
            this.kind = kind;
            this.channel = channel;
            this.ordinal = ordinal;
            this.elements = elements;
            this.hash = hash;
        }
    }

    static final class Window {
        final int idx;
        final long at;
        final String hash;
        final boolean skipped;
        Window(int idx, long at, String hash, boolean skipped) {
            this.idx = idx;
            this.at = at;
            this.hash = hash;
            this.skipped = skipped;
        }
    }

    static final class Stored {
        final String hash;
        final long rows;
        Stored(String hash, long rows) {
            this.hash = hash;
            this.rows = rows;
        }
    }

    static final class Checkpoint {
        final long at;
        final String hash;          // i{hex8(ra)}{hex8(rb)}{hex(at)}
        final List<String> runs;
        final long rows;            // this window's parsed programmes
        final long elements;        // and its elements in all

        Checkpoint(long at, String hash, List<String> runs, long rows, long elements) {
            this.at = at;
            this.hash = hash;
            this.runs = runs;
            this.rows = rows;
            this.elements = elements;
        }
    }

    // Splits the streamed document into runs of same-kind, same-channel
    // elements and closes a window once enough text has passed, hashing the
    // text along the way. While stored checkpoints keep matching, their windows
    // are skipped without scanning; `maxCarry` records the most text held over.
    static final class Runs {
        private final int maxRun;
        private final int windowChars;
        private String buf = "";
        private OpenRun run;
        private final HashMap<String, Integer> ordinals = new HashMap<>();
        long maxCarry = 0;
        private int ha = 0;
        private int hb = 0;
        private long docAt = 0;
        private int hashedAt = 0;
        private int windowIdx = 0;
        private long windowAt = 0;
        private int windowHa = 0;
        private int windowHb = 0;
        private final List<Checkpoint> checkpoints;
        private final boolean hashing;
        private final StringBuilder held = new StringBuilder();
        private int checkpointIdx = 0;
        private boolean trusting;

        Runs(List<Checkpoint> checkpoints, boolean hashing) {
            this(checkpoints, hashing, MAX_RUN_ELEMENTS, WINDOW_CHARS);
        }

        Runs(List<Checkpoint> checkpoints, boolean hashing, int maxRun, int windowChars) {
            this.maxRun = maxRun;
            this.windowChars = windowChars;
            this.hashing = hashing;
            this.checkpoints = hashing && checkpoints != null ? checkpoints : new ArrayList<>();
            this.trusting = !this.checkpoints.isEmpty();
        }

        int pending() {
            return run == null ? 0 : run.elements.size();
        }

        private static final class OpenRun {
            String kind;
            String channel;
            List<String> elements = new ArrayList<>();
            int startHa;
            int startHb;
            long startAt = -1;
            int endHa;
            int endHb;
            long endAt = 0;
        }

        void push(String chunk, List<Object> out) {
            int at = 0;
            while (trusting && at < chunk.length()) {
                Checkpoint cp = checkpoints.get(checkpointIdx);
                int take = (int) Math.min(chunk.length(), at + (cp.at - docAt));
                int a = ha;
                int b = hb;
                for (int i = at; i < take; i++) {
                    int c = chunk.charAt(i);
                    a = (a + c) * B1;
                    b = (b + c) * B2;
                }
                ha = a;
                hb = b;
                docAt += take - at;
                if (take > at) {
                    held.append(chunk, at, take);
                }
                at = take;
                if (docAt != cp.at) break;
                if ((HASH_TAG + hex8(a) + hex8(b) + Long.toHexString(cp.at)).equals(cp.hash)) {
                    for (String key : cp.runs) {
                        int sep = key.lastIndexOf('\0');
                        String ordKey = key.substring(0, sep);
                        int end = (int) (jsNumber(key.substring(sep + 1)) + 1);
                        Integer cur = ordinals.get(ordKey);
                        if ((cur == null ? 0 : cur) < end) {
                            ordinals.put(ordKey, end);
                        }
                    }
                    out.add(new Window(windowIdx++, cp.at, cp.hash, true));
                    windowAt = cp.at;
                    windowHa = a;
                    windowHb = b;
                    held.setLength(0);
                    checkpointIdx++;
                    if (checkpointIdx >= checkpoints.size()) {
                        trusting = false;
                    }
                } else {
                    ha = windowHa;
                    hb = windowHb;
                    docAt = windowAt;
                    trusting = false;
                }
            }
            if (trusting) {
                maxCarry = Math.max(maxCarry, held.length());
                return;
            }
            if (held.length() > 0) {
                buf += held;
                held.setLength(0);
            }
            if (at < chunk.length()) {
                buf += at != 0 ? chunk.substring(at) : chunk;
            }
            scan(out);
        }

        private void scan(List<Object> out) {
            String s = buf;
            int pos = 0;
            int nextProgramme = -2;
            int nextChannel = -2;
            int next;
            for (;;) {
                if (nextProgramme != -1 && nextProgramme < pos) nextProgramme = openAt(s, "<programme", pos);
                if (nextChannel != -1 && nextChannel < pos) nextChannel = openAt(s, "<channel", pos);
                if (nextProgramme < 0) next = nextChannel;
                else if (nextChannel < 0) next = nextProgramme;
                else next = Math.min(nextProgramme, nextChannel);
                if (next < 0) {
                    next = Math.max(pos, s.length() - 16);
                    break;
                }
                String kind = next == nextProgramme ? PROGRAMME : CHANNEL;
                String close = kind == PROGRAMME ? "</programme>" : "</channel>";
                int end = s.indexOf('>', next);
                if (end < 0) break;
                int afterTag = end + 1;
                if (codeAt(s, end - 1) == '/') {
                    pos = afterTag;
                } else {
                    int closeAt = s.indexOf(close, end);
                    if (closeAt < 0) break;
                    pos = closeAt + close.length();
                }
                String channel = kind == PROGRAMME ? channelOf(s, next, end) : "";
                if (run == null || !run.kind.equals(kind)
                        || !run.channel.equals(channel)
                        || run.elements.size() >= maxRun) {
                    if (run != null) {
                        out.add(finish(run));
                        if (docAt - windowAt >= windowChars) {
                            out.add(closeWindow());
                        }
                    }
                    run = new OpenRun();
                    run.kind = kind;
                    run.channel = channel;
                }
                run.elements.add(s.substring(next, pos));
                if (!hashing) {
                    docAt += pos - hashedAt;
                    hashedAt = pos;
                    run.startAt = 0;
                } else {
                    int a = ha;
                    int b = hb;
                    for (int i = hashedAt; i < next; i++) {
                        int c = s.charAt(i);
                        a = (a + c) * B1;
                        b = (b + c) * B2;
                    }
                    if (run.startAt < 0) {
                        run.startHa = a;
                        run.startHb = b;
                        run.startAt = docAt + (next - hashedAt);
                    }
                    for (int i = next; i < pos; i++) {
                        int c = s.charAt(i);
                        a = (a + c) * B1;
                        b = (b + c) * B2;
                    }
                    docAt += pos - hashedAt;
                    hashedAt = pos;
                    ha = a;
                    hb = b;
                    run.endHa = a;
                    run.endHb = b;
                    run.endAt = docAt;
                }
            }
            hashText(s, hashedAt, next);
            buf = s.substring(Math.min(next, s.length()));
            hashedAt = 0;
            maxCarry = Math.max(maxCarry, buf.length());
        }

        private void hashText(String s, int from, int to) {
            if (to <= from) return;
            if (!hashing) {
                docAt += to - from;
                return;
            }
            int a = ha;
            int b = hb;
            for (int i = from; i < to; i++) {
                int c = s.charAt(i);
                a = (a + c) * B1;
                b = (b + c) * B2;
            }
            ha = a;
            hb = b;
            docAt += to - from;
        }

        private Window closeWindow() {
            long at = docAt;
            windowAt = at;
            String hash = hashing ? HASH_TAG + hex8(ha) + hex8(hb) + Long.toHexString(at)
                    : NO_HASH;
            return new Window(windowIdx++, at, hash, false);
        }

        void end(List<Object> out) {
            if (trusting) {
                trusting = false;
                ha = windowHa;
                hb = windowHb;
                docAt = windowAt;
                buf += held;
                held.setLength(0);
                scan(out);
            }
            OpenRun current = run;
            run = null;
            if (current != null) out.add(finish(current));
            hashText(buf, hashedAt, buf.length());
            buf = "";
            hashedAt = 0;
            if (docAt > windowAt || windowIdx == 0) out.add(closeWindow());
        }

        private Run finish(OpenRun r) {
            String ordKey = r.kind + '\u0000' + r.channel;
            Integer cur = ordinals.get(ordKey);
            int ordinal = cur != null ? cur : 0;
            ordinals.put(ordKey, ordinal + 1);
            if (!hashing) {
                return new Run(r.kind, r.channel, ordinal, r.elements, NO_HASH);
            }
            long len = r.endAt - r.startAt;
            int a = r.endHa - r.startHa * powU(B1, len);
            int b = r.endHb - r.startHb * powU(B2, len);
            return new Run(r.kind, r.channel, ordinal, r.elements,
                    HASH_TAG + hex8(a) + hex8(b) + Long.toHexString(len));
        }
    }

    // Power by squaring in wrapping 32-bit arithmetic.
    static int powU(int base, long exp) {
        int r = 1;
        long e = exp;
        int b = base;
        while (e > 0) {
            if ((e & 1) != 0) r = r * b;
            e >>>= 1;
            b = b * b;
        }
        return r;
    }

    // Feeds chunks to the scanner and turns its runs and windows into sink calls.
    static final class Ingest {
        final Set<String> seen = new HashSet<>();
        private final Sink sink;
        private final List<Object> events = new ArrayList<>();
        private final List<String> winRuns = new ArrayList<>();
        private long winRows = 0;
        private long winElements = 0;
        long seq = 0;
        long chars = 0;
        long rows = 0;
        long unchanged = 0;
        long skipped = 0;
        long categories = 0;
        long programmeRuns = 0;
        long runsScanned = 0;
        long runsParsed = 0;
        long windowsSkipped = 0;
        long windowsWritten = 0;
        int windowCount = 0;
        long staged = 0;
        long scanNs = 0;
        long parseNs = 0;

        final Runs scanner;
        private final Map<String, Stored> stored;
        private final List<Checkpoint> checkpoints;
        private final boolean hashing;

        Ingest(Map<String, Stored> stored, List<Checkpoint> checkpoints,
               boolean hashing, Sink sink) {
            this.stored = stored;
            this.checkpoints = checkpoints;
            this.hashing = hashing;
            this.scanner = new Runs(checkpoints, hashing);
            this.sink = sink;
        }

        void push(String chunk) {
            chars += chunk.length();
            long t0 = System.nanoTime();
            events.clear();
            scanner.push(chunk, events);
            scanNs += System.nanoTime() - t0;
            take();
        }

        void end() {
            long t0 = System.nanoTime();
            events.clear();
            scanner.end(events);
            scanNs += System.nanoTime() - t0;
            take();
        }

        private void take() {
            for (Object o : events) {
                if (o instanceof Run) {
                    Run run = (Run) o;
                    runsScanned++;
                    long t0 = System.nanoTime();
                    long rowsIn = apply(run);
                    parseNs += System.nanoTime() - t0;
                    winRuns.add(runKey(run.kind, run.channel, run.ordinal));
                    if (run.kind == PROGRAMME) {
                        programmeRuns++;
                        winRows += rowsIn;
                        winElements += run.elements.size();
                    }
                    categories++;
                } else {
                    Window w = (Window) o;
                    windowCount = Math.max(windowCount, w.idx + 1);
                    if (w.skipped) {
                        Checkpoint cp = checkpoints.get(w.idx);
                        seen.addAll(cp.runs);
                        categories += cp.runs.size();
                        for (String key : cp.runs) {
                            if (key.startsWith(PROGRAMME + '\0')) programmeRuns++;
                        }
                        rows += cp.rows;
                        unchanged += cp.rows;
                        skipped += cp.elements - cp.rows;
                        windowsSkipped++;
                    } else if (!w.hash.equals(NO_HASH)) {
                        sink.window(seq++, w.idx, w.at, w.hash, jsonStrings(winRuns),
                                winRows, winElements);
                        staged++;
                        windowsWritten++;
                    }
                    winRuns.clear();
                    winRows = 0;
                    winElements = 0;
                }
            }
            events.clear();
        }

        private long apply(Run run) {
            String key = runKey(run.kind, run.channel, run.ordinal);
            boolean isProgramme = run.kind == PROGRAMME;
            seen.add(key);
            Stored prior = stored.get(key);
            if (prior != null && prior.hash.equals(run.hash) && !run.hash.equals(NO_HASH)) {
                if (isProgramme) {
                    rows += prior.rows;
                    unchanged += prior.rows;
                    skipped += run.elements.size() - prior.rows;
                }
                return prior.rows;
            }
            runsParsed++;
            List<String> elements = run.elements;
            long parsed = 0;
            if (isProgramme) {
                boolean placeholder = isPlaceholder(run.channel);
                for (int ord = 0; ord < elements.size(); ord++) {
                    // A placeholder channel's programmes are not parsed; each
                    // is staged as null.
                    Programme p = placeholder ? null : parseProgramme(elements.get(ord));
                    if (p == null) {
                        skipped++;
                    } else {
                        parsed++;
                        rows++;
                    }
                    sink.programme(seq++, run.channel, run.ordinal, ord, p);
                    staged++;
                }
            } else {
                for (int ord = 0; ord < elements.size(); ord++) {
                    sink.channel(seq++, run.ordinal, ord,
                            parseChannelId(elements.get(ord)),
                            parseChannelIcon(elements.get(ord)));
                    staged++;
                }
                parsed = elements.size();
            }
            sink.run(seq++, run.kind, run.channel, run.ordinal, run.hash,
                    parsed, elements.size());
            staged++;
            return parsed;
        }

        List<String> gone() {
            List<String> out = new ArrayList<>();
            for (String key : stored.keySet()) {
                if (!seen.contains(key)) out.add(key);
            }
            return out;
        }
    }

    interface Sink {
        void programme(long seq, String channel, int run, int ord, Programme p);
        void channel(long seq, int run, int ord, String id, String icon);
        void window(long seq, int idx, long at, String hash, String runs, long rows, long elements);
        void run(long seq, String kind, String channel, int ordinal, String hash, long rows, int elements);
    }

    static String jsonStrings(List<String> items) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(',');
            jsonString(sb, items.get(i));
        }
        return sb.append(']').toString();
    }

    static void jsonString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || (Character.isSurrogate(c) && !wellFormedAt(s, i))) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    // A surrogate is written as-is only as part of a complete pair.
    private static boolean wellFormedAt(String s, int i) {
        char c = s.charAt(i);
        if (Character.isHighSurrogate(c)) {
            return i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1));
        }
        return i > 0 && Character.isHighSurrogate(s.charAt(i - 1));
    }
}
