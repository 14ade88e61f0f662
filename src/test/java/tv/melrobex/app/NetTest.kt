/*
 * Drives two native modules through Robolectric's shadow system services and checks what they send
 * back. The connectivity test swaps the capabilities of the default network and calls the module's
 * registered network callback by hand. It then compares the full list of "melrobexOnline" events
 * and checks that invalidate unregisters the callback. The sink test starts from a log already
 * over SinkModule.LOG_CAP. It feeds screen broadcasts, HDMI plug broadcasts, display state, an
 * HDMI output device and deep links, then checks the snapshot from current(), the "melrobexSink"
 * events and the log lines.
 */
package tv.melrobex.app

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.Display
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetTest {
  /**
   * A getter, so each use reads the application Robolectric set up for the running test.
   */
  private val app get() = RuntimeEnvironment.getApplication()

  @Test fun onlineFollowsTheDefaultNetwork() {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // The shadow ConnectivityManager must report a default network; the test fails here if it has
    // none.
    val net = cm.activeNetwork!!
    // Builds capabilities holding exactly the given flags, installs them as the capabilities of
    // the default network, and returns them so the same object can also be handed to the callback.
    fun caps(vararg c: Int) = ShadowNetworkCapabilities.newInstance().also { n ->
      c.forEach { shadowOf(n).addCapability(it) }
      shadowOf(cm).setNetworkCapabilities(net, n)
    }
    // Internet plus validated is the state the first current() answer must report as online.
    caps(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    val m = js().module<ConnectivityModule>("MelrobexNet")
    assertEquals(true, Answer().also { m.current(it) }.await())
    // The second start must not register again: exactly one callback is expected.
    m.start(); m.start()
    val cbs = shadowOf(cm).networkCallbacks
    assertEquals(1, cbs.size)
    val cb = cbs.first()
    cb.onCapabilitiesChanged(net, cm.getNetworkCapabilities(net)!!) // same state: no event
    // Internet with a captive portal and no validation flag must read as offline.
    cb.onCapabilitiesChanged(net, caps(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL))
    assertEquals(false, Answer().also { m.current(it) }.await())
    cb.onCapabilitiesChanged(net, caps(NetworkCapabilities.NET_CAPABILITY_INTERNET))
    // Blocked while still the default network, which must read as offline.
    cb.onBlockedStatusChanged(net, true)
    val info = cm.activeNetworkInfo
    // With no active network info, the module sees no replacement network when it handles the
    // loss.
    shadowOf(cm).setActiveNetworkInfo(null)
    cb.onLost(net)
    shadowOf(cm).setActiveNetworkInfo(info) // the block belonged to the lost network
    cb.onAvailable(net)
    shadowOf(cm).setActiveNetworkInfo(null)
    cb.onLost(net)
    // Six alternating events starting with true; the repeated same-state capabilities call and the
    // loss of an already blocked network add none.
    assertEquals(listOf(true, false, true, false, true, false), js().sent("melrobexOnline"))
    m.invalidate()
    // invalidate must remove the callback that start registered.
    assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
  }

  @Test fun sinkSignalsPlugLinkAndLog() {
    val log = File(app.getExternalFilesDir(null), SinkModule.LOG_FILE)
    // One byte over the cap with no newline, so any leftover of it would show in the first log
    // line.
    log.writeText("x".repeat(SinkModule.LOG_CAP.toInt() + 1))
    val m = js().module<SinkModule>("MelrobexSink")
    // Started twice, yet the event list below holds each change once.
    m.start(); m.start()
    // Lets the work that start posts to the main looper run before the inputs begin.
    ShadowLooper.idleMainLooper()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    // A deep link carrying plug=1, delivered to the running activity as a new intent.
    activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("melrobex://sink?plug=1")))
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    // EXTRA_AUDIO_PLUG_STATE 0 is the explicit unplugged state, unlike the broadcast without the
    // extra further down.
    app.sendBroadcast(Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0))
    ShadowLooper.idleMainLooper()
    // The default display turned off and an HDMI output added; the idle after them delivers both
    // changes.
    shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF)
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_HDMI).build(), true)
    ShadowLooper.idleMainLooper()
    app.sendBroadcast(Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)) // no state: unknown
    activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("melrobex://sink?plug=2")))
    ShadowLooper.idleMainLooper()
    val now = Answer().also { m.current(it) }.await() as ReadableMap
    // The snapshot values are taken in SinkModule.SIGNALS order, so the expected list depends on
    // that order.
    assertEquals(listOf(false, false, null, true), SinkModule.SIGNALS.map { now.toHashMap()[it] })
    m.invalidate() // stops listening
    // Were any receiver still registered, a screen=true event would follow plug=null.
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    ShadowLooper.idleMainLooper()
    // Each event is flattened to "sig=present"; a null present prints as "null".
    val sent = js().sent("melrobexSink").map { (it as ReadableMap).toHashMap().let { e -> "${e["sig"]}=${e["present"]}" } }
    assertEquals(listOf("screen=true", "display=true", "hdmi=false", "plug=true", "screen=false", "plug=false", "hdmi=true",
      "display=false", "plug=null"), sent)
    val lines = log.readLines()
    // Nine lines for the nine events. With the first line starting as an event, the over-cap
    // content written at the start is gone.
    assertEquals(9, lines.size)
    // The message argument shows the first 80 characters of the line if the check fails.
    assertTrue(lines[0].take(80), lines[0].startsWith("""{"sig":"screen","present":true,"first":true,"""))
    assertTrue(lines[3].take(80), lines[3].startsWith("""{"sig":"plug","present":true,"first":true,"""))
  }
}
