/*
 * Exposes VoiceModule to React Native: getModule builds it only for its NAME, and the info
 * provider advertises that same name, so both must stay keyed on VoiceModule.NAME.
 */
package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

// BaseReactPackage + ReactModuleInfoProvider: registers the voice module with explicit module info.
class VoicePackage : BaseReactPackage() {
    /**
     * Any other name yields null, leaving the lookup to other registered packages.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == VoiceModule.NAME) VoiceModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        val name = VoiceModule::class.java.name
        mapOf(VoiceModule.NAME to ReactModuleInfo(VoiceModule.NAME, name, false, false, false, false))
    }
}
