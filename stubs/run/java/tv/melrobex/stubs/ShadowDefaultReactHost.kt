/*
 * Robolectric shadow, for the runs on this machine only: getDefaultReactHost yields JvmReactHost,
 * the stand-in for React Native's engine (Hermes and Fabric cannot load on the JVM), built from
 * the same package list the app hands over.
 */
package tv.melrobex.stubs

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {
  companion object {
    @JvmStatic
    @Implementation
    fun getDefaultReactHost(
      context: Context,
      packageList: List<ReactPackage>,
      jsMainModulePath: String,
      jsBundleAssetPath: String,
      jsBundleFilePath: String?,
      jsRuntimeFactory: JSRuntimeFactory?,
      useDevSupport: Boolean,
      cxxReactPackageProviders: List<(ReactContext) -> CxxReactPackage>,
      exceptionHandler: (Exception) -> Unit,
      bindingsInstaller: BindingsInstaller?,
    ): ReactHost = JvmReactHost(context, packageList)
  }
}
