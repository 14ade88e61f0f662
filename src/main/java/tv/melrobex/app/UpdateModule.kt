/*
 * Exposes Updater to JS through two methods: a synchronous call that says whether a check is
 * possible, and an asynchronous check that resolves with a result string.
 */
package tv.melrobex.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class UpdateModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName() = NAME

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun available(): Boolean = Updater.canCheck(context)

    @ReactMethod
    fun check(promise: Promise) {
        // The check runs against the current activity; without one it fails.
        val activity = context.currentActivity
        if (activity == null) {
            promise.resolve("failed")
            return
        }
        // The promise resolves with whatever Updater.checkNow passes back, or with "failed" when
        // there is no current activity; it is never rejected here.
        Updater.checkNow(activity) { promise.resolve(it) }
    }

    companion object {
        const val NAME = "MelrobexUpdate"
    }
}
