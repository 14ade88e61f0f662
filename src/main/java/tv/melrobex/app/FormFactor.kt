package tv.melrobex.app

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Immersive fullscreen for the MOBILE build: hides the system bars, which
 * reappear transiently on a swipe. Other builds are left untouched.
 */
object FormFactor {
    fun immerse(activity: Activity) {
        // Non-MOBILE builds return before touching the window.
        if (!BuildConfig.MOBILE) return
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // With this behavior, bars that a swipe reveals show only transiently and then hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
}
