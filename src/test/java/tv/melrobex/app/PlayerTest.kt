/*
 * Tests the ExoPlayer that ReactExoplayerView builds inside MainActivity, reading private fields
 * by reflection. play() creates the view through the manager's protected createViewInstance and
 * mutes its event emitter. It then sets a source and waits until the view has a player, which the
 * tests probe through its renderers, sink, selector or analytics. Channel serves scripted MPEG-TS
 * bodies for the live and timeshift cases. Several settings live in statics (audio delay target,
 * decoder rank, Dav1dDecoder.loaded, the codec info cache), so tearDown resets them after every
 * test.
 */
package tv.melrobex.app

import android.media.MediaFormat
import android.net.Uri
import android.view.ViewGroup
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.DiscardingTrackOutput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import com.brentvatne.common.react.VideoEventEmitter
import com.brentvatne.exoplayer.AudioDelayProcessor
import com.brentvatne.exoplayer.DecoderRank
import com.brentvatne.exoplayer.OneOpenTs
import com.brentvatne.exoplayer.ReactExoplayerView
import com.brentvatne.exoplayer.ReactExoplayerViewManager
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.uimanager.ThemedReactContext
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList
import tv.melrobex.app.dav1d.Dav1dDecoder
import tv.melrobex.app.dav1d.Dav1dVideoRenderer

