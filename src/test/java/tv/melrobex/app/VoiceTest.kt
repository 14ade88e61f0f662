/*
 * Exercises VoiceModule and HoldModule, fetched from the registry that js() exposes, together with
 * a MainActivity that Robolectric builds. The tests check three things: what voice support the
 * device reports, how listen requests are answered through another app's recognizer activity, and
 * which remote keys are forwarded as JS events. Devices are shaped through Robolectric's shadow
 * package manager and input method manager, one addition at a time, so each assertion depends on
 * every setup step before it. VoiceModule.armed and MainActivity.holdSides are static, so they
 * outlive a test unless reset.
 */
package tv.melrobex.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.view.KeyEvent
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Voice search and held side keys, as the remote and JS use them. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
  /**
   * Both flags are static, so without this reset an armed module or held-sides mode left by one
   * test would change the key events the next test sees.
   */
  @After fun unarm() { VoiceModule.armed = false; MainActivity.holdSides = false }

  private val app get() = RuntimeEnvironment.getApplication()
  private val pm get() = shadowOf(app.packageManager)
  private fun voice() = js().module<VoiceModule>("MelrobexVoice")
  /**
   * Blocks until the module answers and returns that value, so each assertion sees the answer for
   * the device as configured at that moment.
   */
  private fun available() = Answer().also { voice().available(it) }.await()
  private fun keyboard() = Answer().also { voice().keyboard(it) }.await()
  private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /** Another app's recognizer activity (the intent path). */
  private fun recognizerActivity() = ComponentName("com.example.voice", "com.example.voice.Listen").also {
    // The IfNotPresent variant keeps a second call within one test from registering the same
    // component twice.
    pm.addActivityIfNotPresent(it)
    // Implicit startActivity intents carry CATEGORY_DEFAULT, so the filter has to declare it or
    // the activity would not resolve.
    pm.addIntentFilterForActivity(it, IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { addCategory(Intent.CATEGORY_DEFAULT) })
  }

  @Test fun availableAndKeyboardFollowTheDevice() {
    // On a bare device both answers are false. Each registration below then changes the answer:
    // the Fire TV feature alone gives "ime", a recognizer activity gives "intent", and a
    // RecognitionService gives "inline".
    assertEquals(false, available())
    assertEquals(false, keyboard())
    pm.setSystemFeature("amazon.hardware.fire_tv", true)
    assertEquals("ime", available())
    recognizerActivity()
    assertEquals("intent", available())
    val service = ComponentName("com.example.voice", "com.example.voice.Service")
    pm.addServiceIfNotPresent(service)
    pm.addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    assertEquals("inline", available())

    shadowOf(app.getSystemService(InputMethodManager::class.java))
      .setEnabledInputMethodInfoList(listOf(InputMethodInfo("com.example.ime", "com.example.ime.Keys", "Keys", null)))
    // The keyboard answer becomes true once an enabled input method is listed.
    assertEquals(true, keyboard())
  }

  @Test fun listenThroughTheRecognizerActivitySupersedingTheFirst() {
    val activity = main()
    val target = recognizerActivity()
    // Both listens are issued before any result arrives: the first is answered null, and only the
    // second receives the recognizer's text.
    val first = Answer().also { voice().listen(false, it) }
    val second = Answer().also { voice().listen(false, it) }
    assertNull(first.await())
    val asked = shadowOf(activity).nextStartedActivityForResult
    assertEquals(target, asked.intent.component)
    // The launch must target the registered recognizer and carry VoiceModule.REQUEST, the request
    // code under which its result comes back.
    assertEquals(VoiceModule.REQUEST, asked.requestCode)
    val said = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("news at ten"))
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, said)
    assertEquals("news at ten", second.await())

    val cancelled = Answer().also { voice().listen(false, it) }
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    // A cancelled recognizer with no data answers null.
    assertNull(cancelled.await())
  }

  @Test fun armedVoiceKeysReachJs() {
    val activity = main()
    val keys = listOf(KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_ASSIST)
    fun press() = keys.forEach {
      activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
      activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }
    voice().arm(true)
    press()
    // Three keys, each pressed and released, give three events, so one event is sent per key press
    // while armed.
    assertEquals(3, js().sent("melrobexVoiceKey").size)
    voice().arm(false)
    press()
    // The count stays at three after disarming, so nothing new was sent.
    assertEquals(3, js().sent("melrobexVoiceKey").size)
  }

  @Test fun heldSidesReachJsOnlyWhileOn() {
    val activity = main()
    // The arguments are downTime 1000, eventTime 1700 and repeat count 4, so the event is expected
    // to report heldMs 1700 − 1000 = 700 and repeat 4.
    fun hold(code: Int) = activity.dispatchKeyEvent(KeyEvent(1000, 1700, KeyEvent.ACTION_DOWN, code, 4))
    fun held() = js().sent("onHWKeyEvent").map { it as ReadableMap }
    val hold = js().module<HoldModule>("MelrobexHold")
    hold.sides(true)
    hold(KeyEvent.KEYCODE_DPAD_LEFT)
    hold(KeyEvent.KEYCODE_DPAD_RIGHT)
    assertEquals(listOf("left", "right"), held().map { it.getString("eventType") })
    assertEquals(4, held()[0].getInt("repeat"))
    assertEquals(700.0, held()[0].getDouble("heldMs"), 0.0)
    hold.sides(false)
    hold(KeyEvent.KEYCODE_DPAD_LEFT)
    // The left key held after sides(false) adds no event, leaving the two from before.
    assertEquals(2, held().size)
  }
}
