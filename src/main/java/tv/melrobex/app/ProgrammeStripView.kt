/*
 * Draws a row of programme cells from dp geometry given to setCells, each with a pre-ellipsized
 * title and optional rec, bell and catchup marks, then a highlighted focus cell on top with a
 * title and an optional time line. The focus and ticker setters update state, drop the cached
 * focus title and call restartTicker. restartTicker measures how far the focused title overflows
 * its band and, if it does, schedules step on the animation clock. step moves offset through a
 * repeating cycle of start hold, scroll and end hold, and paint draws the title shifted by offset
 * inside a clip. Ticker frames run only while the view is attached.
 */
package tv.melrobex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.provider.Settings
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import kotlin.math.min

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

/**
 * The channel strip drawn as one custom view: the programme cells plus the focused
 * label, with an optional ticker that scrolls a focused title too wide for its cell.
 */
class ProgrammeStripView(context: Context) : View(context) {

    private val metrics = resources.displayMetrics
    /**
     * Density scale: every *_DP constant and every dp value from the caller is multiplied by this
     * before layout or drawing.
     */
    private val dp = metrics.density

    // cells
    private var lefts = FloatArray(0); private var widths = FloatArray(0)
    /**
     * Parallel arrays indexed by cell; setCells reallocates all of them to one length, so paint
     * can loop over lefts.indices and read the rest by the same index.
     */
    private var titles = Array<CharSequence>(0) { "" }
    private var muted = BooleanArray(0); private var rec = BooleanArray(0); private var bell = BooleanArray(0)
    private var catchup = BooleanArray(0)
    private val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1b2333") }
    /**
     * Sizes go through COMPLEX_UNIT_SP, so they follow the system font scale as well as density;
     * cell titles are ellipsized against textPaint even when drawn with mutedPaint, which has the
     * same size.
     */
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#d6deea"); textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, metrics); typeface = AppFont.regular }
    private val mutedPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#9fb0c8"); textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, metrics); typeface = AppFont.regular }
    private val focusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#f2f5fa") }
    private val recPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#e5484d") }
    /**
     * Shared by drawBell and drawCatchup, which set its colour, style and stroke width on every
     * call before drawing.
     */
    private val bellPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bellRect = RectF()
    private val currentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#323f56") }

    // typography of the focused label
    private val focusTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#0a0f18"); textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, metrics); typeface = AppFont.bold }
    private val focusTimePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#2a3547"); textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, metrics); typeface = AppFont.regular }

    // focus
    private var focusLeft = 0f; private var focusWidth = 0f
    private var focusTitle = ""; private var focusTime = ""
    private var focusRec = false; private var focusBell = false; private var focusCatchup = false
    // When set, the focus is drawn with the current-programme palette.
    private var focusCurrent = false
    /**
     * Built from the focus text paints, so size and typeface match the paints used for measuring
     * and ellipsizing; only the colour differs.
     */
    private val currentTextPaint = TextPaint(focusTextPaint).apply { color = focusPaint.color }
    private val currentTimePaint = TextPaint(focusTimePaint).apply { color = Color.parseColor("#e8edf5") }
    private val rect = RectF()

    // ticker
    private var tickerOn = false; private var speedDp = 0f
    /**
     * Hold times are milliseconds; speedDp is dp per second and is scaled by dp in step.
     */
    private var holdStartMs = 0L; private var holdEndMs = 0L
    /**
     * offset and overflow are pixels; t0 is the uptime from which step measures its position in
     * the cycle.
     */
    private var offset = 0f; private var overflow = 0f; private var t0 = 0L
    // Each moving stretch accumulates here and is logged once when the ticker stops.
    private var movedFrames = 0; private var maxOffset = 0f
    private var shown: CharSequence? = null   // ellipsized focus title, cached until the focus changes
    /**
     * One shared instance, so removeCallbacks(tick) cancels whatever frame is pending.
     */
    private val tick = Runnable { step() }

