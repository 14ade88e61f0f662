package tv.melrobex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

// Tracks the default network's capabilities via ConnectivityManager and reports online state to JS.
class ConnectivityModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = NAME

  // Resolves the current online state; falls back to true if it cannot be determined.
  @ReactMethod
  fun current(promise: Promise) {
    try {
      promise.resolve(now())
    } catch (_: Exception) {
      promise.resolve(true)
    }
  }

  private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
  private var callback: ConnectivityManager.NetworkCallback? = null
  @Volatile private var last: Boolean? = null
  // Set by onBlockedStatusChanged, cleared when the network is lost.
  @Volatile private var blocked = false

  @ReactMethod
  fun start() {
    val cm = this.cm ?: return
    // Repeated calls are no-ops while registered.
    if (callback != null) return
    val c = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) = changed()
      override fun onLost(network: Network) {
        // The blocked flag belonged to the lost network and must not carry over.
        blocked = false
        changed()
      }
      override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = changed()
      override fun onUnavailable() = changed()
      override fun onBlockedStatusChanged(network: Network, isBlocked: Boolean) {
        blocked = isBlocked
        changed()
      }
    }
    try {
      cm.registerDefaultNetworkCallback(c)
      // Set only after registration succeeds, so a failed start can be retried and invalidate
      // never unregisters an unregistered callback.
      callback = c
    } catch (_: Exception) {}
    // Reports the state at once, even if registration failed; a matching later callback is
    // deduplicated.
    changed()
  }

  private fun now(): Boolean {
    // Without a ConnectivityManager the state is unknown and treated as online.
    val cm = this.cm ?: return true
    // The system reports the default network as blocked for this app.
    if (blocked) return false
    val net = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(net) ?: return false
    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
    // A network behind a captive portal counts as offline.
    return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
  }

  private fun changed() {
    val online = try {
      now()
    } catch (_: Exception) {
      true
    }
    // Capability callbacks repeat with the same result, so only a change is emitted. last starts
    // null, so the first call always emits.
    if (online == last) return
    last = online
    try {
      context
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT, online)
    } catch (_: Exception) {}
  }

  override fun invalidate() {
    callback?.let { c ->
      try { cm?.unregisterNetworkCallback(c) } catch (_: Exception) {}
    }
    // Cleared so a later start registers again.
    callback = null
    super.invalidate()
  }

  companion object {
    const val NAME = "MelrobexNet"
    const val EVENT = "melrobexOnline"
  }
}
