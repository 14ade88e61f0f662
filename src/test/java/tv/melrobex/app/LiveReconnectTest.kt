/*
 * Reads live .ts URLs from a local Channel through LiveReconnect.Reconnecting over Media3's HTTP
 * source. The tests check the bytes read, along with the splice and reconnect events sent to JS.
 * The Channel lambda receives each request's index and returns that request's body.
 */
package tv.melrobex.app

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reconnecting's rules, over HTTP from a local channel. */
@RunWith(RobolectricTestRunner::class)
class LiveReconnectTest {
  @Before fun attach() {
    js().module<DecoderModule>("MelrobexDecoder")  // attaches LiveReconnect's events to JS
  }

  /** Everything a live .ts URL of [ch] yields through Reconnecting, read [chunk] bytes at a time. */
  private fun readAll(ch: Channel, chunk: Int = 4096): ByteArray {
    val src = LiveReconnect.Reconnecting(DefaultHttpDataSource.Factory().createDataSource())
    src.open(DataSpec(Uri.parse(ch.url("/live/u/p/7.ts"))))
    val out = ByteArrayOutputStream()
    val buf = ByteArray(chunk)
    // Reads until end of input; 100,000 reads without reaching it fail the test.
    repeat(100_000) {
      val n = src.read(buf, 0, chunk)
      if (n == -1) return out.toByteArray().also { src.close() }
      out.write(buf, 0, n)
    }
    error("no end")
  }

  private fun events(name: String) = js().sent(name).map { it as ReadableMap }

  @Test fun nonTsBodyIsServedWhole() {
    val body = ByteArray(1_000) { (it % 251).toByte() }
    // 1,000 bytes that are not TS packets, served only for the first request and read 188 at a
    // time, come out unchanged.
    Channel { n -> body.takeIf { n == 0 } }.use { assertArrayEquals(body, readAll(it, chunk = 188)) }
  }

  @Test fun spliceHoldsRepeatedPacketsAndGivesUpOnANewClock() {
    val bodies = listOf(TsStream.frames(2_000, 100), TsStream.frames(1_990, 210), TsStream.frames(0, 100))
    // The second body restarts at frame 1,990, so its frames up to 2,099 repeat and are held back,
    // leaving 2,000 to 2,199. The third body starts its clock at 0, so the splice gives up and its
    // 100 frames pass as they are.
    Channel { bodies.getOrNull(it) }.use { assertEquals((2_000 until 2_200) + (0 until 100), videoFrames(readAll(it))) }
    assertEquals(listOf(false, true), events(LiveReconnect.SPLICE_EVENT).map { it.getBoolean("gaveUp") })
    assertEquals(4_360.0, events(LiveReconnect.SPLICE_EVENT)[0].getDouble("rewindMs"), 0.0)
  }

  @Test fun quickEndsAfterReopensAreTaken() {
    Channel { TsStream.frames(it * 10, 10) }.use { ch ->
      assertEquals((0 until 40).toList(), videoFrames(readAll(ch)))
      assertEquals(4, ch.requests.get())
    }
    // Each request returns ten new frames, yet reading stops at 40 frames after four requests:
    // three quick ends were reconnected and the fourth was taken as the end.
    assertEquals(listOf("end", "end", "end", "taken"), events(LiveReconnect.EVENT).map { it.getString("cause") })
  }
}
