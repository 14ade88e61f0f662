/*
 * Registers FrameModule with React Native: getModule constructs it only for FrameModule.NAME, and
 * the info provider advertises that same name and class so lookups match.
 */
package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class FramePackage : BaseReactPackage() {
    /**
     * Any other name returns null; each match builds a new FrameModule instance.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == FrameModule.NAME) FrameModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
        ReactModuleInfoProvider {
            mapOf(FrameModule.NAME to ReactModuleInfo(
                FrameModule.NAME, FrameModule::class.java.name,
                false, false, false, false,
            ))
        }
}
