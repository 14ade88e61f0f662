package tv.melrobex.app

import com.facebook.react.modules.network.CustomClientBuilder
import com.facebook.react.modules.network.NetworkingModule
import java.net.ProtocolException
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Stops a redirect from sending a request that carries an Xtream login to a host
 * other than the one the call was made to.
 *
 * Only requests carrying credentials are refused; other redirects to other hosts
 * go through.
 */
internal object LoginRedirectGuard {
  /** Whether the URL is a player_api.php or xmltv.php request with a username and password. */
  fun carriesLogin(url: HttpUrl): Boolean {
    // Only the last segment is compared, so any path prefix before these names still matches.
    val last = url.pathSegments.lastOrNull()
    return (last == "player_api.php" || last == "xmltv.php") &&
      url.queryParameter("username") != null &&
      url.queryParameter("password") != null
  }

  /**
   * Being an IOException, it fails the call inside OkHttp; being private, only answer catches it.
   */
  private class Refused :
    ProtocolException("a redirect to another host would carry the Xtream login")

  /** Network interceptor: refuses a hop to another host when the call carries the login. */
  private val hop = Interceptor { chain ->
    val from = chain.call().request().url
    /**
     * The call's original request keeps the first host, while chain.request() is the current hop,
     * so a redirect shows up here as a host mismatch.
     */
    if (chain.request().url.host != from.host && carriesLogin(from)) throw Refused()
    chain.proceed(chain.request())
  }

  /**
   * Application interceptor: turns a refused hop into a 421 response instead of
   * an exception.
   */
  private val answer = Interceptor { chain ->
    try {
      // An application interceptor sits outside redirect following, so a Refused thrown from any
      // hop reaches this catch.
      chain.proceed(chain.request())
    } catch (refused: Refused) {
      Response
        .Builder()
        .request(chain.request())
        .protocol(Protocol.HTTP_1_1)
        .code(STATUS)
        .message("Misdirected Request")
        .header(HEADER, "another-host")
        .body("".toResponseBody(null))
        .build()
    }
  }

  fun guard(builder: OkHttpClient.Builder): OkHttpClient.Builder =
    builder.addInterceptor(answer).addNetworkInterceptor(hop)

  /** Status code of the response that replaces a refused request. */
  const val STATUS = 421

  /** Header marking a response made up for a refused request. */
  const val HEADER = "X-Melrobex-Refused"

  fun install() {
    // Every client NetworkingModule builds afterwards gets both interceptors.
    NetworkingModule.setCustomClientBuilder(CustomClientBuilder { b -> guard(b) })
  }
}
