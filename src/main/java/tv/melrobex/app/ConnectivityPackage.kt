/*
 * Registers the connectivity native module with React Native, building it on demand when its name
 * is requested and listing it in the module info map.
 */
package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ConnectivityPackage : BaseReactPackage() {
  /**
   * Any name other than the module's own returns null, so this package supplies only that one
   * module.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == ConnectivityModule.NAME) ConnectivityModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
      ConnectivityModule.NAME to ReactModuleInfo(
        ConnectivityModule.NAME,
        ConnectivityModule::class.java.name,
        false,
        false,
        false,
        false,
      ),
    )
  }
}
