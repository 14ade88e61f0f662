package tv.melrobex.app

import android.app.Application
import android.util.Log
import java.io.File
import java.security.KeyStore

/**
 * Local erase of the installation:
 *   - deletes the device key from the Android Keystore
 *   - deletes everything under the app's dataDir except the native "lib"
 *     directory and the pending-erase marker
 *   - deletes everything under the app's external storage directory
 *
 * The marker lets an interrupted erase be completed by [finish].
 */
object Erase {
    private const val TAG = "RecCrash"

    /** Survives an interrupted erase; finish consumes it. */
    private fun marker(app: Application) = File(app.dataDir, "erase.pending")

    fun begin(app: Application) {
        try {
            // The marker is created before wiping, so an interrupted wipe leaves it behind for
            // finish. A failure to create it is ignored, and the wipe still runs.
            marker(app).createNewFile()
        } catch (_: Exception) {
        }
        wipe(app)
        Log.i(TAG, "MELROBEX_ERASE_BEGIN")
    }

    fun finish(app: Application) {
        if (!marker(app).exists()) return
        wipe(app)
        // The marker is removed only after a full wipe, so a crash during wipe makes the next
        // finish call repeat it.
        marker(app).delete()
        Log.i(TAG, "MELROBEX_ERASED")
    }

    private fun wipe(app: Application) {
        try {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // Keystore errors are swallowed so the file deletion below still runs.
            ks.deleteEntry(KeystoreModule.ALIAS)
        } catch (_: Exception) {
        }
        // The marker is kept so finish can still find it.
        val preserve = setOf(marker(app).name, "lib")
        // Delete the children, never the dataDir itself.
        app.dataDir.listFiles()?.forEach { f ->
            if (f.name !in preserve) f.deleteRecursively()
        }
        // Also everything under the app's external storage directory.
        app.getExternalFilesDir(null)?.parentFile?.listFiles()?.forEach { it.deleteRecursively() }
    }
}
