package tv.melrobex.app

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.ExoPlayer
import com.brentvatne.common.api.Source
import com.brentvatne.exoplayer.RNVExoplayerPlugin
import com.brentvatne.react.ReactNativeVideoManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlin.math.abs
import kotlin.math.min

/**
 * Video plugin for live TS over HTTP: a mid-stream drop reopens the request and the new body is
 * spliced in behind what was already handed to the player.
 */
object LiveReconnect : RNVExoplayerPlugin {
    private const val TAG = "MelrobexReconnect"
    const val EVENT = "MelrobexReconnect"

    /** Delay before each reopen attempt, in ms; the first attempt is immediate. */
    internal val BACKOFF_MS = longArrayOf(0, 300, 1_000, 2_000)

    /**
     * Window in which quick ends after a reopen are counted; once it holds [TAKEN_ENDS] of them
     * the stream is given up on at once.
     */
    const val TAKEN_WINDOW_MS = 30_000L
    const val TAKEN_ENDS = 3

    /** How soon after a reopen the body must end for the end to count as quick. */
    const val TAKEN_QUICK_MS = 5_000L

    /**
     * Bodies of at least this many bytes that end within one packet of the previous end are
     * treated as the same cut and not counted as quick ends.
     */
    const val SAME_CUT_MIN_BYTES = 60L * 1024

    /** Event sent to JS when a reopened body is spliced in. */
    const val SPLICE_EVENT = "MelrobexSplice"

    /** Set by [attach]; null until then. */
    @Volatile private var context: ReactApplicationContext? = null

    fun install() =
        ReactNativeVideoManager.getInstance().registerPlugin(this)

    fun attach(ctx: ReactApplicationContext) {
        context = ctx
    }

    /**
     * TS over HTTP that is a live channel: HLS (an m3u8 or hls extension) and paths with a
     * movie, series or timeshift segment are excluded.
     */
    fun isLiveTs(uri: Uri?, extension: String?): Boolean {
        // The prefix match admits both http and https.
        if (uri == null || uri.scheme?.startsWith("http") != true) return false
        if (extension?.lowercase()?.let { it.contains("m3u8") || it == "hls" } == true) return false
        val segments = uri.pathSegments
        val last = segments.lastOrNull()?.lowercase() ?: return false
        if (!last.endsWith(".ts")) return false
        return segments.none { it == "movie" || it == "series" || it == "timeshift" }
    }

    override fun overrideMediaDataSourceFactory(
        source: Source,
        mediaDataSourceFactory: DataSource.Factory,
    ): DataSource.Factory? {
        // Sources that are not live TS return null and get no wrapper.
        if (!isLiveTs(source.uri, source.extension)) return null
        return DataSource.Factory {
            LiveRing.wrap(Reconnecting(mediaDataSourceFactory.createDataSource()))
        }
    }

    // LiveRing tracks the player that consumes the wrapped sources.
    override fun onInstanceCreated(id: String, player: ExoPlayer) {
        LiveRing.onPlayer(player)
    }

    override fun onInstanceRemoved(id: String, player: ExoPlayer) {
        LiveRing.onPlayerGone(player)
    }

    /** Logs a drop and forwards it to JS when a context is attached. */
    private fun emit(n: Int, hidden: Boolean, gapMs: Long, bytesBefore: Long, tries: Int, cause: String) {
        Log.i(TAG, "drop $n ${if (hidden) "hidden" else "surfaced"} after $tries tries, " +
            "${gapMs} ms, $bytesBefore B before, $cause")
        // Events are skipped until attach(), and emit failures are swallowed so that reporting
        // never breaks a read.
        context?.let {
            try {
                it.emitDeviceEvent(EVENT, Arguments.createMap().apply {
                    putInt("n", n)
                    putBoolean("hidden", hidden)
                    putDouble("gapMs", gapMs.toDouble())
                    putDouble("bytesBefore", bytesBefore.toDouble())
                    putInt("tries", tries)
                    putString("cause", cause)
                })
            } catch (_: Exception) {}
        }
    }

    private fun emitSplice(n: Int, rewindMs: Long, heldBytes: Long, gaveUp: Boolean) {
        Log.i(TAG, "splice $n: began ${rewindMs} ms back, $heldBytes B held back" +
            if (gaveUp) ", gave up (new clock or cap)" else "")
        context?.let {
            try {
                it.emitDeviceEvent(SPLICE_EVENT, Arguments.createMap().apply {
                    putInt("n", n)
                    putDouble("rewindMs", rewindMs.toDouble())
                    putDouble("heldBytes", heldBytes.toDouble())
                    putBoolean("gaveUp", gaveUp)
                })
            } catch (_: Exception) {}
        }
    }

