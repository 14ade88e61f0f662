package tv.melrobex.app

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.system.exitProcess

import org.json.JSONArray
import org.json.JSONObject

/**
 * Records every crash that kills the process to `crash/last.json`, and keeps
 * a count of crashed launches in a row that drives safe mode.
 *
 * The record is reduced and redacted here on the native side: only error names,
 * frame-shaped lines with URL hosts stripped, and app/device metadata.
 */
object CrashGuard {
  const val LOOP_THRESHOLD = 3
  private const val TAG = "RecCrash"

  private val ID = Regex("^[a-z][a-z0-9-]{0,31}$")
  private val ERROR_NAME = Regex("^[A-Za-z_\$][\\w\$.]{0,127}$")

  /** The JS error's constructor name at the start of the message. */
  private val JS_NAME = Regex("""^([A-Za-z_\$][\w\$]*Error)\b""")

  /**
   * Lines that look like an `at ...` or a `name@source:line:col` frame. Anything
   * else in a caller-supplied stack is dropped.
   */
  private val JS_FRAME = Regex("""^at\s.*|^[^\s@]{0,200}@\S*\d+(:\d+)?$""")
  private val URL_HOST = Regex("[a-zA-Z][a-zA-Z0-9+.-]*://[^/\\s)]*")

  /** Bounds on a recorded stack. */
  private const val MAX_FRAMES = 40
  private const val MAX_FRAME_CHARS = 200

  /** Crashes, native crashes, ANRs and initialization failures count. Low-memory kills and other exits do not. */
  private val COUNTED_EXITS = setOf(
    ApplicationExitInfo.REASON_CRASH,
    ApplicationExitInfo.REASON_CRASH_NATIVE,
    ApplicationExitInfo.REASON_ANR,
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
  )

  // Preferences file removed on sign-out.
  private const val PROVIDER_PREFS = "melrobex.provider"

  val safeMode: Boolean
    get() = safeMode_
  val consecutive: Int
    get() = consecutive_

  private lateinit var app: Application
  private lateinit var dir: File

  /** Persisted so that it survives the process dying, which is the whole point. */
  private var consecutive_ = 0
  private var safeMode_ = false
  private var startedAt = 0L

  /**
   * True when the previous launch recorded a crash, or, from API 30, when the
   * newest exit reported by the system happened after the pending marker and
   * is one of [COUNTED_EXITS].
   */
  private fun previousStartCrashed(): Boolean {
    // ApplicationExitInfo exists from API 30 on.
    if (crashed().exists()) return true
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false

    return try {
      // lastModified is wall-clock milliseconds, the same scale as ApplicationExitInfo.timestamp.
      // The marker's elapsedRealtime content is not what is compared.
      val started = pending().lastModified()
      val manager = app.getSystemService(ActivityManager::class.java)
      val newest =
        manager
          .getHistoricalProcessExitReasons(app.packageName, 0, 1)
          .firstOrNull()

      newest != null &&
        newest.timestamp >= started &&
        newest.reason in COUNTED_EXITS
    } catch (_: Exception) {
      // If the system query fails, the launch is not counted.
      false
    }
  }

  /** Milliseconds since install(), on the monotonic clock. */
  private val uptimeMs get() = SystemClock.elapsedRealtime() - startedAt

  // --- Lifecycle ---------------------------------------------------------

