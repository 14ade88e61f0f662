package tv.melrobex.app

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.EditText
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  /**
   * Non-null while a BACK press is in progress. It holds the original down for replay.
   */
  private var backDown: KeyEvent? = null
  private var backHeld = false
  private var okDown: KeyEvent? = null
  private var okHeld = false
  /**
   * Counts onResume calls so only the first one gets the long updater delay.
   */
  private var resumes = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    FormFactor.immerse(this)
    val onReady = { window.setBackgroundDrawable(null) }
    // Deep-link launches, safe mode and a disabled sting drop the launch
    // still at once; otherwise it stays up for 5.5s.
    val viaLink = intent?.data != null
    // This early return skips both the 5.5 s delay and the prefetch.
    if (viaLink || CrashGuard.safeMode || stingProp() == "off") { onReady(); return }
    window.decorView.postDelayed({ onReady() }, 5500L)
    // 30 tries at 16 ms each is about 480 ms of polling.
    warmLaunchStill(tries = 30)
  }

  // Polls for Fresco (up to `tries` frames), then prefetches the launch
  // still into the bitmap cache.
  private fun warmLaunchStill(tries: Int) {
    try {
      if (!com.facebook.drawee.backends.pipeline.Fresco.hasBeenInitialized()) {
        if (tries > 0) window.decorView.postDelayed({ warmLaunchStill(tries - 1) }, 16L)
        return
      }
      val uri = com.facebook.react.views.imagehelper.ResourceDrawableIdHelper
        .getResourceDrawableUri(this, "sting_start")
      com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline()
        .prefetchToBitmapCache(
          com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(uri)
            .setAutoRotateEnabled(true)
            .build(),
          null,
        )
      android.util.Log.i(
        "MELROBEX_STING_WARM",
        """{"waitedFrames":${30 - tries}}""",
      )
    } catch (_: Exception) {
      // Prefetch failures are ignored.
    }
  }

  // melrobex://decode, melrobex://ring?pause=N and melrobex://sink?plug=0|1
  // are handled here; any other intent goes to the default handling.
  override fun onNewIntent(intent: Intent) {
    val uri = intent.data
    if (uri?.scheme == "melrobex" && uri.host == "decode") {
      DecoderModule.dump(this)
      return
    }
    if (uri?.scheme == "melrobex" && uri.host == "ring") {
      // The pause is clamped to 1..3600. A missing or non-numeric value still ends here without
      // action.
      uri.getQueryParameter("pause")?.toIntOrNull()
        ?.let { LiveRing.testPause(it.coerceIn(1, 3600)); return }
      return
    }
    if (uri?.scheme == "melrobex" && uri.host == "sink") {
      // Plug values other than "0" or "1" are consumed with no action. None of these melrobex
      // links reach super.onNewIntent.
      uri.getQueryParameter("plug")?.let {
        when (it) {
          "1" -> { SinkModule.testPlug(true); return }
          "0" -> { SinkModule.testPlug(false); return }
        }
      }
      return
    }
    super.onNewIntent(intent)
  }

  // Re-hide the system bars whenever the window regains focus.
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) FormFactor.immerse(this)
  }

  override fun onResume() {
    super.onResume()
    LiveRing.foreground(true)
    // The updater check waits 6s after the first resume and 500ms after later ones.
    window.decorView.postDelayed({
      // The delay may outlast the activity, so finishing activities skip the check.
      if (!isFinishing) Updater.onResume(this)
    }, if (resumes++ == 0) 6000L else 500L)
  }

  override fun onPause() {
    LiveRing.leaving()
    super.onPause()
  }

  override fun onStop() {
    super.onStop()
    LiveRing.foreground(false)
  }

  // Reads the debug.melrobex.sting system property; null if unavailable.
  fun stingProp(): String? = try {
    // Any reflection failure yields null, which leaves the sting enabled.
    val cls = Class.forName("android.os.SystemProperties")
    cls.getMethod("get", String::class.java)
      .invoke(null, "debug.melrobex.sting") as? String
  } catch (e: Exception) { null }

  /**
   * Returns the name of the component that should be rendered in this Activity.
   *
   * <p>This is used by the [ReactActivityDelegate]. Make sure this matches the
   * name you used in `AppRegistry.registerComponent(appKey, component)`
   */
  override fun getMainComponentName(): String = "Melrobex"

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Runs for every key event before any branch can consume it.
    XmltvSpoolModule.noteKey(event.action == KeyEvent.ACTION_DOWN)
    // A space key skips all the handling below when an EditText has focus.
    if (event.keyCode == KeyEvent.KEYCODE_SPACE) {
      (currentFocus as? EditText)?.let {
        it.dispatchKeyEvent(event)
        return true
      }
    }

    // Soft-keyboard events go straight to the focused field. That includes ENTER, which is in
    // OK_KEYS, so typing is never held back by the OK logic below.
    if ((event.flags and KeyEvent.FLAG_SOFT_KEYBOARD) != 0) {
      (currentFocus as? EditText)?.let {
        it.dispatchKeyEvent(event)
        return true
      }
    }
    if (event.keyCode == KeyEvent.KEYCODE_MENU) {
      android.util.Log.i("MELROBEX_KEY",
        """{"key":82,"action":${event.action},"repeat":${event.repeatCount},"source":${event.source}}""")
    }
    // Last-channel key → JS, consumed while a React context exists.
    if (event.keyCode == KeyEvent.KEYCODE_LAST_CHANNEL) {
      // With no context, the key falls through to the later checks and then to normal dispatch.
      val ctx = (application as ReactApplication).reactHost?.currentReactContext
      if (ctx != null) {
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
          ctx.emitDeviceEvent("onHWKeyEvent", Arguments.createMap().apply {
            putString("eventType", "lastChannel")
            putInt("eventKeyAction", KeyEvent.ACTION_DOWN)
          })
        }
        return true
      }
    }
    // Voice keys → JS while voice is armed, consumed while a React context exists.
    if ((event.keyCode == KeyEvent.KEYCODE_SEARCH ||
         event.keyCode == KeyEvent.KEYCODE_VOICE_ASSIST ||
         event.keyCode == KeyEvent.KEYCODE_ASSIST) && VoiceModule.armed) {
      val ctx = (application as ReactApplication).reactHost?.currentReactContext
      if (ctx != null) {
        // Only the first down is emitted, but every voice key event is consumed while a context
        // exists.
        ctx.takeIf { event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 }
          ?.emitDeviceEvent("melrobexVoiceKey", null)
        return true
      }
    }
    // OK keys: the down is held back; a press of LONG_OK_MS or more becomes
    // "longSelect", a shorter one is replayed as down+up on release.
    if (event.keyCode in OK_KEYS) {
      val ctx = (application as ReactApplication).reactHost?.currentReactContext
      val held = okDown
      when {
        // The first down is held back only while a React context exists. Without one it passes
        // through and okDown stays null, so the rest of this press takes the "held == null" path.
        event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 -> {
          if (ctx == null) return super.dispatchKeyEvent(event)
          okDown = event; okHeld = false; return true
        }
        held == null -> return super.dispatchKeyEvent(event) // no tracked down
        event.action == KeyEvent.ACTION_DOWN -> {
          // Fires at most once per press because okHeld latches. Either 500 ms of elapsed time or
          // the system long-press flag triggers it.
          if ((event.eventTime - held.downTime >= LONG_OK_MS || (event.flags and KeyEvent.FLAG_LONG_PRESS) != 0) && !okHeld && ctx != null) {
            okHeld = true
            logOk("longSelect", event.eventTime - held.downTime, event.keyCode)
            ctx.emitDeviceEvent("onHWKeyEvent", Arguments.createMap().apply {
              putString("eventType", "longSelect")
              putInt("eventKeyAction", KeyEvent.ACTION_DOWN)
            })
          }
          return true
        }
        event.action == KeyEvent.ACTION_UP -> {
          okDown = null
          // After a long select, or when the press is canceled, the up is swallowed too. Views
          // then never see this press at all.
          if (!okHeld && !event.isCanceled) {
            logOk("select", event.eventTime - held.downTime, event.keyCode)
            if (ctx != null) keyAt(ctx, "select", held)
            // Replays the held-back down, then the up, so views still get a normal press. The JS
            // "melrobexKeyAt" event has already gone out by this point.
            super.dispatchKeyEvent(held) // replay down+up
            return super.dispatchKeyEvent(event)
          }
          return true
        }
      }
    }
    // BACK: a hold of LONG_OK_MS or more is reported as "menu"; a short press
    // is replayed as down+up on release.
    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
      val ctx = (application as ReactApplication).reactHost?.currentReactContext
      val held = backDown
      when {
        event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 -> {
          if (ctx == null) return super.dispatchKeyEvent(event)
          backDown = event; backHeld = false; return true
        }
        held == null -> return super.dispatchKeyEvent(event)
        event.action == KeyEvent.ACTION_DOWN -> {
          if ((event.eventTime - held.downTime >= LONG_OK_MS || (event.flags and KeyEvent.FLAG_LONG_PRESS) != 0) && !backHeld && ctx != null) {
            backHeld = true
            heldBackIsMenu(ctx, event.eventTime - held.downTime)
          }
          return true
        }
        event.action == KeyEvent.ACTION_UP -> {
          backDown = null
          return if (backHeld || event.isCanceled) true else {
            val heldMs = event.eventTime - held.downTime
            // Covers a hold that ended with no repeat down after the threshold. The elapsed time
            // is checked again on release, so that hold still counts as "menu".
            if (heldMs >= LONG_OK_MS && ctx != null) {
              heldBackIsMenu(ctx, heldMs)
              true
            } else {
              super.dispatchKeyEvent(held)
              super.dispatchKeyEvent(event)
            }
          }
        }
      }
    }
    // Held d-pad repeats → JS (left/right only while holdSides is set).
    val holdType = HOLD_KEYS[event.keyCode] ?: if (holdSides) HOLD_SIDES[event.keyCode] else null
    // Only repeats (repeatCount > 0) are reported. The first down goes on to normal dispatch.
    if (holdType != null && event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) {
      ((application as ReactApplication).reactHost?.currentReactContext)?.emitDeviceEvent("onHWKeyEvent", Arguments.createMap().apply {
        putString("eventType", holdType)
        putInt("eventKeyAction", KeyEvent.ACTION_DOWN)
        putInt("repeat", event.repeatCount)
        putDouble("heldMs", (event.eventTime - event.downTime).toDouble())
      }) ?: return super.dispatchKeyEvent(event)
      return true
    }
    return super.dispatchKeyEvent(event)
  }

  private fun heldBackIsMenu(ctx: com.facebook.react.bridge.ReactContext, heldMs: Long) {
    android.util.Log.i("MELROBEX_KEY", """{"key":4,"event":"menu","heldMs":$heldMs}""")
    ctx.emitDeviceEvent("onHWKeyEvent", Arguments.createMap().apply {
      putString("eventType", "menu"); putInt("eventKeyAction", KeyEvent.ACTION_DOWN)
    })
  }

  // Reports the wall-clock time of the key down to JS.
  private fun keyAt(ctx: com.facebook.react.bridge.ReactContext,
                    mode: String,
                    down: KeyEvent) {
    // Converts the down's uptime timestamp to wall-clock time. With currentTimeMillis 1,000,000,
    // uptime 50,000 and eventTime 49,880, the press happened 120 ms ago, so atMs is 999,880.
    val atMs = System.currentTimeMillis() +
      (down.eventTime - android.os.SystemClock.uptimeMillis())
    ctx.emitDeviceEvent("melrobexKeyAt", Arguments.createMap().apply {
      putString("eventType", mode)
      putDouble("atMs", atMs.toDouble())
    })
  }

  private fun logOk(kind: String, heldMs: Long, code: Int) =
    android.util.Log.i("MELROBEX_OK", """{"event":"$kind","heldMs":$heldMs,"key":$code}""")

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      object : DefaultReactActivityDelegate(
          this,
          getMainComponentName(),
          DefaultNewArchitectureEntryPoint.fabricEnabled,
      ) {
        override fun getLaunchOptions(): Bundle {
          val bundle = Bundle()
          val activity = this@MainActivity
          // Only melrobex:// deep links are passed on; the host names the screen.
          val dataUri = activity.intent?.data?.takeIf { it.scheme == "melrobex" }
          dataUri?.host?.let { bundle.putString("screen", it) }
          bundle.putBoolean("is24Hour",
            android.text.format.DateFormat.is24HourFormat(activity))
          // Build identity.
          val buildBundle = Bundle()
          // If package info is unavailable, the fixed fallback version values are used.
          val pkg = runCatching {
            activity.packageManager.getPackageInfo(activity.packageName, 0)
          }.getOrNull()
          buildBundle.putString("versionName", pkg?.versionName ?: BuildConfig.VERSION_NAME)
          buildBundle.putInt("versionCode",
            pkg?.let {
              // toInt keeps only the low 32 bits of the long version code.
              androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(it).toInt()
            } ?: BuildConfig.VERSION_CODE)
          buildBundle.putBoolean("store", BuildConfig.PLAY_STORE)
          buildBundle.putBoolean("public", BuildConfig.PUBLIC_BUILD)
          buildBundle.putBoolean("factory", BuildConfig.FACTORY)
          // Read failures are swallowed, and the CRC keys are then simply absent.
          runCatching {
            activity.packageManager.getPackageInfo(activity.packageName, 0).lastUpdateTime
          }.getOrNull()?.let { buildBundle.putDouble("installedAt", it.toDouble()) }
          // CRC-32 of the bundled catalogue and JS bundle, read from the APK's ZIP entries.
          runCatching {
            java.util.zip.ZipFile(activity.applicationInfo.sourceDir).use { zip ->
              for ((key, path) in listOf("catalogCrc" to "assets/custom/catalog.db",
                                         "bundleCrc" to "assets/index.android.bundle")) {
                // ZipEntry.getCrc returns -1 when the CRC is unknown. It is stored as a double
                // because CRC-32 values reach 4,294,967,295, which exceeds Int.
                zip.getEntry(path)?.crc?.takeIf { it >= 0 }?.let { buildBundle.putDouble(key, it.toDouble()) }
              }
            }
          }
          bundle.putBundle("build", buildBundle)
          // The property is passed only on launches without a deep link.
          if (dataUri == null) {
            stingProp()?.let { bundle.putString("stingProp", it) }
          }
          // Crash streak and safe-mode state from CrashGuard.
          bundle.putBundle("crash", Bundle().apply {
            putInt("consecutive", CrashGuard.consecutive)
            putBoolean("safeMode", CrashGuard.safeMode)
            putInt("threshold", CrashGuard.LOOP_THRESHOLD)
            CrashGuard.lastRecord()?.let { putString("last", it) }
          })
          // Self-test deep-link parameters, only where CrashGuard allows self-tests.
          dataUri?.getQueryParameter("crash")?.takeIf { CrashGuard.selftestAllowed() }?.let { bundle.putString("selftestCrash", it) }
          dataUri?.getQueryParameter("vault")?.takeIf { CrashGuard.selftestAllowed() }?.let { bundle.putString("selftestVault", it) }
          dataUri?.getQueryParameter("store")?.takeIf { CrashGuard.selftestAllowed() }?.let { bundle.putString("selftestStore", it) }
          dataUri?.getQueryParameter("keystore")?.takeIf { CrashGuard.selftestAllowed() }?.let { bundle.putString("selftestKeystore", it) }
          dataUri?.getQueryParameter("stream")?.takeIf { CrashGuard.selftestAllowed() }?.let { bundle.putString("selftestStream", it) }
          // Seed line extra: only without a deep link, on non-public, non-store builds.
          intent?.getStringExtra("seedLine")?.takeIf {
            dataUri == null && !BuildConfig.PUBLIC_BUILD && !BuildConfig.PLAY_STORE && CrashGuard.selftestAllowed()
          }?.let { bundle.putString("seedLine", it) }
          return bundle
        }
      }

  companion object {
    /**
     * One threshold serves both the OK long select and the BACK menu.
     */
    const val LONG_OK_MS = 500L

    // Left/right repeats are reported to JS only while this is set.
    @Volatile
    var holdSides = false

    val OK_KEYS: Set<Int> = setOf(
      KeyEvent.KEYCODE_DPAD_CENTER,
      KeyEvent.KEYCODE_ENTER,
      KeyEvent.KEYCODE_NUMPAD_ENTER,
      KeyEvent.KEYCODE_BUTTON_SELECT,
    )
    val HOLD_KEYS: Map<Int, String> = mapOf(
      KeyEvent.KEYCODE_DPAD_UP to "up",
      KeyEvent.KEYCODE_DPAD_DOWN to "down",
    )
    val HOLD_SIDES: Map<Int, String> = mapOf(
      KeyEvent.KEYCODE_DPAD_LEFT to "left",
      KeyEvent.KEYCODE_DPAD_RIGHT to "right",
    )
  }
}