    /**
     * A null array clears all cells. Missing optional flags count as false, and bell and catchup
     * are forced off on muted cells. Each title is ellipsized once here against the width left
     * after padding and marks: width 100 at dp 2 is 200px, and with rec and bell the pad is 16 +
     * 20 + 28 = 64, leaving 136px. If nothing is left, the title stays empty.
     */
    fun setCells(cells: ReadableArray?) {
        android.os.Trace.beginSection("P042 strip.setCells")
        val n = cells?.size() ?: 0
        lefts = FloatArray(n); widths = FloatArray(n); titles = Array(n) { "" }
        muted = BooleanArray(n); rec = BooleanArray(n); bell = BooleanArray(n)
        catchup = BooleanArray(n)
        for (i in 0 until n) {
            // A null entry leaves that cell with zero left and width, no flags and an empty title.
            val m: ReadableMap = cells?.getMap(i) ?: continue
            lefts[i] = m.getDouble("left").toFloat() * dp
            widths[i] = m.getDouble("width").toFloat() * dp
            muted[i] = m.hasKey("muted") && m.getBoolean("muted")
            rec[i] = m.hasKey("rec") && m.getBoolean("rec")
            bell[i] = m.hasKey("bell") && m.getBoolean("bell") && !muted[i]
            catchup[i] = m.hasKey("catchup") && m.getBoolean("catchup") && !muted[i]
            val pad = 2 * CELL_PAD_DP * dp + (if (rec[i]) REC_W_DP * dp else 0f) + (if (bell[i]) BELL_W_DP * dp else 0f) + (if (catchup[i]) CATCHUP_W_DP * dp else 0f)
            val avail = widths[i] - pad
            if (avail > 0f) titles[i] = TextUtils.ellipsize(m.getString("title") ?: "", textPaint, avail, TextUtils.TruncateAt.END)
        }
        invalidate()
        android.os.Trace.endSection()
    }

    /**
     * Null arguments keep their previous values, so callers can change one field; positions are in
     * dp. The ticker is reset on every call, even when nothing changed.
     */
    fun setFocus(left: Float? = null, width: Float? = null, title: String? = null, time: String? = null) {
        if (left != null) focusLeft = left * dp
        if (width != null) focusWidth = width * dp
        if (title != null) focusTitle = title
        if (time != null) focusTime = time
        shown = null
        restartTicker(); invalidate()
    }

    /**
     * Each mark setter ignores an unchanged value; otherwise the lead width changes, so the cached
     * title and the ticker overflow must be recomputed.
     */
    fun setFocusRec(on: Boolean) { if (on == focusRec) return; focusRec = on; shown = null; restartTicker(); invalidate() }
    fun setFocusBell(on: Boolean) { if (on == focusBell) return; focusBell = on; shown = null; restartTicker(); invalidate() }

    fun setFocusCatchup(on: Boolean) { if (on == focusCatchup) return; focusCatchup = on; shown = null; restartTicker(); invalidate() }
    // Width taken by the rec/bell/catchup marks in front of the focused title.
    private fun focusLead(recW: Float, bellW: Float, catchupW: Float): Float =
        (if (focusRec) recW else 0f) + (if (focusBell) bellW else 0f) + (if (focusCatchup) catchupW else 0f)

    /**
     * Only swaps paints; lead and available width stay the same, so the ticker keeps running.
     */
    fun setCurrent(on: Boolean) { if (on == focusCurrent) return; focusCurrent = on; invalidate() }

    /**
     * Null keeps the current value; any call restarts the ticker from its start hold.
     */
    fun setTicker(
        on: Boolean? = null, speed: Float? = null,
        holdStart: Int? = null, holdEnd: Int? = null,
    ) {
        if (on != null) tickerOn = on
        if (speed != null) speedDp = speed
        if (holdStart != null) holdStartMs = holdStart.toLong()
        if (holdEnd != null) holdEndMs = holdEnd.toLong()
        restartTicker()
    }