    /** A 4xx is an answer, not a blip: it is surfaced instead of retried. */
    private fun refused(e: IOException): Boolean =
        e is HttpDataSource.InvalidResponseCodeException &&
            e.responseCode in 400..499

    /**
     * Our own cancellation of the read rather than a drop: an interrupt, an interrupted read,
     * a "Canceled" cause, or a locally closed socket anywhere in the first causes.
     */
    private fun cancelled(e: IOException): Boolean {
        if (e is InterruptedIOException && e !is SocketTimeoutException) return true
        if (Thread.currentThread().isInterrupted) return true
        var c: Throwable? = e
        // Bounded to eight causes, so a cyclic cause chain still terminates.
        repeat(8) {
            val t = c ?: return false
            when {
                // Timeouts are excluded here, so a nested timeout counts as a drop.
                t is InterruptedIOException && t !is SocketTimeoutException -> return true
                t is InterruptedException -> return true
                // Matches the exact message only.
                t.message == "Canceled" -> return true
                t is SocketException &&
                    LOCAL_CLOSE.containsMatchIn(t.message.orEmpty()) -> return true
            }
            c = t.cause
        }
        return false
    }

    private val LOCAL_CLOSE = Regex("socket (is )?closed", RegexOption.IGNORE_CASE)

    /** Names the first causes of [e], outermost first, for the drop log. */
    private fun chain(e: Throwable): String =
        generateSequence(e) { it.cause }
            .take(4)
            .joinToString("<") { it.javaClass.simpleName }

    class Reconnecting(private val upstream: DataSource) : DataSource {
        private var spec: DataSpec? = null
        private var open = false
        private var drops = 0

        // Bytes read from the current body.
        private var bodyBytes = 0L

        // Body size at the previous drop, or -1 before the first one.
        private var lastEndBytes = -1L

        // Filters the packets of a reopened body so it joins the old one.
        private val splice = TsSplice()

        // Set by close() or cancel(), possibly from another thread; stops any reconnect.
        @Volatile private var closed = false

        /** Null until sniffed; false passes reads through after the held bytes, true runs the TS path. */
        private var ts: Boolean? = null
        private var checked = 0
        private var start = 0
        private var end = 0
        private var aligned = true
        /**
         * The ring holds 256 whole packets, 48,128 bytes.
         */
        private val buf = ByteArray(PACKET * 256)
        private val quickEnds = ArrayDeque<Long>()
        private var totalOut = 0L

        override fun addTransferListener(transferListener: TransferListener) {
            upstream.addTransferListener(transferListener)
        }

        override fun open(dataSpec: DataSpec): Long {
            spec = dataSpec
            closed = false
            splice.reset()
            reopenedAt = 0L
            quickEnds.clear()
            lastEndBytes = -1L
            val length = upstream.open(dataSpec)
            open = true
            // A known length means a finite body: it is passed through untouched.
            if (length != C.LENGTH_UNSET.toLong()) ts = false
            return length
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            // Passthrough serves the bytes still held in the ring first, then upstream.
            if (ts == false) return flushOrEnd(buffer, offset, length)
            while (true) {
                if (ts == null) {
                    // Sniffing needs two whole packets (376 bytes); a body that ends sooner is
                    // flushed as it stands.
                    if (end - start < PACKET * 2) {
                        if (!fill()) return flushOrEnd(buffer, offset, length)
                        continue
                    }
                    // MPEG-TS packets are 188 bytes, each starting with the sync byte, so a sync
                    // byte at the start and another one packet later selects the TS path.
                    ts = buf[start] == SYNC && buf[start + PACKET] == SYNC
                    if (ts == false) return flushOrEnd(buffer, offset, length)
                    checked = start
                }
                // Only bytes up to checked have passed the splice and may be handed out.
                if (!aligned) aligned = resync()
                if (aligned) admit()
                if (checked > start) {
                    // Never more than the checked bytes, so unfiltered bytes are not handed out.
                    val n = min(length, checked - start)
                    buf.copyInto(buffer, offset, start, start + n)
                    start += n
                    totalOut += n
                    return n
                }
                if (!fill()) return C.RESULT_END_OF_INPUT
            }
        }

