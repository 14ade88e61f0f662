package tv.melrobex.app

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import com.facebook.react.common.assets.ReactFontManager

/**
 * App typefaces: Inter once it loads, the system faces until then. Also registers
 * Inter and Outfit with React Native.
 */
object AppFont {
  var regular: Typeface = Typeface.DEFAULT
    private set

  var bold: Typeface = Typeface.DEFAULT_BOLD
    private set

  /** Catches load failures: the worst case is the system font. */
  fun install(context: Context) {
    try {
      // A null font counts as a load failure, so Outfit is still registered below.
      val regularTf = ResourcesCompat.getFont(context, R.font.inter)
        ?: throw IllegalStateException("Inter loaded as null")
      // The faces are assigned only after registration succeeds, so a throw leaves the system
      // defaults.
      ReactFontManager.getInstance().addCustomFont(context, "Inter", R.font.inter)
      regular = regularTf
      // Bold is derived from the Inter regular face.
      bold = Typeface.create(regularTf, Typeface.BOLD)
      Log.i("MELROBEX_FONT", "Inter registered")
    } catch (e: Exception) {
      Log.w("MELROBEX_FONT", "Inter not registered, keeping the system face: $e")
    }
    // This is a separate try so an Outfit failure doesn't depend on what happened to Inter.
    try {
      ReactFontManager.getInstance().addCustomFont(context, "Outfit", R.font.outfit)
      Log.i("MELROBEX_FONT", "Outfit registered")
    } catch (e: Exception) {
      Log.w("MELROBEX_FONT", "Outfit not registered, titles keep Inter: $e")
    }
  }
}