    /**
     * Cancels the pending frame, logs the finished stretch, and puts the title back at rest. A new
     * cycle starts only when the ticker is on, focus width and speed are positive, the view is
     * attached and the title overflows by at least half a dp.
     */
    private fun restartTicker() {
        removeCallbacks(tick)
        // One log line per stopped ticker, not per frame.
        if (movedFrames > 0) android.util.Log.i(TAG,
            "MELROBEX_TICKER {\"moving\":false,\"frames\":$movedFrames,\"maxDp\":${r1(maxOffset / dp)},\"overflowDp\":${r1(overflow / dp)}}")
        // Redraws only if the title was shifted, so the ellipsized title at rest replaces it.
        if (offset != 0f) invalidate()
        offset = 0f
        movedFrames = 0; maxOffset = 0f; overflow = 0f
        if (!tickerOn || focusWidth <= 0f || speedDp <= 0f || !isAttachedToWindow) return
        // Overflow is the full title width minus the same band paint uses: focus width less both
        // paddings and the mark lead.
        val over = focusTextPaint.measureText(focusTitle) -
            (focusWidth - 2 * FOCUS_PAD_DP * dp - focusLead(REC_W_DP * dp, BELL_W_DP * dp, CATCHUP_W_DP * dp))
        if (over < .5f * dp) return
        // Animation scale 0 means animations are switched off: report and keep the title still.
        if (reduceMotion()) {
            android.util.Log.i(TAG, "MELROBEX_TICKER {\"moving\":false,\"overflowDp\":${r1(over / dp)},\"reduceMotion\":true}")
            return
        }
        // overflow stays 0 on every early return above, which makes any leftover step a no-op.
        overflow = over
        t0 = SystemClock.uptimeMillis()
        // The first frame comes after the start hold; step then reschedules itself.
        postOnAnimationDelayed(tick, holdStartMs)
    }

    /**
     * Reads the global transition animation scale, defaulting to 1; any exception during the read
     * counts as motion allowed.
     */
    private fun reduceMotion(): Boolean = try {
        Settings.Global.getFloat(context.contentResolver,
            Settings.Global.TRANSITION_ANIMATION_SCALE, 1f) == 0f
    } catch (e: Exception) { false }

    /**
     * Position comes from elapsed time, not frame count, so dropped frames don't slow the scroll.
     * Example: overflow 60px, speed 20dp at dp 2 is 40px/s, so travel = 60·1000/40 = 1500ms; with
     * holds 1000 and 500 the cycle is 3000ms. At p = 1750 the offset is 750·40/1000 = 30px; at p =
     * 2700 it is 60px and the wait is 300ms.
     */
    private fun step() {
        if (overflow <= 0f) return
        val speed = speedDp * dp
        val travel = overflow * 1000f / speed
        val cycle = holdStartMs + travel + holdEndMs
        // Taking the remainder makes the ticker loop hold, scroll, hold for as long as it runs.
        val p = (SystemClock.uptimeMillis() - t0) % cycle
        val next: Float
        val wait: Long
        when {
            p < holdStartMs -> { next = 0f; wait = (holdStartMs - p).toLong() }
            p < holdStartMs + travel -> {
                next = min(overflow, (p - holdStartMs) * speed / 1000f)
                wait = 0L
            }
            else -> { next = overflow; wait = (cycle - p).toLong() }
        }
        // Skipping equal offsets avoids redraws during holds.
        if (next != offset) {
            // Log once when motion starts from rest.
            if (movedFrames == 0 && offset == 0f && next > 0f) android.util.Log.i(TAG,
                "MELROBEX_TICKER {\"moving\":true,\"overflowDp\":${r1(overflow / dp)}}")
            offset = next; invalidate()
        }
        // While scrolling the wait is 0, so step runs every animation frame; in a hold it sleeps
        // until that phase ends.
        if (wait > 0) postOnAnimationDelayed(tick, wait) else postOnAnimation(tick)
    }

    /**
     * restartTicker returns early while detached, so attaching starts the cycle afresh; detaching
     * cancels the pending frame.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); restartTicker() }
    override fun onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow() }

    /**
     * The trace section is closed in finally even if paint throws.
     */
    override fun onDraw(canvas: Canvas) {
        android.os.Trace.beginSection("P042 strip.onDraw")
        try { paint(canvas) } finally { android.os.Trace.endSection() }
    }

