/*
 * Shows a YouTube trailer full screen. onCreate checks the video id, builds a WebView and loads an
 * inline HTML page that creates the IFrame player and starts playback once it is ready. Key
 * presses reach the page through evaluateJavascript calling its toggle() function. The lifecycle
 * methods pause, resume and finally blank and destroy the same WebView, held in webRef.
 */
package tv.melrobex.app

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Plays a YouTube trailer, given by video id, in a full-screen WebView
 * running the YouTube IFrame player.
 */
class TrailerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra(EXTRA_ID)
        // The id is placed inside a JavaScript string in page(), so only ids matching ID are
        // loaded; a missing or mismatched id finishes the activity before any view is built.
        if (id == null || !ID.matches(id)) {
            finish()
            return
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val web = WebView(this)
        web.setBackgroundColor(Color.BLACK)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Lets the page start playback without a user gesture.
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.webChromeClient = object : WebChromeClient() {
            // The player's console output goes to logcat.
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                Log.i("MELROBEX_TRAILER", m.message())
                return true
            }
        }
        web.isFocusable = false
        setContentView(web)
        // Using ORIGIN as the base URL gives the page the same origin it passes to the player in
        // playerVars.
        web.loadDataWithBaseURL(ORIGIN, page(id), "text/html", "utf-8", null)
        webRef = web
    }

    // Back keeps its default handling; OK, Enter and play/pause toggle
    // playback on key up. Everything else goes to the default handling.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
        // Key-down events of every key go to default handling, so each press toggles only once, on
        // release.
        if (event.action != KeyEvent.ACTION_UP) return super.dispatchKeyEvent(event)
        return when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                webRef?.evaluateJavascript("toggle()", null)
                true
            }
            else -> super.dispatchKeyEvent(event)
        }
    }

    override fun onResume() {
        super.onResume()
        // Undoes onPause's pause of the WebView when the user comes back.
        webRef?.onResume()
    }

    override fun onPause() {
        super.onPause()
        webRef?.onPause()
        // When finishing, the player is torn down here instead of waiting for onDestroy;
        // destroyPlayer nulls webRef, so the later call does nothing.
        if (isFinishing) destroyPlayer()
    }

    override fun onDestroy() {
        destroyPlayer()
        super.onDestroy()
    }

    private fun destroyPlayer() {
        webRef?.let {
            it.loadUrl("about:blank")
            it.destroy()
        }
        webRef = null
    }

    private var webRef: WebView? = null

    companion object {
        const val EXTRA_ID = "id"
        private const val ORIGIN = "https://player-host.example"
        val ID = Regex("^[\\w-]{11}$")

        /**
         * toggle() pauses when the player state is 1 (playing), plays otherwise, and does nothing
         * until the player exists; console lines from onReady, onStateChange and onError reach
         * logcat through onConsoleMessage.
         */
        fun page(id: String) = """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}#p{position:fixed;inset:0;width:100%;height:100%}</style></head>
<body><div id="p"></div><script src="https://www.youtube.com/iframe_api"></script><script>
var player;function onYouTubeIframeAPIReady(){player=new YT.Player('p',{width:'100%',height:'100%',videoId:'$id',
playerVars:{autoplay:1,controls:0,rel:0,playsinline:1,modestbranding:1,origin:'$ORIGIN'},
events:{onReady:function(e){e.target.playVideo();console.log('P927 ready')},onStateChange:function(e){console.log('P927 state '+e.data)},onError:function(e){console.log('P927 error '+e.data)}}})}
function toggle(){if(!player||!player.getPlayerState)return;player.getPlayerState()==1?player.pauseVideo():player.playVideo()}
</script></body></html>"""
    }
}
