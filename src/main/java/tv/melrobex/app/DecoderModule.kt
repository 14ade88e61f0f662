package tv.melrobex.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import com.brentvatne.exoplayer.AudioDelayProcessor
import com.brentvatne.exoplayer.ReactExoplayerView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import java.lang.reflect.Method
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.min
import tv.melrobex.app.dav1d.Dav1dDecoder

/**
 * Reads what the player is actually decoding, from its own counters.
 */
class DecoderModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

  override fun getName(): String = NAME

  // The player this module paused, and so may resume.
  private var held: ExoPlayer? = null

  private val decodeAsk = object : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
      val activity = reactApplicationContext.currentActivity
      // With no activity the log line still has the shape used when no player is found.
      if (activity == null) { Log.i("MELROBEX_DECODE", "{\"rendered\":null}"); return }
      dump(activity)
    }
  }

  init {
    LiveReconnect.attach(context)
    LiveRing.attach(context)
    // Only senders holding DUMP, such as `adb shell`, may ask for a dump.
    ContextCompat.registerReceiver(
      context, decodeAsk, IntentFilter(DECODE_ACTION), "android.permission.DUMP", null,
      ContextCompat.RECEIVER_EXPORTED,
    )
  }

  override fun invalidate() {
    // Unregistering can throw if the receiver is already gone; that is ignored.
    try { reactApplicationContext.unregisterReceiver(decodeAsk) } catch (_: Exception) {}
    super.invalidate()
  }

  /**
   * Reports the current video and audio formats of the playing player.
   */
  @ReactMethod
  fun read(fresh: Boolean, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val p = findPlayer()
        if (p == null) { promise.resolve(null); return@runOnUiThread }

        // The listener is attached once per player. The weak map lets the entry go with the
        // player.
        val meter = meters.getOrPut(p) {
          Spacing().also { p.setVideoFrameMetadataListener(it) }
        }
        if (fresh) meter.reset()

        val map = Arguments.createMap()
        // Frame rate arrives one of two ways. If the container declares it we
        // take that. If it does not, we MEASURE it from presentation times.
        p.videoFormat?.also { f ->
          if (f.width > 0) map.putInt("width", f.width)
          if (f.height > 0) map.putInt("height", f.height)
          val fps = when {
            // Format.NO_VALUE is negative, so only a declared positive rate skips measurement.
            f.frameRate > 0f -> f.frameRate.toDouble()
            else -> meter.fps()
          }
          if (fps != null) map.putDouble("fps", fps)
          // Only what the container actually declares is reported. Anything
          // absent is left absent.
          f.sampleMimeType?.let { map.putString("videoMime", it) }
          f.colorInfo?.let { ci ->
            if (ci.colorTransfer != Format.NO_VALUE) {
              // Carry the raw transfer so the UI can name it.
              map.putInt("colorTransfer", ci.colorTransfer)
            }
          }
        }

        // Audio: the format the player is actually playing.
        val audio = p.audioFormat
        if (audio != null) {
          audio.sampleMimeType?.let { map.putString("audioMime", it) }
          if (audio.channelCount > 0) map.putInt("channels", audio.channelCount)
          map.putBoolean("audioPlayable", true)

          audioRenderer(p)?.let {
            // Any renderer name starting with Ffmpeg reports as ffmpeg; every other name reports
            // as platform.
            map.putString("audioDecoder", if (it.startsWith("Ffmpeg")) "ffmpeg" else "platform")
          }
        } else {
          // Nothing is playing the audio, but the first audio track is still
          // disclosed, marked as not playable.
          p.currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_AUDIO && it.length > 0 }?.let { g ->
            g.getTrackFormat(0).sampleMimeType?.let { map.putString("audioMime", it) }
            // Only the group's first track is described.
            g.getTrackFormat(0).channelCount.let { if (it > 0) map.putInt("channels", it) }
            map.putBoolean("audioPlayable", false)
          }
        }
        promise.resolve(map)
      } catch (_: Exception) {
        promise.resolve(null)
      }
    }
  }

  // ── A/V sync ─────────────────────────────────────────────────────────────

  /**
   * Delay audio so it lands with the picture.
   */
  @ReactMethod
  fun setAudioDelay(ms: Int) = AudioDelayProcessor.setTargetMs(ms)

  // ── Decoder ranking ──────────────────────────────────────────────────────
  //
  // A stream that needs to decode in software is remembered, and later
  // sessions rank software decoders first for it.

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun decoderFor(key: String): Boolean {
    val software = key.isNotEmpty() && remembered().contains(key)
    // rank runs before the && so ranking is set either way, platform-first for unknown keys. The
    // result is true only when ranking took effect and the key is remembered.
    return rank(software) && software
  }

  /**
   * Remembers [key] as software-first, keeping only the most recent keys.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun preferSoftware(key: String): Boolean {
    // When ranking cannot be applied, nothing is stored.
    if (key.isEmpty() || !rank(true)) return false
    // A repeated key moves to the newest end. Past 200 keys the oldest drop off.
    val next = (remembered().filter { it != key } + key).takeLast(MAX_REMEMBERED)
    prefs().edit().putString(PREF_KEY, next.joinToString(",")).apply()
    return true
  }

  // ── Codec availability ───────────────────────────────────────────────────

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun hasHardwareDecoder(mime: String): Boolean = try {
    MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
      !info.isEncoder &&
        info.supportedTypes.any { it.equals(mime, true) } &&
        // From Q the platform says so; before it, the platform's own software
        // codecs are recognised by name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          info.isHardwareAccelerated
        } else {
          // Names starting with c2.android. or OMX.google. count as software.
          !info.name.startsWith("c2.android.") && !info.name.startsWith("OMX.google.")
        }
    }
  } catch (_: Exception) {
    // A failed query reads as no hardware decoder.
    false
  }

  /**
   * The bundled decoder covers AV1 only.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun hasBundledDecoder(mime: String): Boolean {
    if (!mime.equals(MimeTypes.VIDEO_AV1, true)) return false
    // Setting the property debug.melrobex.nodav1d to 1 turns the bundled
    // decoder off, leaving the platform decoder alone.
    return try {
      // SystemProperties is reached by reflection; any failure, including the lookup, reads as no
      // bundled decoder.
      Class.forName("android.os.SystemProperties")
        .getMethod("get", String::class.java, String::class.java)
        .invoke(null, "debug.melrobex.nodav1d", "") != "1" && Dav1dDecoder.isAvailable()
    } catch (_: Exception) { false }
  }

  /**
   * What the renderers have actually handed over.
   */
  @ReactMethod
  fun frames(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val p = findPlayer()
        if (p == null) { promise.resolve(null); return@runOnUiThread }
        val map = Arguments.createMap()
        // ensureUpdated() brings the counters up to date before they are read.
        p.audioDecoderCounters?.let { it.ensureUpdated(); map.putInt("audio", it.renderedOutputBufferCount) } ?: map.putInt("audio", 0)
        p.videoDecoderCounters?.let { it.ensureUpdated(); map.putInt("video", it.renderedOutputBufferCount) } ?: map.putInt("video", 0)
        p.videoDecoderCounters?.let { it.ensureUpdated(); map.putInt("dropped", it.droppedBufferCount) } ?: map.putInt("dropped", 0)
        p.videoDecoderCounters?.let { it.ensureUpdated(); map.putInt("skipped", it.skippedOutputBufferCount) } ?: map.putInt("skipped", 0)
        // Stamped with the uptime clock.
        map.putDouble("at", SystemClock.uptimeMillis().toDouble())
        promise.resolve(map)
      } catch (_: Exception) {
        promise.resolve(null)
      }
    }
  }

  /**
   * Disable the audio track of a failed player and restart it for video alone.
   */
  @ReactMethod
  fun dropAudio(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val failed = failedIn(reactApplicationContext.currentActivity?.window?.decorView)
        val player = failed.second
        val selector = failed.first?.let { selectorField.get(it) } as? DefaultTrackSelector
        // Only a player in an error state is changed; otherwise this resolves false.
        if (player != null && selector != null && player.playerError != null) {
          selector.setParameters(
            selector.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true),
          )
          // A failed player has to be prepared again before it can play.
          player.prepare()
          player.playWhenReady = true
          val mime = player.videoFormat?.sampleMimeType ?: ""
          Log.i("MELROBEX_AUDIO_DROP", "{\"mime\":\"$mime\"}")
          promise.resolve(true)
          return@runOnUiThread
        }
        promise.resolve(false)
      } catch (_: Exception) {
        promise.resolve(false)
      }
    }
  }

  /**
   * The buffer's running depth, and a change of playback speed to [rate].
   */
  @ReactMethod
  fun cushion(rate: Double, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val p = findPlayer()
        if (p == null) { promise.resolve(null); return@runOnUiThread }
        // Speeds <= 0 leave playback unchanged. The 0.0005 tolerance absorbs the Float round trip,
        // so an unchanged rate is not set again.
        if (rate > 0.0 && abs(p.playbackParameters.speed - rate) > 0.0005) {
          p.setPlaybackParameters(PlaybackParameters(rate.toFloat()))
        }
        val map = Arguments.createMap()
        map.putDouble("aheadMs", p.totalBufferedDuration.toDouble())
        // Rounded to three decimals, for example 1.2500001 becomes 1.25.
        map.putDouble("speed", Math.round(p.playbackParameters.speed * 1000f) / 1000.0)
        promise.resolve(map)
      } catch (_: Exception) {
        promise.resolve(null)
      }
    }
  }

  /**
   * Pause the player while held, and resume it afterwards only if we paused it.
   */
  @ReactMethod
  fun hold(on: Boolean, resume: Boolean, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val p = findPlayer()
        if (on) {
          // Only what WE paused is ours to resume.
          if (p != null && p.playWhenReady) {
            p.playWhenReady = false
            // A player that was already paused is not recorded, so releasing the hold never starts
            // it.
            held = p
          }
        } else {
          val paused = held
          // The hold is cleared even when resume is false, so a later release cannot resume it.
          held = null
          // Gated on `resume` and on identity — same player we paused.
          if (resume && paused === p && p != null && !p.playWhenReady) {
            p.playWhenReady = true
          }
        }
        // Resolves whether a player was found, not whether its state changed.
        promise.resolve(p != null)
      } catch (e: Exception) {
        promise.resolve(false)
      }
    }
  }

  /**
   * Sets LiveRing's pause length, clamped to 0..240 minutes.
   */
  @ReactMethod
  fun ringConfig(pauseMinutes: Int) {
    LiveRing.pauseMinutes = pauseMinutes.coerceIn(0, 240)
    Log.i("MelrobexRing", "pause live ${LiveRing.pauseMinutes} min")
  }

  /**
   * Negative offsets clamp to 0, and fractional milliseconds are truncated.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun ringSeek(behindMs: Double): Boolean = LiveRing.seek(behindMs.toLong().coerceAtLeast(0))

  private fun findPlayer(): ExoPlayer? {
    val root = reactApplicationContext.currentActivity?.window?.decorView
    return playerIn(root)
  }

  /**
   * Measures frame rate from the spacing of presentation times.
   */
  private class Spacing : VideoFrameMetadataListener {
    private var last = C.TIME_UNSET
    private var n = 0
    private val gaps = LongArray(32)

    override fun onVideoFrameAboutToBeRendered(
      presentationTimeUs: Long, releaseTimeNanos: Long,
      format: Format, mediaFormat: MediaFormat?,
    ) {
      // Frames are reported while fps() and reset() are called from the UI thread, so all access
      // shares this lock.
      synchronized(this) {
        // Spacing only means anything within one stream. A new format starts
        // the measurement over.
        if (format != seen) { seen = format; n = 0; last = C.TIME_UNSET }
        val prev = last; last = presentationTimeUs
        if (prev == C.TIME_UNSET) return
        // Gaps from a pause or seek are left out.
        val dt = presentationTimeUs - prev
        // The window admits 8.3 ms to 500 ms, about 120 fps down to 2 fps; a seek or pause gap
        // falls outside. n keeps counting past 32, so n % 32 overwrites the oldest slot once the
        // ring is full.
        if (dt in 8_300L..500_000L) gaps[n++ % gaps.size] = dt
      }
    }

    private var seen: Format? = null

    /**
     * The last format seen is kept, so after a reset the same stream keeps measuring without a
     * second restart.
     */
    fun reset() = synchronized(this) { n = 0; last = C.TIME_UNSET }

    // Needs twelve gaps; the smallest retained gap gives the rate.
    fun fps(): Double? = synchronized(this) {
      if (n < 12) return null
      // A skipped frame doubles one gap, so the minimum is used rather than the mean: gaps of
      // 40_000 and 80_000 µs give 1_000_000 / 40_000 = 25.0 fps. Reading only the first min(n, 32)
      // slots keeps stale values from before a reset out of the result.
      gaps.take(min(n, gaps.size)).minOrNull()?.let { 1_000_000.0 / it }
    }
  }

  companion object {
    const val NAME = "MelrobexDecoder"

    // One spacing probe per player, same lifetime as the player.
    private val meters = WeakHashMap<ExoPlayer, Spacing>()

    private class Seen(val counters: Any, val n: IntArray)

    // Per-player high-water marks for the dump receiver. Counters are
    // cumulative for the player instance, so we diff against the last
    // observation, or count whole if the counters object was replaced.
    private val dumped = WeakHashMap<ExoPlayer, Seen>()

    const val DECODE_ACTION = "tv.melrobex.app.DECODE"

    fun dump(activity: Activity) {
      // Players without video counters are left out, so the dump may see none.
      val players = drawingIn(activity.window?.decorView).filter { it.videoDecoderCounters != null }
      if (players.isEmpty()) { Log.i("MELROBEX_DECODE", "{\"rendered\":null}"); return }
      // Sum WHAT MOVED, not what is cumulative. See the note on [dumped].
      var rendered = 0; var dropped = 0; var total = 0
      for (p in players) {
        val dc = p.videoDecoderCounters ?: continue
        dc.ensureUpdated()
        val now = intArrayOf(dc.renderedOutputBufferCount, dc.droppedBufferCount)
        val prev = dumped[p]
        // The previous sample is taken first, so overwriting it here does not affect the delta
        // below.
        dumped[p] = Seen(dc, now)
        // Same counters object and no regression means genuine delta. Anything
        // else is a fresh player — count it whole rather than subtract across
        // instances.
        val moved = if (prev != null && prev.counters === dc && now[0] >= prev.n[0])
                  intArrayOf(now[0] - prev.n[0], now[1] - prev.n[1]) else now
        // total sums the cumulative counts, not the deltas.
        rendered += moved[0]; dropped += moved[1]; total += now[0]
      }
      // Every field on the wire, always.
      val mime = players[0].videoFormat?.sampleMimeType ?: ""
      Log.i("MELROBEX_DECODE",
        "{\"rendered\":$rendered,\"dropped\":$dropped,\"total\":$total,\"mime\":\"$mime\"}")
    }

    private fun drawingIn(root: View?): List<ExoPlayer> {
      root ?: return emptyList()
      val views = mutableListOf<ReactExoplayerView>()
      collect(root, views)
      val ps = views.mapNotNull { playerField.get(it) as? ExoPlayer }
        .filter { it.videoFormat != null }.distinct()
      // During a handoff the tree can carry two players; the ones set to play
      // are preferred.
      val on = ps.filter { it.playWhenReady }
      // Players that are not set to play are used only when none are.
      return on.ifEmpty { ps }
    }

    private const val PREFS = "melrobex_decoder"
    private const val PREF_KEY = "software_first"
    private const val MAX_REMEMBERED = 200

    // Looked up by reflection; without it, decoder ranking is unavailable.
    private val setSoftwareFirst: Method? = try {
      Class.forName("com.brentvatne.exoplayer.DecoderRank").getMethod("setSoftwareFirst", Boolean::class.javaPrimitiveType)
    } catch (_: Exception) { null }

    fun rank(swFirst: Boolean): Boolean =
      setSoftwareFirst?.let { try { it.invoke(null, swFirst); true } catch (_: Exception) { false } } ?: false

    /**
     * Both private fields are looked up by name when the companion is first used.
     */
    private val playerField = ReactExoplayerView::class.java.getDeclaredField("player").apply { isAccessible = true }
    private val selectorField = ReactExoplayerView::class.java.getDeclaredField("trackSelector").apply { isAccessible = true }

    /**
     * Unlike drawingIn, this takes the first player with a video format, whether or not it is set
     * to play.
     */
    fun playerIn(root: View?): ExoPlayer? =
      root?.let { collect(it, mutableListOf()) }
        ?.firstNotNullOfOrNull { (playerField.get(it) as? ExoPlayer)?.takeIf { p -> p.videoFormat != null } }

    fun failedIn(root: View?): Pair<ReactExoplayerView?, ExoPlayer?> {
      root ?: return null to null
      return collect(root, mutableListOf()).firstNotNullOfOrNull { v ->
        val p = playerField.get(v) as? ExoPlayer
        if (p != null && p.playerError != null) v to p else null
      } ?: (null to null)
    }

    private fun collect(v: View, into: MutableList<ReactExoplayerView>): MutableList<ReactExoplayerView> {
      if (v is ReactExoplayerView) into += v
      if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), into)
      return into
    }
  }

  private fun prefs() = reactApplicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * An empty preference splits to one empty string, which the filter drops.
   */
  private fun remembered() = prefs().getString(PREF_KEY, "")!!.split(',').filter { it.isNotEmpty() }

  private fun audioRenderer(p: ExoPlayer): String? {
    for (i in 0 until p.rendererCount) {
      if (p.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
        val r = p.getRenderer(i)
        // Disabled audio renderers are skipped, so the active one is named.
        if (r.state != Renderer.STATE_DISABLED) return r.name
      }
    }
    return null
  }
}
