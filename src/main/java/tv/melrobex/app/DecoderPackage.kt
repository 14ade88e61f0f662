package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/** Registers the MelrobexDecoder native module. */
class DecoderPackage : BaseReactPackage() {
    /**
     * Any name other than "MelrobexDecoder" yields null, so this string must match the key and
     * name registered in the info map below.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == "MelrobexDecoder") DecoderModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        // The key and info name must equal the string checked in getModule, or the module is
        // listed but never created.
        mapOf("MelrobexDecoder" to ReactModuleInfo(
            "MelrobexDecoder", DecoderModule::class.java.name,
            false, false, false, false,
        ))
    }
}