/** The player react-native-video builds for a <Video> the app renders, with the project's parts joined. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryFile::class])
class PlayerTest {
  /**
   * Looked up anew on each access.
   */
  private val decoder get() = js().module<DecoderModule>("MelrobexDecoder")
  /**
   * Every player handed out by play(), so tearDown can release them.
   */
  private val players = mutableListOf<ExoPlayer>()

  /**
   * Reads a field declared on owner itself, since getDeclaredField does not search superclasses;
   * pass null for a static field. The cast is unchecked, so a wrong T fails only where the value
   * is used.
   */
  private fun <T> field(owner: Class<*>, name: String, of: Any?): T =
    @Suppress("UNCHECKED_CAST") (owner.getDeclaredField(name).apply { isAccessible = true }.get(of) as T)

  @After fun tearDown() {
    players.forEach { it.release() }
    // The 250 ms delay set by the audio test would otherwise carry into later tests.
    AudioDelayProcessor.setTargetMs(0)
    DecoderRank.setSoftwareFirst(false)
    // Undoes the test that marks the native library as loaded, restoring the unset null.
    Dav1dDecoder::class.java.getDeclaredField("loaded").apply { isAccessible = true }.set(null, null)
    // Codecs added to ShadowMediaCodecList may still sit in MediaCodecUtil's cache.
    MediaCodecUtil.clearDecoderInfoCache()
  }

  /** Renders RCTVideo with source {uri} in the app's activity, as React Native would; its player. */
  private fun play(uri: String): ExoPlayer {
    // Opened from a deep link, so the launch still (Fresco's native memory) is skipped.
    val link = android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("melrobex://live"))
    val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
    // The handler rethrows exceptions from the React queue threads rather than letting them pass
    // unseen.
    js().initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it })
    val manager = js().viewManager("RCTVideo") as ReactExoplayerViewManager
    // createViewInstance is protected, hence the reflective call.
    val view = ReactExoplayerViewManager::class.java.getDeclaredMethod("createViewInstance", ThemedReactContext::class.java)
      .apply { isAccessible = true }.invoke(manager, ThemedReactContext(js(), activity, null, -1)) as ReactExoplayerView
    // The view's JS events (no Fabric dispatcher here) go nowhere.
    val emitter = field<VideoEventEmitter>(ReactExoplayerView::class.java, "eventEmitter", view)
    // Each field of a Kotlin function type is replaced by a proxy. Its invoke returns Unit, and
    // any other method on it returns null.
    for (f in VideoEventEmitter::class.java.declaredFields.filter { it.type.name.startsWith("kotlin.jvm.functions") }) {
      f.isAccessible = true
      f.set(emitter, Proxy.newProxyInstance(f.type.classLoader, arrayOf(f.type)) { _, m, _ -> if (m.name == "invoke") Unit else null })
    }
    // Attached to the activity's content so the view is in a window like a rendered one.
    activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view)
    manager.setSrc(view, JavaOnlyMap.of("uri", uri))
    // The player appears only after looper work, so this idles for up to 5 s of real time until
    // the field is set.
    assertTrue(idleUntil(5_000) { field<ExoPlayer?>(ReactExoplayerView::class.java, "player", view) != null })
    return field<ExoPlayer>(ReactExoplayerView::class.java, "player", view).also { players += it }
  }

  /**
   * Request 0 gets frames 0..199, request 1 gets frames 190..389, and later requests get null,
   * which Channel turns into a 404.
   */
  @Test fun liveDropIsSplicedAndA404Surfaced() {
    Channel { n -> listOf(TsStream.frames(0, 200), TsStream.frames(190, 200)).getOrNull(n) }.use { ch ->
      decoder.ringConfig(30)
      val player = play(ch.url("/live/u/p/7.ts"))
      // Two reconnect events, one for the end of the first body and one for the refusal, plus the
      // player's error.
      assertTrue(idleUntil(10_000) { js().sent(LiveReconnect.EVENT).size == 2 && player.playerError != null })
      val (drop, refused) = js().sent(LiveReconnect.EVENT).map { it as ReadableMap }
      assertTrue(drop.getBoolean("hidden"))
      assertEquals("end", drop.getString("cause"))
      val splice = js().sent(LiveReconnect.SPLICE_EVENT).single() as ReadableMap
      // The overlap spans frames 190..199: (199 − 190) × 40 ms per frame = 360 ms.
      assertEquals(360.0, splice.getDouble("rewindMs"), 0.0)  // frames 190..199 came again
      assertFalse(splice.getBoolean("gaveUp"))
      assertFalse(refused.getBoolean("hidden"))
      assertEquals("refused 404", refused.getString("cause"))
      // Two bodies and the 404 make three requests.
      assertEquals(3, ch.requests.get())  // the 404 was not retried
      // The failed player is found through ReactExoplayerView's fields and restarted without audio.
      assertEquals(true, Answer().also { decoder.dropAudio(it) }.await())
    }
  }

  /**
   * An H.264 1920×1080 decoder whose hardware flag sets hardware-accelerated and vendor together,
   * and software-only to the opposite.
   */
  private fun avc(name: String, hardware: Boolean) = MediaCodecInfoBuilder.newBuilder().setName(name)
    .setIsSoftwareOnly(!hardware).setIsHardwareAccelerated(hardware).setIsVendor(hardware)
    .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080))
      .setColorFormats(intArrayOf(0x7F420888)).setProfileLevels(arrayOf()).build()).build()

  @Test fun decodersAreRankedSoftwareFirstLoggedAndDav1dJoined() {
    // The vendor decoder is registered first, so a software-first order must come from the
    // ranking.
    ShadowMediaCodecList.addCodec(avc("c2.vendor.avc.decoder", hardware = true))
    ShadowMediaCodecList.addCodec(avc("c2.android.avc.decoder", hardware = false))
    assertTrue(decoder.preferSoftware("channel-7"))
    Dav1dDecoder::class.java.getDeclaredField("loaded").apply { isAccessible = true }.set(null, true)  // as if libdav1dJNI.so loaded
    // Nothing is expected to play from this source; only the renderers built for it are examined.
    val player = play("http://127.0.0.1:9/idle.ts")
    val renderers = (0 until player.rendererCount).map { player.getRenderer(it) }
    assertTrue(renderers.any { it is Dav1dVideoRenderer })
    // Keeps the selector's query below from being served out of entries cached while the player
    // was built.
    MediaCodecUtil.clearDecoderInfoCache()
    // Assumes renderer 0 is a MediaCodecRenderer; the field read fails otherwise.
    val selector = field<MediaCodecSelector>(MediaCodecRenderer::class.java, "mediaCodecSelector", renderers[0])
    assertEquals(listOf("c2.android.avc.decoder", "c2.vendor.avc.decoder"),
      selector.getDecoderInfos(MimeTypes.VIDEO_H264, false, false).map { it.name })
    // Reports the software decoder as initialized with an init duration of 7 ms, which must come
    // out in the logged JSON.
    player.analyticsCollector.onVideoDecoderInitialized("c2.android.avc.decoder", 0, 7)
    assertEquals("{\"rank\":\"software\",\"decoder\":\"c2.android.avc.decoder\",\"ms\":7}",
      ShadowLog.getLogsForTag("MELROBEX_DECODER").single().msg)
  }

  @Test fun audioDelayOf250MsIsAppliedInTheBuiltSink() {
    decoder.setAudioDelay(250)
    val player = play("http://127.0.0.1:9/idle.ts")
    val audio = (0 until player.rendererCount).map { player.getRenderer(it) }.first { it is MediaCodecAudioRenderer }
    val sink = field<AudioSink>(MediaCodecAudioRenderer::class.java, "audioSink", audio)
    val played = ByteArrayOutputStream()
    // Collects every byte any shadow AudioTrack writes. Writes arrive off the test thread, hence
    // the lock.
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played.write(data) } }
    // 16-bit stereo at 48 kHz: 4 bytes per frame.
    sink.configure(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setPcmEncoding(C.ENCODING_PCM_16BIT)
      .setSampleRate(48_000).setChannelCount(2).build(), 0, null)
    sink.play()
    // 4,800 frames × 4 bytes = 19,200 bytes.
    val pcm = ByteBuffer.allocateDirect(4_800 * 4).order(ByteOrder.nativeOrder())  // 100 ms of stereo PCM
    while (pcm.hasRemaining()) pcm.put(1.toByte())
    pcm.flip()
    // handleBuffer returns false until the sink has taken the whole buffer, so it is retried while
    // the looper idles.
    assertTrue(idleUntil(5_000) { sink.handleBuffer(pcm, 0, 1) })
    sink.playToEndOfStream()
    // 250 ms × 48 frames/ms = 12,000 frames = 48,000 bytes of delay, plus the 19,200 PCM bytes.
    // The result is not checked here; the next assertion does that.
    idleUntil(2_000) { played.size() >= 12_000 * 4 + 4_800 * 4 }
    val out = synchronized(played) { played.toByteArray() }
    assertEquals(12_000 * 4 + 4_800 * 4, out.size)  // 250 ms of silence at 48 kHz, then the PCM
    // The payload was filled with byte 1, so zeros mark the inserted silence.
    assertTrue(out.take(48_000).all { it == 0.toByte() } && out.drop(48_000).all { it == 1.toByte() })
  }

  @Test fun timeshiftUrlGetsANinetyMinuteSeekableMap() {
    // sized sends a Content-Length, and playable frames carry stream headers so the player can
    // prepare. 300 frames are only 12 s of media.
    Channel(sized = true) { TsStream.frames(0, 300, playable = true) }.use { ch ->
      val player = play(ch.url("/timeshift/u/p/90/2024-05-01:20-00/7.ts"))
      // Duration stays unset until the player has prepared.
      assertTrue(idleUntil(10_000) { player.duration != C.TIME_UNSET })
      // Ninety minutes, matching the 90 in the requested path, not the 12 s actually served.
      assertEquals(90 * 60_000L, player.duration)
      assertTrue(player.isCurrentMediaItemSeekable)
    }
  }

  @Test fun timeshiftSeekMapStaysOnPacketsInsideTheArchive() {
    val body = TsStream.frames(0, 50)
    var map: SeekMap? = null
    // Picks the one extractor wrapping a TsExtractor; single() fails if there are none or several.
    val ts = OneOpenTs.factory(90 * 60_000_000L).createExtractors().single { it.underlyingImplementation is androidx.media3.extractor.ts.TsExtractor }
    // Tracks are discarded; only the seek map is kept.
    ts.init(object : ExtractorOutput {
      override fun track(id: Int, type: Int) = DiscardingTrackOutput()
      override fun endTracks() {}
      override fun seekMap(seekMap: SeekMap) { map = seekMap }
    })
    val data = ByteArrayDataSource(body).apply { open(DataSpec(Uri.EMPTY)) }
    val input = DefaultExtractorInput(data, 0, body.size.toLong())
    // Reads until the extractor emits its seek map or the input runs out.
    while (map == null && ts.read(input, PositionHolder()) != Extractor.RESULT_END_OF_INPUT) continue
    val m = map!!
    // A time before the start clamps to byte 0.
    assertEquals(0L, m.getSeekPoints(-1).first.position)
    // 50 frames × 5 packets × 188 = 47,000 bytes; 45 of 90 minutes gives 23,500, which is exactly
    // packet 125.
    assertEquals(body.size / 2L / 188 * 188, m.getSeekPoints(45 * 60_000_000L).first.position)
    // A time far past the end lands on the last packet, 47,000 − 188 = 46,812, reported at the
    // full 90 minutes.
    val end = m.getSeekPoints(Long.MAX_VALUE / 4).first
    assertEquals(body.size - 188L, end.position)
    assertEquals(90 * 60_000_000L, end.timeUs)
  }
}
