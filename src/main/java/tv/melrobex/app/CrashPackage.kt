package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/** Registers the RecCrash native module. */
class CrashPackage : BaseReactPackage() {

    /**
     * Any other name yields null. CrashModule.NAME keeps this in step with getName and the info
     * map.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == CrashModule.NAME) CrashModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        mapOf(
            CrashModule.NAME to ReactModuleInfo(
                CrashModule.NAME,
                CrashModule::class.java.name,
                false, false, false, false,
            ),
        )
    }
}
