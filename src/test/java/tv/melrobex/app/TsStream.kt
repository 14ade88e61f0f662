package tv.melrobex.app

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/**
 * A live channel's MPEG-TS: each 40 ms frame is a PAT, a PMT (H.264 video on [VIDEO], MPEG audio
 * on [AUDIO_A] and [AUDIO_B]) and one PES packet with a PTS on each of the three PIDs.
 */
object TsStream {
  const val PMT = 0x1000
  const val VIDEO = 0x100
  const val AUDIO_A = 0x101
  const val AUDIO_B = 0x102
  const val FRAME_TICKS = 3600L
  const val FRAME_BYTES = 5 * 188
  private val cc = IntArray(0x2000)

  /** A 188-byte packet; a short payload is padded by an adaptation field. */
  fun packet(pid: Int, start: Boolean, payload: ByteArray): ByteArray {
    val p = ByteArray(188) { 0xFF.toByte() }
    val stuff = 184 - payload.size
    p[0] = 0x47
    p[1] = ((if (start) 0x40 else 0) or (pid shr 8)).toByte()
    p[2] = pid.toByte()
    p[3] = ((if (stuff > 0) 0x30 else 0x10) or (cc[pid]++ and 15)).toByte()
    if (stuff > 0) { p[4] = (stuff - 1).toByte(); if (stuff > 1) p[5] = 0 }
    payload.copyInto(p, 4 + stuff)
    return p
  }

  private fun section(table: Int, body: ByteArray): ByteArray {
    val s = byteArrayOf(table.toByte(), (0xB0 or ((body.size + 9) shr 8)).toByte(), (body.size + 9).toByte(), 0, 1, 0xC1.toByte(), 0, 0) + body
    var crc = -1
    for (b in s) { crc = crc xor ((b.toInt() and 0xFF) shl 24); repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 } }
    return byteArrayOf(0) + s + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
  }

  private fun es(type: Int, pid: Int) = byteArrayOf(type.toByte(), (0xE0 or (pid shr 8)).toByte(), pid.toByte(), 0xF0.toByte(), 0)

  fun pat() = packet(0, true, section(0, byteArrayOf(0, 1, (0xE0 or (PMT shr 8)).toByte(), PMT.toByte())))

  fun pmt() = packet(PMT, true, section(2,
    byteArrayOf((0xE0 or (VIDEO shr 8)).toByte(), VIDEO.toByte(), 0xF0.toByte(), 0) + es(0x1B, VIDEO) + es(0x03, AUDIO_A) + es(0x03, AUDIO_B)))

  private fun hex(h: String) = h.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

  // Access unit delimiter, SPS (320x240 baseline), PPS, delimiter; an MPEG-1 layer III header.
  private val AVC = hex("0000000109F00000000167" + "42C01EDA0507E4" + "0000000168CE3C800000000109F0")
  private val MPA = hex("FFFB9064")

  /** A PES start on [pid] carrying [pts]; its payload is zeros, led by stream headers when [playable]. */
  fun pes(pid: Int, pts: Long, playable: Boolean = false): ByteArray {
    val id = if (pid == VIDEO) 0xE0 else 0xC0 + pid - AUDIO_A
    val h = byteArrayOf(0, 0, 1, id.toByte(), 0, 0, 0x80.toByte(), 0x80.toByte(), 5,
      (0x21 or ((pts shr 29) and 0x0E).toInt()).toByte(), (pts shr 22).toByte(),
      ((pts shr 14) or 1).toByte(), (pts shr 7).toByte(), ((pts shl 1) or 1).toByte())
    val head = if (!playable) ByteArray(0) else if (pid == VIDEO) AVC else MPA
    return packet(pid, true, h + head + ByteArray(184 - h.size - head.size))
  }

  /** [frames] frames from frame [from]: PTS = frame × 40 ms; with formats a player can prepare when [playable]. */
  fun frames(from: Int, frames: Int, playable: Boolean = false): ByteArray = ByteArrayOutputStream().apply {
    for (f in from until from + frames) {
      val pts = f * FRAME_TICKS
      for (p in listOf(pat(), pmt(), pes(VIDEO, pts, playable), pes(AUDIO_A, pts, playable), pes(AUDIO_B, pts, playable))) write(p)
    }
  }.toByteArray()
}

/**
 * A channel server on 127.0.0.1: request n (from 0) is answered by [answer]: a body to send and
 * then end (chunked, or with its length when [sized]), or null for a 404.
 */
class Channel(sized: Boolean = false, answer: (Int) -> ByteArray?) : AutoCloseable {
  val requests = AtomicInteger()
  @Volatile var sent = 0L
  private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { x ->
      val body = answer(requests.getAndIncrement())
      if (body == null) x.sendResponseHeaders(404, -1)
      else {
        x.sendResponseHeaders(200, if (sized) body.size.toLong() else 0)
        try {
          x.responseBody.use { o ->
            for (at in body.indices step 8 * 188) { o.write(body, at, minOf(8 * 188, body.size - at)); o.flush(); sent += minOf(8 * 188, body.size - at); Thread.sleep(2) }
          }
        } catch (_: Exception) {}
      }
      x.close()
    }
    start()
  }

  fun url(path: String) = "http://127.0.0.1:${http.address.port}$path"

  override fun close() = http.stop(0)
}

/** Runs the main looper, [stepMs] of its clock per 10 ms, until [done] or [ms] of real time. */
fun idleUntil(ms: Long, stepMs: Long = 10, done: () -> Boolean): Boolean {
  val end = System.currentTimeMillis() + ms
  while (!done()) {
    if (System.currentTimeMillis() > end) return false
    org.robolectric.shadows.ShadowLooper.idleMainLooper(stepMs, java.util.concurrent.TimeUnit.MILLISECONDS)
    Thread.sleep(10)
  }
  return true
}

/** Frame numbers of the video PES starts in [b]. */
fun videoFrames(b: ByteArray): List<Int> =
  (0..b.size - 188 step 188).filter { LiveRing.pid(b, it) == TsStream.VIDEO }
    .map { TsSplice.pesTime(b, it) }.filter { it >= 0 }.map { (it / TsStream.FRAME_TICKS).toInt() }
