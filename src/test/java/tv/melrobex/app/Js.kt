package tv.melrobex.app

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import tv.melrobex.stubs.JvmReactContext
import tv.melrobex.stubs.JvmReactHost

/** The running app's React context, as the JS side sees it. */
fun js(): JvmReactContext = host().context

fun host(): JvmReactHost = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost as JvmReactHost

/** A Promise as JS holds it: the first answer counts. */
class Answer : Promise {
  private val done = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  private fun settle(v: Any?, c: String?) { if (done.count > 0) { value = v; code = c; done.countDown() } }

  /** Waits (running the main looper) and returns the resolved value; fails on a rejection. */
  fun await(ms: Long = 10_000): Any? {
    settle(ms)
    if (code != null) fail("rejected: $code $value")
    return value
  }

  /** Waits and returns the rejection's code; fails when it resolved. */
  fun rejected(ms: Long = 10_000): String {
    settle(ms)
    return code ?: fail("resolved: $value").let { "" }
  }

  private fun settle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (!done.await(10, TimeUnit.MILLISECONDS)) {
      ShadowLooper.idleMainLooper()
      if (System.currentTimeMillis() > end) fail("no answer in $ms ms")
    }
  }

  override fun resolve(value: Any?) = settle(value, null)
  override fun reject(code: String?, message: String?) = settle(message, code ?: "E")
  override fun reject(code: String?, throwable: Throwable?) = settle(throwable?.message, code ?: "E")
  override fun reject(code: String?, message: String?, throwable: Throwable?) = settle(message, code ?: "E")
  override fun reject(throwable: Throwable) = settle(throwable.message, "E")
  override fun reject(throwable: Throwable, userInfo: WritableMap) = settle(throwable.message, "E")
  override fun reject(code: String?, userInfo: WritableMap) = settle(null, code ?: "E")
  override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap) = settle(throwable?.message, code ?: "E")
  override fun reject(code: String?, message: String?, userInfo: WritableMap) = settle(message, code ?: "E")
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(message, code ?: "E")
  @Deprecated("") override fun reject(message: String) = settle(message, "E")
}

/** Sets a device property for the getprop stand-in (stubs/bin/getprop) of this run; null unsets all. */
fun getprop(name: String?, value: String = "") {
  val file = java.io.File(System.getenv("GETPROP_FILE"))
  if (name == null) file.delete() else file.appendText("$name=$value\n")
}
