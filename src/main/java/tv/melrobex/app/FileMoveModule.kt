package tv.melrobex.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

/**
 * Renames a SQLite database file inside the app's database directory. Both
 * paths are canonicalized and must sit directly in that directory; the move is
 * refused while the source still has a journal, WAL or SHM file, and stale ones
 * beside the target are removed first.
 */
class FileMoveModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName(): String = NAME

    @ReactMethod
    fun moveDb(from: String, to: String, promise: Promise) {
        try {
            // "x" is never opened; only its parent, the database directory, is used.
            val root = context.getDatabasePath("x").parentFile?.canonicalFile
            val src = File(from).canonicalFile
            val dst = File(to).canonicalFile
            val suffixes = listOf("-journal", "-wal", "-shm")
            // Comparing canonical parents rejects subdirectories and ".." escapes. Any failed
            // check resolves false instead of rejecting.
            if (root == null || src.parentFile != root || dst.parentFile != root ||
                !src.isFile || src == dst || suffixes.any { File(src.path + it).exists() }) {
                promise.resolve(false)
                return
            }
            // Stale sidecars beside the target are removed so they cannot pair with the moved
            // file.
            suffixes.forEach { File(dst.path + it).delete() }
            // If an existing target cannot be deleted, nothing is moved.
            if (dst.exists() && !dst.delete()) {
                promise.resolve(false)
                return
            }
            promise.resolve(src.renameTo(dst))
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    companion object { const val NAME = "RecFileMove" }
}