    private fun paint(canvas: Canvas) {
        val inset = INSET_DP * dp
        val radius = RADIUS_DP * dp
        val fm = textPaint.fontMetrics
        // Centres the text vertically: ascent is negative, so subtracting the midpoint of ascent
        // and descent from half the height puts the glyphs' middle on the centre line.
        val baseline = height / 2f - (fm.ascent + fm.descent) / 2f
        for (i in lefts.indices) {
            // Cells are inset top and bottom; the focus rect below spans the full height, so it
            // stands taller than the cells.
            rect.set(lefts[i], inset, lefts[i] + widths[i], height - inset)
            canvas.drawRoundRect(rect, radius, radius, cellPaint)
            val t = titles[i]
            var x = lefts[i] + CELL_PAD_DP * dp
            // A mark is drawn, and x advanced, only when it fits between x and the cell's right
            // padding.
            if (rec[i] && lefts[i] + widths[i] > x + CELL_PAD_DP * dp + REC_DOT_DP * dp) {
                canvas.drawCircle(x + REC_DOT_DP * dp / 2f, height / 2f, REC_DOT_DP * dp / 2f, recPaint)
                x += REC_W_DP * dp
            }
            if (bell[i] && lefts[i] + widths[i] > x + CELL_PAD_DP * dp + BELL_W_DP * dp) {
                drawBell(canvas, x, height / 2f, textPaint.color); x += BELL_W_DP * dp
            }
            if (catchup[i] && lefts[i] + widths[i] > x + CELL_PAD_DP * dp + CATCHUP_W_DP * dp) {
                drawCatchup(canvas, x, height / 2f, textPaint.color); x += CATCHUP_W_DP * dp
            }
            if (t.isNotEmpty()) {
                canvas.drawText(t, 0, t.length, x, baseline, if (muted[i]) mutedPaint else textPaint)
            }
        }
        // Cells are drawn first, so the focus cell covers whichever cell lies under it.
        if (focusWidth <= 0f) return
        rect.set(focusLeft, 0f, focusLeft + focusWidth, height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, if (focusCurrent) currentPaint else focusPaint)
        val titlePaint = if (focusCurrent) currentTextPaint else focusTextPaint
        val timePaint = if (focusCurrent) currentTimePaint else focusTimePaint
        val lead = focusLead(REC_W_DP * dp, BELL_W_DP * dp, CATCHUP_W_DP * dp)
        val avail = focusWidth - 2 * FOCUS_PAD_DP * dp - lead
        if (avail <= 0f) return
        // Metrics come from the base focus paints; the current-programme paints are copies with
        // the same size, so layout is identical in either palette.
        val titleMetrics = focusTextPaint.fontMetrics
        val tx = focusLeft + FOCUS_PAD_DP * dp + lead
        val timeMetrics = focusTimePaint.fontMetrics
        val mainH = titleMetrics.descent - titleMetrics.ascent
        val subH = if (focusTime.isEmpty()) 0f else timeMetrics.descent - timeMetrics.ascent + LINE_GAP_DP * dp
        // Title and optional time line are stacked and centred as one block.
        val blockTop = (height - mainH - subH) / 2f
        val titleBaseline = blockTop - titleMetrics.ascent
        // The slot marks sit in the lead band left of the focused title.
        if (focusRec) canvas.drawCircle(
            tx - lead + REC_DOT_DP * dp / 2f, blockTop + mainH / 2f, REC_DOT_DP * dp / 2f, recPaint)
        // The bell sits just left of the catchup mark when both are on, otherwise directly before
        // the title.
        if (focusBell) drawBell(canvas,
            tx - BELL_W_DP * dp - if (focusCatchup) CATCHUP_W_DP * dp else 0f,
            blockTop + mainH / 2f, titlePaint.color)
        if (focusCatchup) drawCatchup(canvas, tx - CATCHUP_W_DP * dp, blockTop + mainH / 2f, titlePaint.color)
        if (focusTime.isNotEmpty()) {
            val timeText = TextUtils.ellipsize(focusTime, focusTimePaint, avail, TextUtils.TruncateAt.END)
            // Ellipsized to the available width, so no clip is needed.
            canvas.drawText(timeText, 0, timeText.length, tx, blockTop + mainH + LINE_GAP_DP * dp - timeMetrics.ascent, timePaint)
        }
        // While scrolling, the full title is drawn shifted left by offset and clipped to the title
        // band, so it never slides over the marks or padding. movedFrames and maxOffset feed the
        // stop log in restartTicker.
        if (offset > 0f) {
            movedFrames++
            if (offset > maxOffset) maxOffset = offset
            canvas.save()
            canvas.clipRect(tx, 0f, tx + avail, height.toFloat())
            canvas.drawText(focusTitle, tx - offset, titleBaseline, titlePaint)
            canvas.restore()
        } else {
            // At rest the ellipsized title is computed once and reused until a setter clears
            // shown.
            var s = shown
            if (s == null) {
                s = TextUtils.ellipsize(focusTitle, focusTextPaint, avail, TextUtils.TruncateAt.END)
                shown = s
            }
            canvas.drawText(s, 0, s.length, tx, titleBaseline, titlePaint)
        }
    }

