/*
 * Watches four signals about the output path: screen interactivity, the default display's power
 * state, the HDMI audio plug broadcast and whether an HDMI audio output is attached. start()
 * registers a broadcast receiver, a display listener and an audio device callback on the main
 * looper, then seeds each signal with one read. Every report goes through flip(), which drops
 * repeats, caches the value in last, logs and files a JSON line and emits a JS event. current()
 * answers from that cache, and invalidate() removes the registrations.
 */
package tv.melrobex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.Display
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.util.Collections

/**
 * Tracks the audio sink through four signals: screen interactivity, the
 * default display's state, the HDMI audio plug broadcast and attached HDMI
 * audio outputs. Each change is logged, appended to a file and emitted to JS.
 *
 *   screen  PowerManager.isInteractive, updated by SCREEN_ON / SCREEN_OFF.
 *   display Display 0 state, updated by a DisplayListener.
 *   plug    HDMI_AUDIO_PLUG broadcast state.
 *   hdmi    any HDMI audio output present, updated by AudioDeviceCallback.
 */
class SinkModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = NAME

    /**
     * A cached null falls through to a fresh read, and read has no plug branch, so plug stays null
     * until a broadcast or testPlug supplies a boolean. Any exception resolves an empty map, so
     * the promise is never rejected.
     */
    @ReactMethod
    fun current(promise: Promise) {
        try {
            val out = Arguments.createMap()
            for (sig in SIGNALS) {
                val v = last[sig] ?: read(sig)
                if (v == null) out.putNull(sig) else out.putBoolean(sig, v)
            }
            promise.resolve(out)
        } catch (e: Exception) {
            promise.resolve(Arguments.createMap())
        }
    }

    /**
     * Runs on the main thread so all flips share one thread; the receiver check skips a second
     * start while the first registration stands.
     */
    @ReactMethod
    fun start() {
        main.post {
            if (receiver != null) return@post
            val r = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    when (intent.action) {
                        Intent.ACTION_SCREEN_OFF -> flip("screen", false)
                        Intent.ACTION_SCREEN_ON -> flip("screen", true)
                        AudioManager.ACTION_HDMI_AUDIO_PLUG ->
                            flip("plug", when (intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1)) {
                                0 -> false
                                1 -> true
                                else -> null
                            })
                    }
                }
            }
            try {
                val filter = IntentFilter()
                filter.addAction(Intent.ACTION_SCREEN_OFF)
                filter.addAction(Intent.ACTION_SCREEN_ON)
                filter.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG)
                ContextCompat.registerReceiver(context, r, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                receiver = r
            } catch (e: Exception) { Log.w(TAG, "receiver: ${e.javaClass.simpleName}") }
            // Each signal is seeded right after its registration, so its first flip carries
            // first=true and later callbacks report only changes from that value.
            flip("screen", read("screen"))

            try {
                val dl = object : DisplayManager.DisplayListener {
                    override fun onDisplayChanged(id: Int) {
                        // Only the default display is tracked.
                        if (id == Display.DEFAULT_DISPLAY) flip("display", read("display"))
                    }
                    override fun onDisplayAdded(id: Int) {}
                    override fun onDisplayRemoved(id: Int) {}
                }
                displays?.registerDisplayListener(dl, main)
                displayListener = dl
            } catch (e: Exception) {}
            flip("display", read("display"))

            try {
                val cb = object : AudioDeviceCallback() {
                    override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
                        flip("hdmi", read("hdmi"))
                    }
                    override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
                        flip("hdmi", read("hdmi"))
                    }
                }
                audio?.registerAudioDeviceCallback(cb, main)
                deviceCallback = cb
            } catch (e: Exception) {}
            flip("hdmi", read("hdmi"))
        }
    }

    /** Null when the signal can't be read here. */
    private fun read(sig: String): Boolean? {
        // A signal without a branch, a missing service or any exception ends at the final null.
        try {
            when (sig) {
                "screen" -> return (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                    ?.isInteractive
                "display" -> {
                    val s = displays?.getDisplay(Display.DEFAULT_DISPLAY)?.state ?: return null
                    // ON gives true; OFF and both doze states give false; other states, such as
                    // STATE_UNKNOWN, give null.
                    return when (s) {
                        Display.STATE_ON -> true
                        Display.STATE_OFF, Display.STATE_DOZE, Display.STATE_DOZE_SUSPEND -> false
                        else -> null
                    }
                }
                "hdmi" -> return audio?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    ?.any { it.type in HDMI_TYPES }
            }
        } catch (e: Exception) {}
        return null
    }

    private fun flip(sig: String, present: Boolean?) {
        // Only changes are reported; a switch to null counts as a change.
        if (last.containsKey(sig) && last[sig] == present) return
        // containsKey tells a signal never reported from one cached as null, so a first report
        // goes out even with a null value: flip("plug", null) on a fresh module writes first=true,
        // and an identical second call returns at the check above.
        val first = !last.containsKey(sig)
        last[sig] = present
        // The value prints as true, false or null, so the line is valid JSON; up is milliseconds
        // since boot and t is wall-clock milliseconds.
        val line = """{"sig":"$sig","present":$present,"first":$first,"up":${SystemClock.elapsedRealtime()},"t":${System.currentTimeMillis()}}"""
        Log.i(TAG, line)
        record(line)
        // Emitting comes after the log and file write, so a failure to reach JS still leaves the
        // record.
        try {
            val m = Arguments.createMap()
            m.putString("sig", sig)
            if (present == null) m.putNull("present") else m.putBoolean("present", present)
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT, m)
        } catch (e: Exception) {}
    }

    // Appends to a log file in the external files dir, started over once it
    // grows past LOG_CAP.
    private fun record(line: String) {
        try {
            val dir = context.getExternalFilesDir(null) ?: return
            val f = File(dir, LOG_FILE)
            // The size check comes before the append, so the file reaches at most LOG_CAP (65,536
            // bytes) plus one line before the next append starts it over.
            if (f.length() > LOG_CAP) f.delete()
            f.appendText(line + "\n")
        } catch (e: Exception) {}
    }

    /**
     * Each field is nulled so a later start() registers afresh; live is cleared only while it
     * still points at this instance, which leaves a newer module reachable by testPlug.
     */
    override fun invalidate() {
        receiver?.let { try { context.unregisterReceiver(it) } catch (e: Exception) {} }
        receiver = null
        displayListener?.let { try { displays?.unregisterDisplayListener(it) } catch (e: Exception) {} }
        displayListener = null
        deviceCallback?.let { try { audio?.unregisterAudioDeviceCallback(it) } catch (e: Exception) {} }
        deviceCallback = null
        if (live === this) live = null
        super.invalidate()
    }

    private val main = Handler(Looper.getMainLooper())
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val displays = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
    private var receiver: BroadcastReceiver? = null
    private var displayListener: DisplayManager.DisplayListener? = null
    private var deviceCallback: AudioDeviceCallback? = null
    /**
     * Synchronized because current() runs on a bridge thread while flips write on the main thread.
     */
    private val last = Collections.synchronizedMap(HashMap<String, Boolean?>())

    init {
        live = this
    }

    companion object {
        const val NAME = "MelrobexSink"
        const val TAG = "MELROBEX_SINK"
        const val EVENT = "melrobexSink"
        const val LOG_FILE = "sink-flips.log"
        const val LOG_CAP = 64L * 1024L
        val SIGNALS = arrayOf("screen", "display", "plug", "hdmi")
        // HDMI, HDMI ARC and HDMI eARC outputs; SPDIF and line outputs don't count.
        val HDMI_TYPES = setOf(
            AudioDeviceInfo.TYPE_HDMI,
            AudioDeviceInfo.TYPE_HDMI_ARC,
            AudioDeviceInfo.TYPE_HDMI_EARC,
        )

        /**
         * Volatile because testPlug may run on any thread while construction and invalidate write
         * it.
         */
        @Volatile private var live: SinkModule? = null

        /** Test hook: simulates the plug state the HDMI_AUDIO_PLUG broadcast carries. */
        fun testPlug(present: Boolean) {
            // Posting keeps the simulated flip on the main thread with the real ones; without a
            // live module the call does nothing.
            val m = live ?: return
            m.main.post { m.flip("plug", present) }
        }
    }
}
