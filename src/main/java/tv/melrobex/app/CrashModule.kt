package tv.melrobex.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * React Native module that forwards crash reports, the current screen and
 * safe-mode actions to [CrashGuard].
 */
class CrashModule(
  context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  override fun getName() = NAME

  /**
   * Blocking synchronous, so JS receives the Boolean directly and the record is written before the
   * call returns.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun recordJs(json: String): Boolean = CrashGuard.recordJs(json)

  @ReactMethod
  fun setScreen(id: String) = CrashGuard.setScreen(id)

  @ReactMethod
  fun healthy() = CrashGuard.markHealthy()

  @ReactMethod
  fun leave(action: String) = CrashGuard.leave(action)

  companion object {
    // JS looks the module up under this name.
    const val NAME = "RecCrash"
  }
}
