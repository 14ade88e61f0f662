package tv.melrobex.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Lets JS switch the side-hold zones in MainActivity on and off. */
class HoldModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
    override fun getName() = NAME
    @ReactMethod
    fun sides(on: Boolean) {
        // Nothing is returned to JS; the flag is passed straight through.
        MainActivity.holdSides = on
    }
    companion object { const val NAME = "MelrobexHold" }
}
