package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

// BaseReactPackage + ReactModuleInfoProvider: registers the MelrobexUpdate module with explicit module info.
class UpdatePackage : BaseReactPackage() {
    /**
     * UpdateModule.NAME keeps this in step with getName and the info map.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == UpdateModule.NAME) UpdateModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        val name = UpdateModule::class.java.name
        // With all four flags false, the module is an ordinary bridge module created lazily, not
        // eagerly, and not as a TurboModule.
        mapOf(UpdateModule.NAME to ReactModuleInfo(UpdateModule.NAME, name, false, false, false, false))
    }
}
