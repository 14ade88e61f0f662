package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/** Registers the RecCrash native module. */
class CrashPackage : BaseReactPackage() {

    /**
     * Only the name "RecCrash" yields a module and any other name yields null, so it must match
     * the key and name in the info map below.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == "RecCrash") CrashModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        // This map key, the info name and the name checked in getModule must stay identical, or
        // the module is listed but never created.
        mapOf(
            "RecCrash" to ReactModuleInfo(
                "RecCrash",
                CrashModule::class.java.name,
                false, false, false, false,
            ),
        )
    }
}
