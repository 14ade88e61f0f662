package tv.melrobex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import tv.melrobex.stubs.JvmReactHost
import com.facebook.react.ReactApplication

/**
 * bin/start: the app launched as Android launches it, with Robolectric as the host. Reads the
 * system properties launch.uri, launch.keys (KEY or KEY:long, comma separated), launch.then
 * (a second URI for onNewIntent) and launch.png (the window as launched), then prints the launch options, the events sent
 * to JS and the app's log lines.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class Launch {
  @Test fun launch() {
    val uri = System.getProperty("launch.uri").orEmpty()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    if (uri.isNotEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri))
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity = controller.get()
    System.getProperty("launch.png")?.takeIf { it.isNotEmpty() }?.let { path ->
      val view = activity.window.decorView
      val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
      view.draw(Canvas(bitmap))
      File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
      println("window: $path (${bitmap.width}x${bitmap.height})")
    }
    for (key in System.getProperty("launch.keys").orEmpty().split(',').filter { it.isNotBlank() }) {
      val code = KeyEvent.keyCodeFromString("KEYCODE_" + key.substringBefore(':'))
      val down = SystemClock.uptimeMillis()
      activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
      if (key.endsWith(":long")) {
        for (repeat in 1..14) {
          ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
          activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, repeat))
        }
      }
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
      activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
    }
    System.getProperty("launch.then")?.takeIf { it.isNotEmpty() }?.let {
      controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
    }
    ShadowLooper.idleMainLooper(6000, TimeUnit.MILLISECONDS)
    val host = (activity.application as ReactApplication).reactHost as JvmReactHost
    val options = host.surfaces.last().launchOptions
    println("== launch options\n" + options?.keySet()?.sorted()?.joinToString("\n") { k ->
      val v = options.get(k)
      "$k = " + if (v is android.os.Bundle) v.keySet().sorted().joinToString(", ", "{", "}") { "$it=${v.get(it)}" } else "$v"
    })
    println("== events sent to JS\n" + host.context.events.joinToString("\n") { "${it.first} ${it.second ?: ""}" })
    println("== log\n" + ShadowLog.getLogs().filter { it.tag != "JS" }.joinToString("\n") { "${it.tag}: ${it.msg}" })
  }
}
