package tv.melrobex.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

// SKELETON: replaced by the real module (issue 3).
class XmltvSpoolModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
    override fun getName() = "RecXmltvSpool"
    companion object { @JvmStatic fun noteKey(down: Boolean) {} }
}
