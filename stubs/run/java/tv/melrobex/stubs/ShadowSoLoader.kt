/*
 * Robolectric shadow, for the runs on this machine only: React Native's native libraries cannot
 * load on the JVM, so the moment the app loads them (ReactNativeApplicationEntryPoint) puts
 * React Native in its JVM test mode instead: no libraries, feature flags kept in Java. The
 * device's keystore stand-in is registered at the same point.
 */
package tv.melrobex.stubs

import android.content.Context
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic
    @Implementation
    fun init(context: Context, mapping: ExternalSoMapping) {
      SoLoader.setInTestMode()
      ReactNativeFeatureFlagsForTests.setUp()
      KeyStoreStandIn.install()
    }
  }
}