    /**
     * Scales the 24-unit glyph to BELL_DP through s and centres it vertically on cy; x is the
     * glyph's left edge.
     */
    private fun drawBell(canvas: Canvas, x: Float, cy: Float, color: Int) {
        val s = BELL_DP * dp / 24f
        val top = cy - BELL_DP * dp / 2f
        bellPaint.color = color
        bellPaint.style = Paint.Style.STROKE
        bellPaint.strokeWidth = 2f * s
        canvas.drawLine(x + BELL_SHAPES[0] * s, top + BELL_SHAPES[1] * s,
            x + BELL_SHAPES[2] * s, top + BELL_SHAPES[3] * s, bellPaint)
        canvas.drawLine(x + BELL_SHAPES[9] * s, top + BELL_SHAPES[10] * s,
            x + BELL_SHAPES[11] * s, top + BELL_SHAPES[12] * s, bellPaint)
        bellPaint.style = Paint.Style.FILL
        bellRect.set(x + BELL_SHAPES[4] * s, top + BELL_SHAPES[5] * s,
            x + (BELL_SHAPES[4] + BELL_SHAPES[6]) * s, top + (BELL_SHAPES[5] + BELL_SHAPES[7]) * s)
        canvas.drawRoundRect(bellRect, BELL_SHAPES[8] * s, BELL_SHAPES[8] * s, bellPaint)
        canvas.drawCircle(x + BELL_SHAPES[13] * s, top + BELL_SHAPES[14] * s, BELL_SHAPES[15] * s, bellPaint)
    }

    /**
     * After the circle's three values, the loop reads four values per segment and stops when fewer
     * than four remain.
     */
    private fun drawCatchup(canvas: Canvas, x: Float, cy: Float, color: Int) {
        val s = CATCHUP_DP * dp / 24f
        val top = cy - CATCHUP_DP * dp / 2f
        bellPaint.color = color
        bellPaint.style = Paint.Style.STROKE
        bellPaint.strokeWidth = 2f * s
        canvas.drawCircle(x + CATCHUP_SHAPES[0] * s, top + CATCHUP_SHAPES[1] * s, CATCHUP_SHAPES[2] * s, bellPaint)
        var k = 3
        while (k + 3 < CATCHUP_SHAPES.size) {
            canvas.drawLine(x + CATCHUP_SHAPES[k] * s, top + CATCHUP_SHAPES[k + 1] * s,
                x + CATCHUP_SHAPES[k + 2] * s, top + CATCHUP_SHAPES[k + 3] * s, bellPaint)
            k += 4
        }
    }

    /**
     * Rounds to one decimal for the log lines: 12.34 becomes 12.3.
     */
    private fun r1(v: Float) = Math.round(v * 10f) / 10f

    private companion object {
        // Sizes in dp, converted with the display density before use.
        const val TAG = "MelrobexTicker"
        const val INSET_DP = 3f; const val CELL_PAD_DP = 4f; const val RADIUS_DP = 6f; const val FOCUS_PAD_DP = 6f
        /**
         * Each *_W_DP is the advance a mark takes, wider than the drawn glyph, which leaves a gap
         * before the next item.
         */
        const val REC_DOT_DP = 6f; const val REC_W_DP = 10f; const val BELL_DP = 12f; const val BELL_W_DP = 14f
        const val CATCHUP_DP = 12f; const val CATCHUP_W_DP = 14f; const val LINE_GAP_DP = 1f

        // Bell glyph in 24×24 design units: line (x1, y1, x2, y2), filled round rect
        // (x, y, w, h, r), line (x1, y1, x2, y2), filled circle (cx, cy, r).
        val BELL_SHAPES = floatArrayOf(12f,2.5f,12f,4.5f, 6f,4.5f,12f,13f,5f, 3.5f,17.5f,20.5f,17.5f, 12f,20.5f,1.5f)
        // Catchup glyph in 24×24 design units: stroked circle (cx, cy, r), then
        // line segments (x1, y1, x2, y2).
        val CATCHUP_SHAPES = floatArrayOf(12f,13f,8f, 6.3f,7.3f,6.3f,2.5f, 6.3f,7.3f,11f,7.3f, 12f,9f,12f,13f, 12f,13f,15f,15f)
    }
}
