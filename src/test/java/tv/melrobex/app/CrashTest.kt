/*
 * Drives CrashGuard and the RecCrash module as a series of app starts. Each CrashGuard.install is
 * a new launch, and errors go straight to the default uncaught-exception handler that install
 * leaves in place. Records are read from CrashGuard.lastRecord or from the "crash" bundle in
 * MainActivity's launch options. leave() ends the process, so exitOf turns System.exit into a
 * returned status and assertRelaunched checks the restart. Tests that replace the process-wide
 * default handler restore it in finally.
 */
package tv.melrobex.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.facebook.react.common.JavascriptException
import java.io.File
import java.io.IOException
import java.security.Permission
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class CrashTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private fun crash() = js().module<CrashModule>("RecCrash")

  /** The "crash" launch options MainActivity hands to JS. */
  private fun launchCrash() =
    Robolectric.buildActivity(MainActivity::class.java).setup().let { host().surfaces.last().launchOptions!!.getBundle("crash")!! }

  /** Runs [block] as the user's action; returns the status the process ended with (null: it kept running). */
  private fun exitOf(block: () -> Unit): Int? {
    // Every permission check passes and only an exit throws, carrying its status as the message,
    // so block runs as usual up to System.exit.
    System.setSecurityManager(object : SecurityManager() {
      override fun checkPermission(perm: Permission) {}
      override fun checkPermission(perm: Permission, context: Any?) {}
      override fun checkExit(status: Int) = throw SecurityException("$status")
    })
    return try { block(); null } catch (e: SecurityException) { e.message!!.toInt() } finally { System.setSecurityManager(null) }
  }

  /** Asserts leave() relaunched the app through its launcher intent on a fresh task. */
  private fun assertRelaunched() {
    val next = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component?.className)
    assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
  }

  private fun frames(record: JSONObject) = record.getJSONArray("stack").let { a -> List(a.length()) { a.getString(it) } }

  /** A launch whose uncaught [error] the installed handler records (5 s after any JS record). */
  private fun crashedLaunch(error: Throwable, chained: MutableList<Throwable>): JSONObject {
    // This handler acts as the previous one: CrashGuard must pass each error on to it, which the
    // three entries in chained confirm.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> chained += e }
    CrashGuard.install(app)
    // Waits past the 5 s after a JS record, so recordJs calls from earlier steps cannot keep this
    // native record from being written.
    SystemClock.sleep(6_000)
    Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
    return JSONObject(CrashGuard.lastRecord()!!)
  }

  @Test fun jsRecordKeepsFramesWithoutHosts() {
    crash().setScreen("guide")
    assertFalse(crash().recordJs("{"))
    val stack = JSONArray(listOf(
      "TypeError: x is undefined", " at render (https://cdn.example.com/app.js:10:5)",
      "load@http://10.0.0.2:8081/index.bundle?platform=android:1:2", "user@example.com", "token=abc",
    ))
    // The stored screen comes from setScreen, not from the "Home" in the payload.
    assertTrue(crash().recordJs(JSONObject().put("error", "TypeError").put("screen", "Home").put("stack", stack).toString()))
    val last = JSONObject(launchCrash().getString("last")!!)
    assertEquals("js", last.getString("kind"))
    assertEquals("TypeError", last.getString("error"))
    assertEquals("guide", last.getString("screen"))
    // Only entries with a location survive, with scheme, host and port cut: " at render
    // (…/app.js:10:5)" becomes "at render (/app.js:10:5)". The message line and the two plain
    // entries are dropped.
    assertEquals(listOf("at render (/app.js:10:5)", "load@/index.bundle?platform=android:1:2"), frames(last))

    // The same failure reaching the native handler moments later is not recorded twice.
    val original = Thread.getDefaultUncaughtExceptionHandler()
    try {
      Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
      CrashGuard.install(app)
      crash().recordJs("""{"error":"RangeError"}""")
      Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException())
      assertEquals("RangeError", JSONObject(CrashGuard.lastRecord()!!).getString("error"))
    } finally { Thread.setDefaultUncaughtExceptionHandler(original) }
  }

  @Test fun threeCrashedLaunchesStartInSafeModeUntilLeft() {
    val original = Thread.getDefaultUncaughtExceptionHandler()
    val chained = mutableListOf<Throwable>()
    try {
      val native = crashedLaunch(IllegalStateException("boom", IOException("disk")), chained)
      assertEquals("native", native.getString("kind"))
      // error holds the class name, not the message, and the cause appears in the stack as a
      // "caused by" line.
      assertEquals("java.lang.IllegalStateException", native.getString("error"))
      assertTrue("caused by java.io.IOException" in frames(native))

      crash().setScreen("Home")
      // The message is split: text before the first colon becomes error, and lines after "stack:"
      // become frames with the host cut. "noise", which has no location, is dropped.
      val js = crashedLaunch(JavascriptException("TypeError: x is undefined, stack:\nrow@http://h:8081/b.js:3:4\nnoise"), chained)
      assertEquals("TypeError", js.getString("error"))
      // setScreen ran before this launch's install, yet the record says "unknown", so that screen
      // is not used for the new launch.
      assertEquals("unknown", js.getString("screen"))
      assertEquals(listOf("row@/b.js:3:4"), frames(js))
      // This counts crashed launches in a row when this launch started: only the first launch had
      // crashed, so the count is 1. After the third crash, the next install sees 3.
      assertEquals(1, js.getJSONObject("launch").getInt("consecutive"))

      crashedLaunch(OutOfMemoryError(), chained)
    } finally { Thread.setDefaultUncaughtExceptionHandler(original) }
    assertEquals(3, chained.size)

    // This is the fourth start after three crashed launches in a row: the count meets the
    // threshold of 3, so the app starts in safe mode.
    CrashGuard.install(app)
    val options = launchCrash()
    assertEquals(3, options.getInt("consecutive"))
    assertTrue(options.getBoolean("safeMode"))
    assertEquals(3, options.getInt("threshold"))
    assertEquals("java.lang.OutOfMemoryError", JSONObject(options.getString("last")!!).getString("error"))

    // A healthy report does not end safe mode; only leave() does.
    crash().healthy()
    CrashGuard.install(app)
    assertTrue(CrashGuard.safeMode)

    // These are a catalog database with its -wal, a second database and a cached image.
    // clear-catalog may remove only the catalog files and the cache contents.
    val db = app.getDatabasePath("catalog.db").apply { parentFile!!.mkdirs(); writeText("c") }
    File("$db-wal").writeText("w")
    val settings = app.getDatabasePath("settings.db").apply { writeText("s") }
    File(app.cacheDir, "art/1.jpg").apply { parentFile!!.mkdirs(); writeText("a") }
    assertEquals(0, exitOf { crash().leave("clear-catalog") })
    assertRelaunched()
    assertFalse(db.exists() || File("$db-wal").exists())
    assertTrue(settings.exists())
    assertEquals(0, app.cacheDir.list()!!.size)
    CrashGuard.install(app)
    assertFalse(launchCrash().getBoolean("safeMode"))
    assertEquals(0, CrashGuard.consecutive)
  }

  @Test fun systemReportedExitsCountOnlyWhenCrashes() {
    val am = shadowOf(app.getSystemService(ActivityManager::class.java))
    fun exitThenLaunch(reason: Int) {
      am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
        .setReason(reason).setTimestamp(System.currentTimeMillis()).build())
      // Keeps the exit a few ms older than the launch that reads it.
      Thread.sleep(5)
      CrashGuard.install(app)
    }
    exitThenLaunch(ApplicationExitInfo.REASON_LOW_MEMORY)
    // A low-memory kill is not a crash and leaves the count at 0. The ANR and the native crash
    // below both count, giving 2.
    assertEquals(0, CrashGuard.consecutive)
    exitThenLaunch(ApplicationExitInfo.REASON_ANR)
    exitThenLaunch(ApplicationExitInfo.REASON_CRASH_NATIVE)
    assertEquals(2, CrashGuard.consecutive)
    // The same exit, older than this launch, is not counted again.
    CrashGuard.install(app)
    assertEquals(2, CrashGuard.consecutive)
  }

  @Test fun signOutDropsTheProviderAndEraseFinishesOnNextStart() {
    app.getSharedPreferences("melrobex.provider", Context.MODE_PRIVATE).edit().putString("url", "x").commit()
    app.getSharedPreferences("update", Context.MODE_PRIVATE).edit().putString("k", "v").commit()
    val prefs = File(app.dataDir, "shared_prefs")
    // sign-out deletes the provider's preferences file and leaves the others, here update.xml.
    assertEquals(0, exitOf { crash().leave("sign-out") })
    assertRelaunched()
    assertEquals(listOf("update.xml"), prefs.list()!!.toList())

    val external = File(app.getExternalFilesDir(null), "crash/state.json")
    assertTrue(external.exists())
    File(app.filesDir, "vault").writeText("v")
    assertEquals(0, exitOf { crash().leave("erase") })
    assertRelaunched()
    assertFalse(prefs.exists() || File(app.filesDir, "vault").exists() || external.exists())

    // Whatever the erased launch left behind is wiped by the next start, once.
    File(app.filesDir.apply { mkdirs() }, "late").writeText("l")
    CrashGuard.install(app)
    assertFalse(File(app.filesDir, "late").exists())
    // That start also removed the erase.pending marker, and the install below then leaves new
    // files alone.
    assertFalse(File(app.dataDir, "erase.pending").exists())
    File(app.filesDir.apply { mkdirs() }, "kept").writeText("k")
    CrashGuard.install(app)
    assertTrue(File(app.filesDir, "kept").exists())
  }
}
