package tv.melrobex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's other entry points: the AccountProbe broadcast and TrailerActivity. */
@RunWith(RobolectricTestRunner::class)
class AccountProbeTest {
  @Before @After fun props() = getprop(null)

  private val app get() = RuntimeEnvironment.getApplication()

  /** Sends the probe broadcast as a caller does and returns its answer. */
  private fun probe(): String? {
    var answer: String? = null
    app.sendOrderedBroadcast(Intent().setClassName(app, AccountProbe::class.java.name), null,
      object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { answer = resultData } },
      null, 0, null, null)
    shadowOf(Looper.getMainLooper()).idle()
    return answer
  }

  private fun account(access: String?) {
    SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("settings.db").apply { parentFile!!.mkdirs() }, null).use {
      it.execSQL("CREATE TABLE IF NOT EXISTS prefs(k TEXT PRIMARY KEY, v TEXT)")
      it.execSQL("INSERT OR REPLACE INTO prefs VALUES('account.access', ?)", arrayOf(access))
    }
  }

  @Test fun probeAnswersTheAccountKindOnSelfTestBuilds() {
    account("""{"base":"http://192.168.1.20:8080","user":"u"}""")
    assertNull(probe())
    getprop("debug.melrobex.selftest", "1")
    assertEquals("test", probe())
    account("""{"base":"https://tv.example.com","user":"u"}""")
    assertEquals("real", probe())
    account(null)
    assertEquals("none", probe())
    app.getDatabasePath("settings.db").delete()
    assertEquals("none", probe())
  }

  @Test fun trailerPlaysItsIdAndOkToggles() {
    val id = "dQw4w9WgXcQ"
    val trailer = Robolectric.buildActivity(TrailerActivity::class.java, Intent().putExtra(TrailerActivity.EXTRA_ID, id)).setup()
    val web = shadowOf(trailer.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView)
    assertTrue(web.lastLoadDataWithBaseURL.data.contains("videoId:'$id'"))
    trailer.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
    assertNull(web.lastEvaluatedJavascript)
    trailer.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
    assertEquals("toggle()", web.lastEvaluatedJavascript)
    trailer.pause().stop()
    trailer.restart().resume()
    assertTrue(web.wasOnResumeCalled())
    trailer.pause().stop().destroy()
    assertTrue(web.wasDestroyCalled())

    assertTrue(Robolectric.buildActivity(TrailerActivity::class.java).setup().get().isFinishing)
  }
}