        /**
         * Runs the whole packets after checked through the splice and compacts the survivors
         * behind it. A complete packet left without a sync byte marks the ring as unaligned.
         */
        private fun admit() {
            val base = checked
            var w = base
            var r = base
            // Stops at the first packet without a sync byte or at a partial packet at the tail.
            while (r + PACKET <= end && buf[r] == SYNC) {
                if (splice.pass(buf, r)) {
                    if (w != r) buf.copyInto(buf, w, r, r + PACKET)
                    w += PACKET
                }
                r += PACKET
            }
            if (r != w) {
                buf.copyInto(buf, w, r, end)
                end -= r - w
            }
            checked = w
            // A whole packet left after the checked bytes did not start with sync, so alignment is
            // lost; a partial tail under 188 bytes just waits for more data.
            if (checked + PACKET <= end) aligned = false
        }

        /** Removes [from, to) and compacts, keeping the surviving bytes in order. */
        private fun cut(from: Int, to: Int) {
            if (to <= from) return
            buf.copyInto(buf, from, to, end)
            end -= to - from
        }

        /**
         * At the end of the body the buffered bytes leave as they are; after that upstream is
         * read directly while it is still open.
         */
        private fun flushOrEnd(buffer: ByteArray, offset: Int, length: Int): Int {
            if (end > start) {
                val n = min(length, end - start)
                buf.copyInto(buffer, offset, start, start + n)
                start += n
                return n
            }
            return if (open) upstream.read(buffer, offset, length) else C.RESULT_END_OF_INPUT
        }

        /**
         * Searches the unaligned span for two sync bytes a packet apart and cuts the bytes
         * before them; without a match, keeps at most one packet's worth of span for a boundary
         * that has not arrived yet.
         */
        private fun resync(): Boolean {
            var n = checked
            // The strict bound keeps n + 188 inside the filled span.
            while (n + PACKET < end) {
                if (buf[n] == SYNC && buf[n + PACKET] == SYNC) {
                    cut(checked, n)
                    return true
                }
                n++
            }
            // The last 188 bytes are kept because a sync pair may start in them once more bytes
            // arrive; e.g. a 500-byte span with no match cuts 312 and keeps 188.
            if (end - checked > PACKET) cut(checked, end - PACKET)
            return false
        }

        /**
         * Compacts the ring and reads more from upstream. A drop or end of a TS body goes to
         * [reconnect]; false means no more bytes will come.
         */
        private fun fill(): Boolean {
            // Slide the live span down; checked rides along so the admitted prefix stays admitted.
            if (start > 0) {
                // Keeps start at zero so the free space is always at the tail.
                buf.copyInto(buf, 0, start, end)
                end -= start
                checked -= start
                start = 0
            }
            // A full ring reads nothing; returning true lets read() admit or resync and free space
            // first.
            if (end == buf.size) return true
            val n = try {
                upstream.read(buf, end, buf.size - end)
            } catch (e: IOException) {
                // Only TS bodies reconnect; errors from a closed or cancelled source, or from a
                // non-TS body, propagate.
                if (!closed && !cancelled(e) && ts == true) return reconnect(e, "error ${chain(e)}")
                throw e
            }
            if (n == C.RESULT_END_OF_INPUT) {
                // A live TS body ending is treated as a drop; a non-TS body or a closed source
                // just ends.
                return if (ts == true && !closed) {
                    reconnect(null, "end")
                } else {
                    false
                }
            }
            end += n
            bodyBytes += n
            return true
        }

        /** True once quick ends after reopens pile up inside the window. */
        private fun taken(now: Long, bytes: Long): Boolean {
            // A body ending within one packet of the last one is the same cut.
            val same = bytes >= SAME_CUT_MIN_BYTES && lastEndBytes >= 0L &&
                    abs(bytes - lastEndBytes) <= PACKET
            // Recorded even when the end is not quick, so the next comparison is always against
            // the latest body.
            lastEndBytes = bytes
            val reopenedAt = reopenedAt
            // Zero means no successful reopen since open().
            if (reopenedAt == 0L || now - reopenedAt > TAKEN_QUICK_MS) return false
            if (same) return false
            quickEnds.addLast(now)
            // E.g. quick ends at 0 s, 10 s and 25 s give three and the stream is taken; at 0 s, 10
            // s and 45 s the first is pruned, leaving two.
            while (quickEnds.isNotEmpty() && now - quickEnds.first() > TAKEN_WINDOW_MS) {
                quickEnds.removeFirst()
            }
            return quickEnds.size >= TAKEN_ENDS
        }

