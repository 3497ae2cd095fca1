/*
 * Drives the billing service as an app would and prints what comes back. Two products are listed
 * in BillingClient and loaded, a purchase is tried for a listed sku and for an unlisted one, and
 * purchases are restored. Then an MBridgeVideoView's first child and the view itself are clicked,
 * and the view's log lines are printed. The analytics manager and listener only print, so the run
 * shows events without asserting them.
 */
import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.SkuDetails
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.google.GoogleBillingService
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.mbridge.msdk.video.module.MBridgeVideoView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import validationserver.ValidationServer

/** Runs the library as an app would, on the Google Play and validation server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BillingExample {
    @Test
    fun run() {
        val server = ValidationServer().apply { start() }
        BillingClient.listedProducts += SkuDetails("coins_100", SkuType.INAPP, "€0.99", "EUR")
        BillingClient.listedProducts += SkuDetails("vip_monthly", SkuType.SUBS, "€4.99", "EUR")
        val analytics = object : IAnalyticsManager {
            override fun sendEvent(name: String, params: Map<String, String>) = println("event $name $params")
        }
        val listener = object : BillingListener {
            override fun onPaymentOk(sku: String, orderId: String) = println("paid $sku $orderId")
            override fun onPurchaseError(error: PurchaseErrorResult) = println("error $error")
            override fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseCompat>) =
                println("restore finished $success $purchases")
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val service = GoogleBillingService(activity, analytics, listener, server.url)
        // BillingClient answers querySkuDetailsAsync within the call, so both products are loaded
        // before the purchases below.
        service.loadProducts(listOf(PurchaseInfo("coins_100"), PurchaseInfo("vip_monthly", isSubscription = true)))
        // The example adds no paid purchase to BillingClient, so this flow comes back as
        // USER_CANCELED, which reaches the listener as an error.
        service.purchase(activity, PurchaseInfo("coins_100"), "shop")
        // never_listed was never loaded, so purchase reports SKU_INVALID without launching a
        // billing flow.
        service.purchase(activity, PurchaseInfo("never_listed"), "shop")
        service.restorePurchases()
        server.stop()

        val videoView = MBridgeVideoView(activity)
        activity.setContentView(videoView)
        videoView.getChildAt(0).performClick()
        videoView.performClick()
        ShadowLog.getLogsForTag("MBridgeVideoView").forEach { println("log ${it.msg}") }
    }
}