  fun install(application: Application) {
    app = application
    startedAt = SystemClock.elapsedRealtime()

    // Finishes an erase begun by leave("erase") before the restart.
    Erase.finish(application)

    // getExternalFilesDir returns null when external storage is unavailable. The internal files
    // directory is used then.
    dir = File(application.getExternalFilesDir(null) ?: application.filesDir, "crash").apply { mkdirs() }

    // The count only carries over within the same versionCode, so an update
    // starts it again.
    val saved = read("state.json")
    // The default of -1 means a state with no versionCode never matches.
    val sameVersion = saved != null && saved.optLong("versionCode", -1L) == versionCode()
    consecutive_ = if (sameVersion) {
      saved!!.optInt("consecutive")
    } else {
      0
    }

    // A crash is counted only when the previous launch ran the same versionCode and never reached
    // markHealthy(), so its pending marker is still there. Example: a saved count of 2 plus a
    // crashed previous launch gives 3, which reaches LOOP_THRESHOLD.
    if (sameVersion && pending().exists() && previousStartCrashed()) {
      consecutive_++
    }
    // Deleted once it has been counted, so one crash adds one. write() recreates it if this launch
    // crashes.
    crashed().delete()

    Log.i(TAG, "MELROBEX_CRASH_LAUNCH consecutive=$consecutive_")
    safeMode_ = consecutive_ >= LOOP_THRESHOLD
    writeState()

    // The pending marker is cleared by markHealthy(); a launch that never gets
    // there is a candidate for the next count.
    if (safeMode_) {
      // With no pending marker, the next launch adds nothing to the count, but it keeps the saved
      // count and starts in safe mode again, until leave() resets it.
      pending().delete()
    } else {
      atomic("launch.pending", startedAt.toString())
    }

    // Chain to the previous handler; without one, end the process.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // Recording is wrapped so that a failure while writing cannot stop the error from reaching the
    // previous handler or ending the process.
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      try {
        recordNative(error)
      } catch (_: Exception) {
      } finally {
        if (previous != null) {
          previous.uncaughtException(thread, error)
        } else {
          Process.killProcess(Process.myPid())
          exitProcess(10)
        }
      }
    }
  }

  /** Called by the JS side so a record can say where the user was. */
  fun setScreen(id: String) {
    // The id must be lowercase, start with a letter and be at most 32 characters. Anything else,
    // for example "Home", becomes "unknown".
    screen = if (ID.matches(id)) id else "unknown"
  }

  /** Called once the launch is healthy; clears the pending marker and the count. */
  fun markHealthy() {
    // In safe mode the count must persist, and only leave() resets it.
    if (safeMode_) return

    pending().delete()
    // Writes state only when the count changes, so a healthy launch with a zero count writes
    // nothing.
    if (consecutive_ != 0) {
      consecutive_ = 0
      writeState()
    }
  }

  /** Records a crash reported by the JS side. */
  fun recordJs(json: String): Boolean = try {
    val body = JSONObject(json)
    write(
      kind = "js",
      via = "js-handler",
      error = body.optString("error"),
      // Keep only lines with frame syntax.
      frames = body.optJSONArray("stack").toStringList().filter { JS_FRAME.matches(it.trim()) },
      screen = body.optString("screen"),
    )

    // Suppresses a native record of the same failure for a few seconds.
    jsRecordedAt = SystemClock.elapsedRealtime()
    true
  } catch (_: Exception) {
    false
  }

  /** The last crash record as written, or null if there is none. */
  fun lastRecord(): String? = try {
    File(dir, "last.json").takeIf { it.exists() }?.readText()
  } catch (_: Exception) {
    null
  }

  /** True only when the system property debug.melrobex.selftest is "1". */
  fun selftestAllowed(): Boolean = try {
    // An unset property prints an empty line. Any output other than "1", or a failure to run
    // getprop, gives false.
    ProcessBuilder("getprop", "debug.melrobex.selftest")
      .redirectErrorStream(true)
      .start()
      .inputStream
      .bufferedReader()
      .use { it.readText() }
      .trim() == "1"
  } catch (_: Exception) {
    false
  }

  // --- Safe mode actions -------------------------------------------------

  fun leave(action: String) {
    when (action) {
      "retry" -> {}
      "clear-catalog" -> clearCaches()

      // Drops the provider preferences as well as the caches.
      "sign-out" -> {
        clearCaches()
        app.deleteSharedPreferences(PROVIDER_PREFS)
      }

      "erase" -> {
        // Erase.finish runs at the start of the next launch's install().
        Erase.begin(app)
        // This returns before the reset below. restart() ends the process when a launch intent
        // exists, and otherwise the count stays.
        restart()
        return
      }

      else -> return
    }
    Log.i(TAG, "MELROBEX_SAFE_MODE_LEAVE $action")

    // Marker, count and flag are cleared and persisted before restarting, so the relaunch starts
    // outside safe mode.
    pending().delete()
    consecutive_ = 0
    safeMode_ = false
    writeState()
    restart()
  }

  private fun clearCaches() {
    // SQLite sidecars are part of the same database from the storage module's
    // point of view. Leaving them behind is not deletion.
    for (sidecar in arrayOf("", "-wal", "-shm", "-journal")) {
      // The "" suffix deletes catalog.db itself. A missing sidecar just makes delete() return
      // false.
      app.getDatabasePath("catalog.db$sidecar").delete()
    }

    // Empties the app's cache directory.
    app.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
  }

  /** Relaunches through the launcher intent and ends this process. */
  private fun restart() {
    // Without a launch intent nothing happens, and this process keeps running.
    val launch =
      app.packageManager
        .getLaunchIntentForPackage(app.packageName)
        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        ?: return

    // NEW_TASK is needed to start an activity from the Application context. CLEAR_TASK drops the
    // old activity stack.
    app.startActivity(launch)
    Process.killProcess(Process.myPid())
    exitProcess(0)
  }

  // --- Writing -----------------------------------------------------------

  @Volatile
  private var screen = "boot"

  private fun recordNative(error: Throwable) {
    // Skips a failure the JS handler recorded moments ago.
    if (SystemClock.elapsedRealtime() - jsRecordedAt < JS_CRASH_DEDUP_WINDOW_MS) {
      return
    }

    val name = error.javaClass.name

    // A JS error surfaced as a JavascriptException: keep its JS name and frames.
    if (name.endsWith("JavascriptException")) {
      val (jsName, frames) = jsParts(error)
      write("js", "native-hook", jsName, frames, screen)
      return
    }

    write("native", "native-hook", name, nativeFrames(error), screen)
  }

  /** A JS throw already has a name and a stack; carry both rather than flattening one into the message. */
  private fun jsParts(error: Throwable): Pair<String, List<String>> {
    val raw = error.message ?: return "Error" to emptyList()
    // Example: "TypeError: x is undefined, stack:\nfoo@bundle:1:2" gives "TypeError" and the frame
    // "foo@bundle:1:2".
    val jsName = JS_NAME.find(raw)?.groupValues?.get(1) ?: "Error"
    val marker = ", stack:\n"
    val stack =
      raw.lastIndexOf(marker).takeIf { it >= 0 }
        ?.let { at -> raw.substring(at + marker.length).lines().map { it.trim() }.filter { JS_FRAME.matches(it) } }
        ?: emptyList()
    return jsName to stack
  }

  /** The top frames of the thrown exception, then a few from each cause, at most four levels deep. */
  private fun nativeFrames(error: Throwable): List<String> = buildList {
    var thrown: Throwable? = error
    var depth = 0
    // At most 24 frames plus 3 × (1 cause line + 6 frames) = 45 lines. write() keeps the first
    // MAX_FRAMES (40).
    while (thrown != null && depth < 4) {
      if (depth > 0) add("caused by ${thrown.javaClass.name}")
      val stack = thrown.stackTrace
      stack.take(if (depth == 0) 24 else 6).forEach { frame ->
        add("${frame.className}.${frame.methodName}(${frame.fileName}:${frame.lineNumber})")
      }
      thrown = thrown.cause
      depth++
    }
  }

  /** Writes the redacted record to last.json and marks this launch as crashed. */
  @Synchronized
  private fun write(
    kind: String,
    via: String,
    error: String,
    frames: List<String>,
    screen: String,
  ) {
    // recordNative passes this.screen. A caller's value that is not a valid id falls back to the
    // last setScreen() value.
    val from = if (ID.matches(screen)) screen else this.screen

    val body =
      JSONObject()
        .put("v", 1)
        .put("kind", kind)
        .put("via", via)
        .put("error", if (ERROR_NAME.matches(error)) error else "Error")
        .put("screen", from)
        .put("at", iso(System.currentTimeMillis()))
        .put("uptimeMs", uptimeMs)
        .put(
          "launch",
          JSONObject()
            .put("consecutive", consecutive_)
            .put("safeMode", safeMode_),
        ).put("stack", JSONArray(frames.take(MAX_FRAMES).map { it.trim().replace(URL_HOST, "").take(MAX_FRAME_CHARS) }))
        .put(
          "app",
          JSONObject()
            .put("id", app.packageName)
            .put("version", versionName())
            .put("versionCode", versionCode())
            .put("debuggable", app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0),
        ).put(
          "device",
          JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("release", Build.VERSION.RELEASE)
            .put("abi", Build.SUPPORTED_ABIS.firstOrNull() ?: ""),
        )

    // The record first, then the crash marker the next launch counts.
    atomic("last.json", body.toString(2))
    // Only the file's existence is checked by the next launch.
    atomic("launch.crashed", startedAt.toString())
    Log.e(TAG, "MELROBEX_CRASH_RECORDED ${JSONObject().put("kind", kind).put("via", via).put("screen", from)}")
  }

  private fun pending() = File(dir, "launch.pending")

  private fun crashed() = File(dir, "launch.crashed")

  /** The counter must survive exactly the event it is counting. */
  private fun writeState() {
    atomic(
      "state.json",
      JSONObject()
        .put("v", 1)
        .put("consecutive", consecutive_)
        .put("versionCode", versionCode())
        .toString(),
    )
  }

  private fun atomic(
    name: String,
    text: String,
  ) {
    // Best-effort, because there is nothing left to do if this fails — except
    // not let it replace the crash that brought us here.
    try {
      // A temporary file and then a rename keeps a reader from seeing a half-written file.
      val tmp = File(dir, "$name.tmp")
      tmp.writeText(text)
      tmp.renameTo(File(dir, name))
    } catch (_: Exception) {
    }
  }

  private fun read(name: String): JSONObject? = try {
    File(dir, name).takeIf { it.exists() }?.let { JSONObject(it.readText()) }
  } catch (_: Exception) {
    null
  }

  private fun versionCode(): Long = try {
    val info = app.packageManager.getPackageInfo(app.packageName, 0)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
  } catch (_: Exception) {
    0
  }

  private fun versionName(): String = try {
    app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
  } catch (_: Exception) {
    ""
  }

  private fun iso(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

  private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }
  }
  private const val JS_CRASH_DEDUP_WINDOW_MS = 5_000L

  @Volatile
  private var jsRecordedAt = 0L
}
