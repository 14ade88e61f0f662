/*
 * Makes HoldModule available to React Native, creating it on request by name and listing the same
 * name and class in the module info map so JS can reach the side-hold switch.
 */
package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class HoldPackage : BaseReactPackage() {
    /**
     * Only HoldModule.NAME creates a module; other names yield null.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == HoldModule.NAME) HoldModule(reactContext) else null
    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
        ReactModuleInfoProvider {
            // Keyed by HoldModule.NAME, the name getModule matches.
            mapOf(HoldModule.NAME to ReactModuleInfo(
                HoldModule.NAME, HoldModule::class.java.name, false, false, false, false))
        }
}
