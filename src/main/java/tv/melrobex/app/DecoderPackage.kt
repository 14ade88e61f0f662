package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/** Registers the MelrobexDecoder native module. */
class DecoderPackage : BaseReactPackage() {
    /**
     * Any other name yields null. DecoderModule.NAME keeps this in step with getName and the info
     * map.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == DecoderModule.NAME) DecoderModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        mapOf(DecoderModule.NAME to ReactModuleInfo(
            DecoderModule.NAME, DecoderModule::class.java.name,
            false, false, false, false,
        ))
    }
}
