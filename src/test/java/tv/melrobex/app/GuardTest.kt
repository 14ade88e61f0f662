/*
 * Runs the app's networking and image loading against a local HTTP server.
 * ShadowNativeMemoryChunk, registered in GuardTest's Config, lets Fresco hold encoded images on
 * the JVM. The server logs each request's path and User-Agent and serves fixed routes, two of them
 * redirects. The tests read the events the React Native networking module sends to JS, and the
 * logged requests, to check which redirects are followed and which client fetches images.
 */
package tv.melrobex.app

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.network.NetworkingModule
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

/**
 * Natives of Fresco and of React Native's network inspector cannot load on the JVM: the inspector's
 * become no-ops (instrumented), Fresco's memory chunks are kept in byte arrays.
 */
@Implements(className = "com.facebook.imagepipeline.memory.NativeMemoryChunk", isInAndroidSdk = false)
class ShadowNativeMemoryChunk {
  companion object {
    /**
     * Chunks are keyed by base address. A base holds the chunk's number, counted from 1, in its
     * high 32 bits and zeros below.
     */
    private val chunks = java.util.concurrent.ConcurrentHashMap<Long, ByteArray>()
    private val next = java.util.concurrent.atomic.AtomicLong()
    /**
     * Splits an address into chunk and offset: the low 32 bits are the offset and the rest is the
     * base, so (2 shl 32) + 10 reads chunk 2 at index 10.
     */
    private fun at(a: Long) = chunks[a and 0xffffffffL.inv()]!! to (a and 0xffffffffL).toInt()
    @JvmStatic @Implementation fun nativeAllocate(size: Int) = (next.incrementAndGet() shl 32).also { chunks[it] = ByteArray(size) }
    @JvmStatic @Implementation fun nativeFree(a: Long) { chunks.remove(a) }
    @JvmStatic @Implementation fun nativeCopyToByteArray(a: Long, b: ByteArray, o: Int, n: Int) = at(a).let { (c, i) -> System.arraycopy(c, i, b, o, n) }
    @JvmStatic @Implementation fun nativeCopyFromByteArray(a: Long, b: ByteArray, o: Int, n: Int) = at(a).let { (c, i) -> System.arraycopy(b, o, c, i, n) }
    @JvmStatic @Implementation fun nativeMemcpy(d: Long, s: Long, n: Int) = at(s).let { (c, i) -> at(d).let { (e, j) -> System.arraycopy(c, i, e, j, n) } }
    @JvmStatic @Implementation fun nativeReadByte(a: Long) = at(a).let { (c, i) -> c[i] }
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNativeMemoryChunk::class], instrumentedPackages = ["com.facebook.imagepipeline.memory", "com.facebook.react.modules.network"])
class GuardTest {
  /** Each request the server saw: path and User-Agent. */
  private val seen = Collections.synchronizedList(mutableListOf<Pair<String, String?>>())
  private val art = ByteArray(300) { it.toByte() }
  /**
   * Port 0 takes any free port, and requests are handled on the server's thread, so seen is a
   * synchronized list.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { ex ->
      seen += ex.requestURI.path to ex.requestHeaders.getFirst("User-Agent")
      val port = address.port
      when (ex.requestURI.path) {
        "/guide.xml" -> "<tv/>".toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.write(it) }
        "/art.png" -> { ex.sendResponseHeaders(200, art.size.toLong()); ex.responseBody.write(art) }
        "/xmltv.php" -> { ex.responseHeaders.add("Location", "http://localhost:$port/guide.xml"); ex.sendResponseHeaders(302, -1) }
        "/player_api.php" -> { ex.responseHeaders.add("Location", "http://127.0.0.1:$port/guide.xml"); ex.sendResponseHeaders(302, -1) }
        else -> ex.sendResponseHeaders(404, -1)
      }
      ex.close()
    }
    start()
  }
  private val base = "http://127.0.0.1:${server.address.port}"

  @After fun stop() = server.stop(0)

  /** Sends a GET as XMLHttpRequest does and returns the status and headers JS receives. */
  private fun xhr(id: Int, path: String): Pair<Int, ReadableMap> {
    js().module<NetworkingModule>("Networking")
      .sendRequest("GET", base + path, id.toDouble(), JavaOnlyArray(), JavaOnlyMap(), "text", false, 0.0, false)
    // Runs up to 500 rounds of main-looper work with 10 ms sleeps between them, looking for the
    // response event whose element 0 is this id. Element 1 is the status and element 2 the
    // headers.
    repeat(500) {
      ShadowLooper.idleMainLooper()
      js().sent("didReceiveNetworkResponse").map { it as ReadableArray }.firstOrNull { it.getInt(0) == id }
        ?.let { return it.getInt(1) to it.getMap(2)!! }
      Thread.sleep(10)
    }
    error("no response to $path: ${js().sent("didCompleteNetworkResponse")}")
  }

  @Test fun loginRedirectToAnotherHostIsRefused() {
    val (status, headers) = xhr(1, "/xmltv.php?username=u&password=p")
    // The answer is 421 with the refusal header, and the server saw no request for guide.xml: the
    // redirect was not followed.
    assertEquals(421, status)
    assertTrue(headers.toHashMap().keys.toString(), headers.toHashMap().keys.any { it.equals("X-Melrobex-Refused", true) })
    assertEquals(listOf("/xmltv.php"), seen.map { it.first })
    // Without credentials in the query, the same redirect is followed. With credentials, a
    // redirect that stays on the same host is followed too.
    assertEquals(200, xhr(2, "/xmltv.php?epg=1").first)
    assertEquals(200, xhr(3, "/player_api.php?username=u&password=p").first)
    assertEquals(listOf("/xmltv.php", "/xmltv.php", "/guide.xml", "/player_api.php", "/guide.xml"), seen.map { it.first })
  }

  @Test fun artIsFetchedThroughReactOkHttp() {
    js().module<NativeModule>("FrescoModule").initialize()
    assertTrue(Fresco.hasBeenInitialized())
    val source = Fresco.getImagePipeline().fetchEncodedImage(ImageRequest.fromUri("$base/art.png")!!, null)
    // Polls up to 500 times; rounds after the source finishes do nothing.
    repeat(500) { if (!source.isFinished) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
    assertTrue(source.failureCause?.toString() ?: "", source.hasResult())
    val bytes = source.result!!.get().let { b -> ByteArray(b.size()).also { b.read(0, it, 0, it.size) } }
    assertTrue(art.contentEquals(bytes))
    assertEquals(listOf("/art.png"), seen.map { it.first })
    // The User-Agent shows the single request was made by OkHttp, the client React Native's
    // networking uses.
    assertTrue(seen[0].second, seen[0].second!!.startsWith("okhttp/"))
  }
}
