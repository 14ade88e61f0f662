package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class IntentPackage : BaseReactPackage() {
    /** Only IntentModule.NAME creates a module; any other name gets null. */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == IntentModule.NAME) IntentModule(reactContext) else null

    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        // The key and the info name come from the same constant as getName.
        mapOf(
            IntentModule.NAME to ReactModuleInfo(
                IntentModule.NAME,
                IntentModule::class.java.name,
                false, false, false, false,
            )
        )
    }
}
