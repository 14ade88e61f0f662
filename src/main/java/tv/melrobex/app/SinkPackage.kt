/*
 * Registers SinkModule with React Native under its NAME, building a new module instance on each
 * getModule call.
 */
package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class SinkPackage : BaseReactPackage() {
    /**
     * Only MelrobexSink is provided; any other name gets null.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == SinkModule.NAME) SinkModule(reactContext) else null

    /**
     * Describes the one module to the framework by name and class name, with all four flags false.
     */
    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        mapOf(
            SinkModule.NAME to ReactModuleInfo(
                SinkModule.NAME,
                SinkModule::class.java.name,
                false, false, false, false,
            )
        )
    }
}
