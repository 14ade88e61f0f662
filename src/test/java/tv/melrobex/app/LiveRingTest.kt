/*
 * Covers LiveRing. A live source opened through react-native-video's data-source plug-in keeps
 * recording while the player reads nothing, and can be sought back within what it holds. A Ring
 * whose memory is full spills packets to a file and serves them back in order. PidFilter drops
 * audio other than the selected PID once the PMT is known.
 */
package tv.melrobex.app

import android.net.Uri
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import com.brentvatne.common.api.Source
import com.brentvatne.exoplayer.DataSourceUtil
import com.brentvatne.react.ReactNativeVideoManager
import com.facebook.react.bridge.JavaOnlyMap
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryFile::class])
class LiveRingTest {
  private val app get() = RuntimeEnvironment.getApplication()

  /**
   * selectedAudioPid is shared through LiveRing; resetting it keeps one test's selection out of
   * the next.
   */
  @After fun noSelection() { LiveRing.selectedAudioPid = -1 }

  private fun read(src: DataSource, bytes: Int): ByteArray {
    val out = ByteArray(bytes)
    var got = 0
    // Fills exactly the requested number of bytes; check fails the test on end of input instead of
    // looping.
    while (got < bytes) src.read(out, got, bytes - got).also { check(it > 0); got += it }
    return out
  }

  @Test fun pausedChannelIsSoughtBackBehindLive() {
    val decoder = js().module<DecoderModule>("MelrobexDecoder")
    Channel { n -> TsStream.frames(0, 3_000).takeIf { n == 0 } }.use { ch ->
      val uri = ch.url("/live/u/p/7.ts")
      // react-native-video's calls into the plug-in for a new player and its source.
      val video = ReactNativeVideoManager.getInstance()
      video.onInstanceCreated("1", ExoPlayer.Builder(app).build())
      // The plug-in must supply a factory for this URI; !! fails the test otherwise.
      val src = video.overrideMediaDataSourceFactory(Source.parse(JavaOnlyMap.of("uri", uri), app),
        DataSourceUtil.getDefaultDataSourceFactory(js(), null, null))!!.createDataSource()
      src.open(DataSpec(Uri.parse(uri)))
      // This is the last frame the player got before pausing.
      val played = videoFrames(read(src, 100 * TsStream.FRAME_BYTES)).last()
      // Paused: nothing is read while the ring records on, 100 ms of clock per tick.
      assertTrue(idleUntil(10_000, stepMs = 100) { ch.sent > 2_000L * TsStream.FRAME_BYTES })
      // This is the number of frames the channel has sent so far, the live edge.
      val live = (ch.sent / TsStream.FRAME_BYTES).toInt()
      assertTrue(decoder.ringSeek(10_000.0))
      src.close()  // the player's seek closes its source and opens it again
      src.open(DataSpec(Uri.parse(uri)))
      val back = videoFrames(read(src, 10 * TsStream.FRAME_BYTES)).first()
      // Reopening after the seek serves a frame later than the last one played but behind live.
      assertTrue("$played < $back < $live", back in played + 1 until live)
      src.close()
    }
  }

  @Test fun evictedPacketsSpillAndAreServedBack() {
    js().module<DecoderModule>("MelrobexDecoder")
    val body = TsStream.frames(0, 600)
    val up = ByteArrayDataSource(body).apply { open(DataSpec(Uri.EMPTY)) }
    // The first 376 bytes, two 188-byte packets, are taken off upstream and handed to the Ring as
    // its start. The byte-for-byte check below holds only if the Ring serves them first.
    val first = ByteArray(376).also { up.read(it, 0, 376) }
    val dir = File(app.cacheDir, "ring/evict")
    // RAM for 200 frames: the first 400 go to the spill before anything is read.
    val ring = LiveRing.Ring(1, up, dir, first, 200L * TsStream.FRAME_BYTES, null).apply { start() }
    // With memory room for 200 frames, 400 of the 600 frames must reach the spill file.
    assertTrue(idleUntil(5_000) { File(dir, "s0.ts").length() == 400L * TsStream.FRAME_BYTES })
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8_192)
    while (true) ring.read(buf, 0, buf.size).takeIf { it > 0 }?.let { out.write(buf, 0, it) } ?: break
    ring.close()
    assertArrayEquals(body, out.toByteArray())
  }

  @Test fun pidFilterKeepsOnlyTheSelectedAudio() {
    val filter = LiveRing.PidFilter()
    LiveRing.selectedAudioPid = TsStream.AUDIO_B
    assertTrue(filter.keep(TsStream.AUDIO_A))  // nothing is known before the PMT
    filter.observe(TsStream.pat(), 0)
    filter.observe(TsStream.pmt(), 0)
    // After the PAT and PMT, PID 0 and video are kept, the other audio is dropped, the selected
    // audio is kept, and the null-packet PID 0x1FFF is dropped.
    assertEquals(listOf(true, true, false, true, false),
      listOf(0, TsStream.VIDEO, TsStream.AUDIO_A, TsStream.AUDIO_B, 0x1FFF).map(filter::keep))
  }
}
