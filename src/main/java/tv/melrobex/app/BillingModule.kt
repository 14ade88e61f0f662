package tv.melrobex.app

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tells JS whether this install holds a purchase. Only Play Store builds ask Google Play; every
 * other build is never paid and resolves false at once. Anything short of a PURCHASED purchase
 * reported by Play (no service, setup failure, disconnect, error, timeout) resolves false.
 */
class BillingModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    override fun getName() = NAME

    @ReactMethod
    fun owned(promise: Promise) {
        if (!BuildConfig.PLAY_STORE) {
            promise.resolve(false)
            return
        }
        askPlay(promise)
    }

    /** The Play Store build's path: resolves [promise] exactly once. */
    internal fun askPlay(promise: Promise) {
        val done = AtomicBoolean(false)
        var client: BillingClient? = null
        val main = Handler(Looper.getMainLooper())
        lateinit var timeout: Runnable
        fun finish(paid: Boolean) {
            if (!done.compareAndSet(false, true)) return
            main.removeCallbacks(timeout)
            promise.resolve(paid)
            runCatching { client?.endConnection() }
        }
        timeout = Runnable { finish(false) }
        try {
            val c = BillingClient.newBuilder(context.applicationContext)
                // Purchases are not made here; updates are ignored.
                .setListener { _, _ -> }
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build()
            client = c
            main.postDelayed(timeout, TIMEOUT_MS)
            c.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        Log.i(TAG, "setup ${result.responseCode}")
                        finish(false)
                        return
                    }
                    try {
                        val params = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP).build()
                        c.queryPurchasesAsync(params) { r, purchases ->
                            finish(r.responseCode == BillingClient.BillingResponseCode.OK &&
                                purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED })
                        }
                    } catch (e: Exception) {
                        finish(false)
                    }
                }

                override fun onBillingServiceDisconnected() = finish(false)
            })
        } catch (e: Exception) {
            Log.w(TAG, "play: ${e.javaClass.simpleName}")
            finish(false)
        }
    }

    companion object {
        const val NAME = "MelrobexBilling"
        private const val TAG = "MELROBEX_BILLING"
        /** Play that never answers counts as unpaid after this long. */
        private const val TIMEOUT_MS = 15_000L
    }
}
