package tv.melrobex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

// BaseReactPackage + ReactModuleInfoProvider: registers the RecXmltvSpool module with explicit module info.
class XmltvSpoolPackage : BaseReactPackage() {
    /**
     * XmltvSpoolModule.NAME keeps this in step with getName and the info map.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == XmltvSpoolModule.NAME) XmltvSpoolModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        val name = XmltvSpoolModule::class.java.name
        // With all flags false, it is a lazily created bridge module, not a TurboModule.
        mapOf(XmltvSpoolModule.NAME to ReactModuleInfo(XmltvSpoolModule.NAME, name, false, false, false, false))
    }
}