        /**
         * Reopens the request along [BACKOFF_MS] after a drop. True once a new body delivered
         * bytes; otherwise the original error is rethrown, or false without one.
         */
        private fun reconnect(err: IOException?, cause: String): Boolean {
            // A 4xx is rethrown before the drop is counted.
            if (err != null && refused(err)) throw err
            val n = ++drops
            val gapStart = SystemClock.elapsedRealtime()
            val bytesBefore = bodyBytes
            if (taken(gapStart, bytesBefore)) {
                emit(n, false, 0L, bytesBefore, 0, "taken")
                closeQuietly()
                return false
            }
            // Whole packets still pending are admitted before the tail is truncated, so none of
            // them are lost.
            if (aligned) admit()
            end = checked // the trailing partial packet is dropped
            // The new body need not start on a packet boundary, so its bytes go through resync
            // first.
            aligned = false
            splice.reopened { rewindMs, heldBytes, gaveUp -> emitSplice(n, rewindMs, heldBytes, gaveUp) }
            var tries = 0
            // Up to four tries at 0, 300, 1,000 and 2,000 ms, so at most 3.3 s of sleep plus the
            // open times.
            for (backoff in BACKOFF_MS) {
                tries++
                closeQuietly()
                if (backoff > 0) {
                    try {
                        Thread.sleep(backoff)
                    } catch (e: InterruptedException) {
                        // Restores the interrupt flag that sleep cleared.
                        Thread.currentThread().interrupt()
                        throw InterruptedIOException("reconnect interrupted")
                    }
                }
                if (Thread.currentThread().isInterrupted) {
                    throw InterruptedIOException("reconnect interrupted")
                }
                if (closed) throw InterruptedIOException("source closed")
                try {
                    // spec is set by open(), and reconnect only runs from read after an open.
                    upstream.open(spec!!)
                    // A close that landed during the open wins.
                    if (closed) {
                        closeQuietly()
                        throw InterruptedIOException("source closed")
                    }
                    open = true
                    // Reset per body so that taken() measures each body on its own.
                    bodyBytes = 0
                    val got = upstream.read(buf, end, buf.size - end)
                    // An empty body counts as a failed try.
                    if (got == C.RESULT_END_OF_INPUT) continue
                    end += got
                    bodyBytes += got
                    reopenedAt = SystemClock.elapsedRealtime()
                    emit(n, true, reopenedAt - gapStart, bytesBefore, tries, cause)
                    return true
                } catch (e: IOException) {
                    // A cancellation propagates at once; any other error falls through to the next
                    // backoff.
                    if (cancelled(e)) throw e
                    if (refused(e)) {
                        val gapMs = SystemClock.elapsedRealtime() - gapStart
                        emit(n, false, gapMs, bytesBefore, tries,
                            "refused ${(e as HttpDataSource.InvalidResponseCodeException).responseCode}")
                        closeQuietly()
                        // The original drop error is rethrown rather than the 4xx.
                        if (err != null) throw err
                        return false
                    }
                }
            }
            val gapMs = SystemClock.elapsedRealtime() - gapStart
            emit(n, false, gapMs, bytesBefore, tries, cause)
            closeQuietly()
            if (err != null) throw err
            return false
        }

        private var reopenedAt = 0L

        private fun closeQuietly() {
            open = false
            try {
                upstream.close()
            } catch (_: IOException) {}
        }

        override fun getUri(): Uri? = upstream.uri

        override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

        // Callable from another thread: stops any further reconnect attempt.
        fun cancel() {
            // Only sets the flag, which blocks further reconnect attempts; upstream is not closed
            // here.
            closed = true
        }

        override fun close() {
            closed = true
            start = 0
            checked = 0
            end = 0
            splice.reset()
            aligned = true
            // Cleared so that the next open sniffs again unless a known length sets passthrough.
            ts = null
            bodyBytes = 0
            open = false
            upstream.close()
        }
    }

    /**
     * 0x47 is the MPEG-TS sync byte.
     */
    private const val SYNC: Byte = 0x47
    private const val PACKET = 188
}
