package tv.melrobex.app

import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Starts Android screens for JS; for now only [TrailerActivity]. */
class IntentModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    override fun getName() = NAME

    /**
     * Starts TrailerActivity for a video id. The id is passed through unchecked: TrailerActivity
     * finishes itself on an id it refuses. From the current activity when there is one, else from
     * the application context in a new task.
     */
    @ReactMethod
    fun trailer(id: String?) {
        try {
            val activity = context.currentActivity
            val intent = Intent(activity ?: context, TrailerActivity::class.java)
                .putExtra(TrailerActivity.EXTRA_ID, id)
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                context.applicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (e: Exception) {
            // Nothing is returned to JS; a trailer that cannot start must not take the app down.
            Log.w(TAG, "trailer: ${e.javaClass.simpleName}")
        }
    }

    companion object {
        const val NAME = "MelrobexIntent"
        private const val TAG = "MELROBEX_INTENT"
    }
}
