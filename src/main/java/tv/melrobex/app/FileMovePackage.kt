/*
 * Hands FileMoveModule to React Native: getModule builds it only when asked for
 * FileMoveModule.NAME, and the info provider lists that same name and class.
 */
package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class FileMovePackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == FileMoveModule.NAME) FileMoveModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        // The map key and the module info name both come from FileMoveModule.NAME, which also
        // matches the module's getName.
        mapOf(FileMoveModule.NAME to ReactModuleInfo(
            FileMoveModule.NAME, FileMoveModule::class.java.name,
            false, false, false, false,
        ))
    }
}
