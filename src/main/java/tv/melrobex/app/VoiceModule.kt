package tv.melrobex.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.inputmethod.InputMethodManager
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Voice search bridged to JS. available() reports which path can be used ("inline", "intent",
 * "ime" or false); listen() runs either the inline SpeechRecognizer or the recognizer activity
 * and resolves with the recognized text, or null. Partial inline results are emitted as
 * PARTIAL_EVENT.
 */
class VoiceModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    companion object {
        const val NAME = "MelrobexVoice"
        const val PARTIAL_EVENT = "melrobexVoicePartial"
        /**
         * Results are matched only by this code, so it must stay distinct from other request codes
         * used on the same activity.
         */
        const val REQUEST = 409

        // Flag set from JS through arm(). Never persisted — a fresh process starts unarmed.
        @Volatile
        var armed = false
    }

    private var pending: Promise? = null
    private var recognizer: SpeechRecognizer? = null
    private val main = Handler(Looper.getMainLooper())

    // Results come back on the activity, not via the module — forward onto our own promise.
    private val listener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            // Results for other request codes belong to other listeners on the same activity and
            // are ignored here.
            if (requestCode != REQUEST) return
            // Cancellation or missing data resolves null, and only the first result is used
            // because EXTRA_MAX_RESULTS is 1.
            val text = if (resultCode == Activity.RESULT_OK && data != null)
                data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            else null
            finish(text)
        }
    }

    /**
     * Registered at construction so a recognizer activity's result reaches finish() through
     * onActivityResult.
     */
    init { context.addActivityEventListener(listener) }

    override fun getName(): String = NAME

    @ReactMethod
    fun available(promise: Promise) {
        try {
            // Debug props take precedence over what the device actually offers.
            if (prop("debug.melrobex.voicestub") != null) { promise.resolve("intent"); return }
            if (prop("debug.melrobex.voicemode") == "ime") { promise.resolve("ime"); return }
            // Real recognizer = "inline".
            if (SpeechRecognizer.isRecognitionAvailable(context)) { promise.resolve("inline"); return }
            if (target() != null) { promise.resolve("intent"); return }
            // No recognizer at all: Fire TV falls back to the IME, anything else has no voice.
            promise.resolve(if (context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")) "ime" else false)
        } catch (e: Exception) {
            // Any failure is reported as no voice support, never as a rejected promise.
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun keyboard(promise: Promise) {
        try {
            // Debug prop simulates a device with no enabled input methods.
            if (prop("debug.melrobex.noime") == "1") { promise.resolve(false); return }
            // True when at least one input method is enabled.
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            // A missing InputMethodManager or an empty list both give false.
            promise.resolve(!(imm?.enabledInputMethodList.isNullOrEmpty()))
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun listen(inline: Boolean, promise: Promise) {
        synchronized(this) {
            finish(null) // one session at a time; a second press supersedes the first
            // This must follow finish(null), or the new promise would be resolved with null at once.
            pending = promise
        }
        // The debug stub short-circuits both paths and never constructs a recognizer.
        val stub = prop("debug.melrobex.voicestub")
        if (stub != null) { stubListen(stub); return }
        // Only the inline path is posted to the main thread, because SpeechRecognizer is created
        // and driven there. The intent path runs on the calling thread.
        if (inline) main.post { startInline() } else startIntent()
    }

    @ReactMethod
    fun stop() {
        // SpeechRecognizer must be driven from the main (Looper) thread.
        main.post { recognizer?.stopListening() } // → onResults, or onError if nothing heard
    }

    /** Sets the armed flag from JS. */
    @ReactMethod
    fun arm(on: Boolean) {
        armed = on
    }

    // Inline dictation through the app's own SpeechRecognizer, with partial results.
    private fun startInline() {
        try {
            // One recognizer is reused across sessions, and its listener is replaced each time.
            // invalidate() destroys it.
            val rec = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also { recognizer = it }
            // A session still listening is cancelled, or the new start would fail as busy.
            rec.cancel()
            rec.setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle?) { finish(best(results)) }
                override fun onPartialResults(partialResults: Bundle?) {
                    // Forwarded for any caller that renders a caption.
                    best(partialResults)?.let { emit(PARTIAL_EVENT, it) }
                }
                // Every error code, including stop() with nothing heard, resolves null.
                override fun onError(error: Int) { finish(null) }
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            rec.startListening(intent().putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName))
        } catch (e: Exception) {
            finish(null)
        }
    }

    // Intent fallback: launches the chosen recognizer activity and waits for its result.
    private fun startIntent() {
        val activity = context.currentActivity
        // With no foreground activity there is nothing to launch from, so the session ends with
        // null.
        if (activity == null) { finish(null); return }
        val component = target()
        if (component == null) { finish(null); return }
        try {
            activity.startActivityForResult(intent().setComponent(component), REQUEST)
        } catch (e: ActivityNotFoundException) {
            finish(null)
        } catch (e: Exception) {
            finish(null)
        }
    }

    // ── ranked intent target (fallback only) ──

    // Prefers the default handler if it is among the hits, then a system app, then the first hit.
    private fun target(): ComponentName? {
        val pm = context.packageManager
        val hits = pm.queryIntentActivities(intent(), 0)
            .filter { it.activityInfo.packageName != context.packageName } // never loop the mic back into us
        if (hits.isEmpty()) return null
        // When no default is set, this can resolve to a chooser activity, which matches no hit, so
        // ranking falls through.
        val defaultHandler = pm.resolveActivity(intent(), PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        // The match needs both package and class name. Infix `and` binds tighter than `!=`, so the
        // test is (flags and FLAG_SYSTEM) != 0.
        val chosen = hits.firstOrNull {
            defaultHandler != null && it.activityInfo.packageName == defaultHandler.packageName &&
                it.activityInfo.name == defaultHandler.name
        } ?: hits.firstOrNull { it.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 }
            ?: hits.first()
        return ComponentName(chosen.activityInfo.packageName, chosen.activityInfo.name)
    }

    // ── debug stub (getprop debug.melrobex.voicestub) — simulates a listen round trip
    // without a recognizer. Partial = first half, final = full words.
    private fun stubListen(words: String) {
        // A missing or non-numeric value falls back to 300 ms. That gives the partial at 300 ms
        // and the final at 600 ms.
        val delay = prop("debug.melrobex.voicestub.ms")?.toLongOrNull() ?: 300L
        // This rounds up. For example, "hello world" (11 chars) takes 6, giving "hello ". A single
        // char yields itself.
        val head = words.take((words.length + 1) / 2)
        main.postDelayed({ emit(PARTIAL_EVENT, head) }, delay)
        main.postDelayed({ finish(words) }, delay * 2)
    }

    // ── plumbing ──

    @Synchronized
    private fun finish(best: String?) {
        // Each promise is resolved at most once. Late callbacks after a session ends, or after it
        // is superseded, are dropped.
        val promise = pending ?: return
        pending = null
        promise.resolve(best)
    }

    private fun emit(event: String, text: String) {
        try {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, text)
        } catch (_: Exception) { /* no active JS context — nothing to show */ }
    }

    /**
     * A blank top result counts as no result, so onResults can resolve null.
     */
    private fun best(results: Bundle?): String? =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf { it.isNotBlank() }

    override fun invalidate() {
        // Destroyed on the main thread, the same thread it was created and used on.
        main.post { recognizer?.destroy(); recognizer = null }
        super.invalidate()
    }

    private fun intent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        .putExtra(RecognizerIntent.EXTRA_PROMPT, "Search this playlist")

    // Reads a system property, only when CrashGuard allows self-test hooks; null when unset or empty.
    private fun prop(name: String): String? {
        // When self-test hooks are not allowed, every debug prop reads as null and real device
        // behaviour applies.
        if (!CrashGuard.selftestAllowed()) return null
        return try {
            // trim() drops getprop's trailing newline. An unset property prints an empty line and
            // so becomes null.
            ProcessBuilder("getprop", name).redirectErrorStream(true).start()
                .inputStream.bufferedReader().use { it.readText() }.trim().takeIf { it.isNotEmpty() }
        } catch (_: Exception) { null }
    }
}
