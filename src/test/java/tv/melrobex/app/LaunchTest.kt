/*
 * Launches MainActivity under Robolectric, with or without a deep-link URI, and checks what
 * reaches JS. That covers registered native modules and view managers, the last React surface's
 * launch options, events sent for remote keys, and log lines. Device properties set with getprop
 * are cleared after each test, so a self-test flag does not persist.
 */
package tv.melrobex.app

import android.content.Intent
import android.net.Uri
import android.graphics.Typeface
import android.os.SystemClock
import android.view.KeyEvent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  @After fun clearProps() = getprop(null)

  private fun launch(uri: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
    if (uri == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup()

  private fun options() = host().surfaces.last().launchOptions!!

  @Test fun appStartRegistersEveryPackage() {
    launch()
    for (name in listOf("RecCrash", "MelrobexDecoder", "MelrobexVoice", "MelrobexNet", "MelrobexSink",
        "MelrobexFrame", "MelrobexHold", "RecFileMove", "RecXmltvSpool", "MelrobexUpdate",
        "MelrobexKeystore", "MelrobexIntent", "MelrobexBilling")) {
      assertEquals(name, js().module<NativeModule>(name).name)
    }
    js().viewManager("ProgrammeStrip")
    js().viewManager("RCTVideo")
    // A font other than the platform default was loaded at start.
    assertNotEquals(Typeface.DEFAULT, AppFont.regular)
  }

  @Test fun launchOptionsCarryScreenBuildAndCrash() {
    launch("melrobex://guide?crash=js&vault=1")
    val o = options()
    // The deep link's host becomes the starting screen.
    assertEquals("guide", o.getString("screen"))
    assertEquals(30006811, o.getBundle("build")!!.getInt("versionCode"))
    assertTrue(o.getBundle("build")!!.getBoolean("public"))
    assertEquals(3, o.getBundle("crash")!!.getInt("threshold"))
    // Self-test parameters only where self-tests are allowed.
    assertNull(o.getString("selftestCrash"))
    // With the self-test property set, the same link's crash and vault query values are passed
    // through.
    getprop("debug.melrobex.selftest", "1")
    launch("melrobex://guide?crash=js&vault=1")
    assertEquals("js", options().getString("selftestCrash"))
    assertEquals("1", options().getString("selftestVault"))
  }

  @Test fun launchStillStaysUnlessADeepLink() {
    val plain = launch().get()
    assertNotNull(plain.window.decorView.background)
    // After 5,400 ms of looper clock the window background is still set; 200 ms more and it is
    // gone, with a line logged under MELROBEX_STING_WARM.
    ShadowLooper.idleMainLooper(5400, TimeUnit.MILLISECONDS)
    assertNotNull(plain.window.decorView.background)
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
    assertNull(plain.window.decorView.background)
    assertTrue(ShadowLog.getLogsForTag("MELROBEX_STING_WARM").isNotEmpty())
    // A deep-link launch has no window background from the start.
    assertNull(launch("melrobex://live").get().window.decorView.background)
  }

  @Test fun deepLinkReachesTheRunningApp() {
    val controller = launch()
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("melrobex://decode")))
    // newIntent reaches the running activity, which logs the decode link's result.
    assertEquals("{\"rendered\":null}", ShadowLog.getLogsForTag("MELROBEX_DECODE").last().msg)
  }

  @Test fun okAndBackPressesAreSplitByHoldTime() {
    val activity = launch().get()
    // Sends a key down, then a repeat every 50 ms of clock with a rising repeat count until holdMs
    // has passed, then the up. A holdMs of 0 sends down and up only.
    fun press(code: Int, holdMs: Long) {
      val down = SystemClock.uptimeMillis()
      activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
      var repeat = 0
      while (SystemClock.uptimeMillis() - down < holdMs) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, ++repeat))
      }
      activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
    }
    fun hw() = js().sent("onHWKeyEvent").map { (it as ReadableMap).getString("eventType") }
    press(KeyEvent.KEYCODE_DPAD_CENTER, 0)
    // A short OK goes out as a melrobexKeyAt select and not as an onHWKeyEvent.
    assertEquals("select", (js().sent("melrobexKeyAt").single() as ReadableMap).getString("eventType"))
    assertEquals(emptyList<String>(), hw())
    press(KeyEvent.KEYCODE_DPAD_CENTER, 600)
    assertEquals(listOf("longSelect"), hw())
    // A 600 ms hold is a longSelect and adds no second select.
    assertEquals(1, js().sent("melrobexKeyAt").size)
    // A short BACK is replayed to React Native's back handling; a long one is "menu".
    press(KeyEvent.KEYCODE_BACK, 0)
    assertEquals(1, js().sent("hardwareBackPress").size)
    press(KeyEvent.KEYCODE_BACK, 600)
    assertEquals(listOf("longSelect", "menu"), hw())
    // A long BACK sends menu and no hardwareBackPress.
    assertEquals(1, js().sent("hardwareBackPress").size)
    press(KeyEvent.KEYCODE_LAST_CHANNEL, 0)
    assertEquals("lastChannel", hw().last())
  }
}
