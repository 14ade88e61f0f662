package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class KeystorePackage : BaseReactPackage() {
    /** Only KeystoreModule.NAME creates a module; any other name gets null. */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == KeystoreModule.NAME) KeystoreModule(reactContext) else null

    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        // The key and the info name come from the same constant as getName.
        mapOf(
            KeystoreModule.NAME to ReactModuleInfo(
                KeystoreModule.NAME,
                KeystoreModule::class.java.name,
                false, false, false, false,
            )
        )
    }
}
