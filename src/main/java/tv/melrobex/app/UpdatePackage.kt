package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

// BaseReactPackage + ReactModuleInfoProvider: registers the MelrobexUpdate module with explicit module info.
class UpdatePackage : BaseReactPackage() {
    /**
     * This name must match the key and name in getReactModuleInfoProvider, or the module is
     * registered but never created.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == "MelrobexUpdate") UpdateModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        val name = UpdateModule::class.java.name
        // With all four flags false, the module is an ordinary bridge module created lazily, not
        // eagerly, and not as a TurboModule.
        mapOf("MelrobexUpdate" to ReactModuleInfo("MelrobexUpdate", name, false, false, false, false))
    }
}
