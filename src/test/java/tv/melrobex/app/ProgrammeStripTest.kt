/*
 * Creates the ProgrammeStrip view through its view manager with native graphics and captures each
 * frame with Rec, which records texts, their x and paint, and circle colours. The first frame
 * checks ellipsized cell titles, the focus time and title, and mark circles. Stepping the main
 * looper 20 ms at a time follows the focused title's ticker: a start hold, a leftward scroll, an
 * end hold, then a snap back. Single-prop updates mid-scroll and a zero animation scale check when
 * the scroll resets or never starts.
 */
package tv.melrobex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.provider.Settings
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgrammeStripTest {
  /** A canvas that keeps what was drawn: each text with its x and paint, each circle's colour. */
  private class Rec : Canvas(Bitmap.createBitmap(800, 60, Bitmap.Config.ARGB_8888)) {
    /**
     * Text, its x, and the paint it was drawn with.
     */
    val texts = mutableListOf<Triple<String, Float, Paint>>()
    val circles = mutableListOf<Int>()
    /**
     * Both drawText overloads record and then still draw, so the bitmap gets real rendering.
     */
    override fun drawText(t: CharSequence, s: Int, e: Int, x: Float, y: Float, p: Paint) {
      texts += Triple(t.subSequence(s, e).toString(), x, p); super.drawText(t, s, e, x, y, p)
    }
    override fun drawText(t: String, x: Float, y: Float, p: Paint) { texts += Triple(t, x, p); super.drawText(t, x, y, p) }
    override fun drawCircle(cx: Float, cy: Float, r: Float, p: Paint) { circles += p.color; super.drawCircle(cx, cy, r, p) }
  }

  /**
   * Wider than the focus band, so it is ellipsized when still and scrolls when the ticker runs.
   */
  private val title = "A very long focused programme title that keeps on going"

  @Test fun stripDrawsCellsMarksAndTicker() {
    @Suppress("UNCHECKED_CAST")
    val manager = js().viewManager("ProgrammeStrip") as ViewManager<ProgrammeStripView, *>
    // The React context the engine would hand views (its UI queue is the main thread).
    js().initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it })
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Cell 0 is 70 wide with a long title and rec and bell marks. Cell 1 is muted with bell and
    // catchup set.
    val cells = JavaOnlyArray.of(
      JavaOnlyMap.of("left", 0.0, "width", 70.0, "title", "Evening News With A Very Long Title", "rec", true, "bell", true),
      JavaOnlyMap.of("left", 70.0, "width", 100.0, "title", "Film", "muted", true, "bell", true, "catchup", true),
    )
    // The focus band starts at 200 and is 140 wide. The ticker moves at 200 per second with holds
    // of 1000 ms at the start and 800 ms at the end.
    val props = JavaOnlyMap.of("cells", cells, "focusLeft", 200.0, "focusWidth", 140.0, "focusTitle", title,
      "focusTime", "18:00", "focusRec", true, "tickerOn", true, "tickerSpeed", 200.0,
      "tickerHoldStart", 1000.0, "tickerHoldEnd", 800.0)
    val view = manager.createView(1, ThemedReactContext(js(), activity), ReactStylesDiffMap(props), null, JSResponderHandler())
    // The same 800×60 size as Rec's bitmap.
    activity.setContentView(view, FrameLayout.LayoutParams(800, 60))
    ShadowLooper.idleMainLooper()
    val dp = view.resources.displayMetrics.density
    // A fresh Rec per call, so its lists hold one frame only.
    fun draw() = Rec().also { view.draw(it) }

    val still = draw()
    // Draw order per the asserts: cell 0 title, cell 1 title, focus time, focus title.
    val texts = still.texts.map { it.first }
    // An ellipsized text must be a prefix of the full title plus "…".
    assertTrue(texts.toString(), texts[0].endsWith("…") && "Evening News With A Very Long Title".startsWith(texts[0].dropLast(1)))
    assertEquals("Film", texts[1])
    assertTrue(texts[3], texts[3].endsWith("…") && title.startsWith(texts[3].dropLast(1)))
    assertEquals("18:00", texts[2])
    assertEquals(2, still.circles.count { it == 0xffe5484d.toInt() })
    assertEquals(1, still.circles.count { it == 0xffd6deea.toInt() }) // the muted cell shows no marks
    val (_, tx, paint) = still.texts[3]
    // Focus left plus 6 dp and 10 dp of insets. At density 2 that is 400 + 12 + 20 = 432 px.
    assertEquals(200 * dp + 6 * dp + 10 * dp, tx, 0.5f)
    // The room the title may scroll through: 140 − 12 − 10 = 118 dp.
    val avail = 140 * dp - 12 * dp - 10 * dp

    // Scrolls after the start hold, stops with the title's end at the band's end, snaps back.
    val xs = mutableListOf<Float>()
    // 200 frames × 20 ms = 4 s of looper time. An ellipsized frame records tx, so only the full
    // title's x moves.
    repeat(200) {
      ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
      draw().texts.last().let { xs += if (it.first == title) it.second else tx }
    }
    val moving = xs.indexOfFirst { it < tx }
    // Steps 45..52 are 900–1040 ms, which brackets the 1000 ms start hold.
    assertTrue(xs.toString(), moving in 45..52)
    val least = xs.minOrNull()!!
    // At its leftmost the title's right end meets the band's end, within 1 px.
    assertEquals(tx + avail, least + paint.measureText(title), 1f)
    val back = xs.drop(moving).indexOfFirst { it == tx }
    // Counts steps from the first move until x is back at tx; in between x never grows.
    assertTrue(xs.toString(), back > 0 && xs.subList(moving, moving + back).zipWithNext().all { (a, b) -> b <= a })
    // The 800 ms end hold is 800 / 20 = 40 frames; the check allows two frames of slack.
    assertTrue(xs.count { it == least } >= 800 / 20 - 2)

    // focusCurrent mid-scroll changes the palette only; a mark set mid-scroll snaps the title back.
    for (i in 0 until 200) { if (draw().texts.last().first == title) break; ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }
    // Applies one prop as React would on an update.
    fun set(name: String, value: Any) = manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(name, value)))
    set("focusCurrent", true)
    val current = draw().texts.last()
    assertEquals(title, current.first)
    // Still the full title, so the scroll went on, but its paint colour changed.
    assertEquals(0xfff2f5fa.toInt(), current.third.color)
    set("focusBell", true)
    val after = draw().texts.last()
    assertTrue(after.first, after.first.endsWith("…"))
    // The title is ellipsized again and starts 14 dp right of tx.
    assertEquals(tx + 14 * dp, after.second, 0.5f)

    // With animations off the title stays still.
    Settings.Global.putFloat(activity.contentResolver, Settings.Global.TRANSITION_ANIMATION_SCALE, 0f)
    set("focusTitle", "$title!")
    // Past the 1000 ms start hold, yet with the scale at zero no scroll begins.
    ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
    assertTrue(draw().texts.last().first.endsWith("…"))
    (view.parent as ViewGroup).removeView(view)
  }
}
