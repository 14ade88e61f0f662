package tv.melrobex.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import java.io.File

/** Grabs the current video frame from the player's surface and saves it as a
 *  JPEG in the cache, scaled to at most MAX_W pixels wide. */
class FrameModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
    override fun getName() = NAME
    /**
     * Created and started on first use; both save paths post here, so save and its updates to last
     * run one at a time.
     */
    private val worker by lazy { android.os.HandlerThread("melrobex-frame").apply { start() }.let { android.os.Handler(it.looper) } }
    private var last: File? = null

    @ReactMethod
    fun grab(promise: Promise) = UiThreadUtil.runOnUiThread {
        // Any exception resolves null, so the promise is never rejected here.
        try {
            val root = reactApplicationContext.currentActivity?.window?.decorView
            // the surface the video is actually on
            val v = surfaceIn(root) ?: return@runOnUiThread promise.resolve(null)
            // A zero width would divide by zero in the height calculation below.
            if (v.width <= 0 || v.height <= 0) return@runOnUiThread promise.resolve(null)
            // Keeps the aspect ratio without upscaling: a 1920x1080 view gives w = 960, h =
            // 1080*960/1920 = 540; a 3000x1 strip would give h = 0, raised to 1.
            val w = minOf(MAX_W, v.width); val h = (v.height * w / v.width).coerceAtLeast(1)
            when (v) {
                // TextureView: read the frame directly, then encode off the UI thread.
                is android.view.TextureView -> {
                    val bmp = v.getBitmap(w, h) ?: return@runOnUiThread promise.resolve(null)
                    worker.post { save(bmp, promise) }
                }
                is android.view.SurfaceView -> {
                    val s = v.holder.surface
                    if (s == null || !s.isValid) return@runOnUiThread promise.resolve(null)
                    val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
                    // PixelCopy scales the surface into bmp and calls back on worker; on failure
                    // the bitmap is freed here, on success save frees it.
                    android.view.PixelCopy.request(v, bmp, { r ->
                        if (r == android.view.PixelCopy.SUCCESS) save(bmp, promise)
                        else { bmp.recycle(); promise.resolve(null) }
                    }, worker)
                }
                else -> promise.resolve(null)
            }
        } catch (_: Exception) { promise.resolve(null) }
    }
    private fun save(bmp: android.graphics.Bitmap, promise: Promise) {
        try {
            val dir = File(reactApplicationContext.cacheDir, "held").apply { mkdirs() }
            // Two grabs in the same millisecond get the same name; the check on the next line then
            // keeps last from deleting the file just written.
            val f = File(dir, "frame-${System.currentTimeMillis()}.jpg")
            f.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, QUALITY, it) }
            last?.takeIf { it != f }?.delete(); last = f
            promise.resolve("file://${f.absolutePath}")
        } catch (_: Exception) { promise.resolve(null) }
        finally { bmp.recycle() }
    }
    companion object {
        const val NAME = "MelrobexFrame"
        const val MAX_W = 960
        const val QUALITY = 82

        /** The largest shown SurfaceView or TextureView under a shown player
         *  view, or null if there is none. */
        fun surfaceIn(root: android.view.View?): android.view.View? {
            if (root == null) return null
            val found = ArrayList<com.brentvatne.exoplayer.ReactExoplayerView>()
            fun collect(v: android.view.View) {
                if (v is com.brentvatne.exoplayer.ReactExoplayerView) found.add(v)
                if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
            }
            collect(root)
            val surfaces = ArrayList<android.view.View>()
            fun collectSurfaces(v: android.view.View) {
                if (v is android.view.SurfaceView || v is android.view.TextureView) surfaces.add(v)
                if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collectSurfaces(v.getChildAt(i))
            }
            var best: android.view.View? = null
            for (p in found) if (p.isShown) {
                surfaces.clear(); collectSurfaces(p)
                // Strict > keeps the earlier view when two areas are equal.
                for (s in surfaces) if (s.isShown && (best == null || s.width * s.height > best.width * best.height)) best = s
            }
            return best
        }
    }
}
