/*
 * Checks which parameters BillingAnalytics attaches to buy-flow and restore-flow events. A
 * Recorder serves as analytics manager, and the ProductsManager holds only gems. Each assertion
 * reads the latest map the Recorder kept for an event name.
 */
package com.beltatia.platform.services.purchases.analytics

import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.SkuDetails
import com.beltatia.platform.services.purchases.Recorder
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.products.ProductsManager
import org.junit.Assert.assertEquals
import org.junit.Test

class BillingAnalyticsTest {
    private val recorder = Recorder()
    private val analytics = BillingAnalytics(recorder).apply {
        productsManager = ProductsManager().apply { addProducts(listOf(SkuDetails("gems", SkuType.INAPP, "€1.99", "EUR"))) }
    }

    private fun purchase(sku: String) = PurchaseCompat(sku, "GPA.$sku", "token", 1000, 0, "EUR", SkuType.INAPP)

    @Test
    fun buyFlowCarriesProductAndTransactionUntilFlowEnd() {
        analytics.onPurchaseStarted("gems", "shop")
        assertEquals(
            mapOf("sku" to "gems", "currency" to "EUR", "purchaseLocation" to "shop", "price" to "€1.99"),
            recorder.params["PurchaseStarted"]
        )
        // coins isn't in the ProductsManager, so price and currency come out as Unknown.
        analytics.onPurchaseStarted("coins", "shop")
        assertEquals("Unknown", recorder.params["PurchaseStarted"]!!["price"])
        assertEquals("Unknown", recorder.params["PurchaseStarted"]!!["currency"])

        // transactionDate carries the purchase time as text, so 1000 becomes "1000".
        analytics.onPaymentSucceeded("gems", "GPA.1", 1000)
        assertEquals("GPA.1", recorder.params["PaymentSucceeded"]!!["transactionId"])
        assertEquals("1000", recorder.params["PaymentSucceeded"]!!["transactionDate"])

        // The error code 6 is sent as "6", beside the sku and reason.
        analytics.onPurchaseFailed("gems", 6, "declined")
        val failed = recorder.params["PurchaseFailed"]!!
        assertEquals(listOf("gems", "6", "declined"), listOf(failed["sku"], failed["errorCode"], failed["errorReason"]))

        // A new buy flow after the failure starts over with its own location.
        analytics.onPurchaseStarted("gems", "offer")
        assertEquals("offer", recorder.params["PurchaseStarted"]!!["purchaseLocation"])
    }

    @Test
    fun restoreFlowKeepsTheLastPurchaseUntilRequestedAgain() {
        analytics.onRestoreRequested()
        analytics.onRestoreReceiptValidated(purchase("gems"))
        analytics.onRestoreReceiptValidated(purchase("vip"))
        // The restore failure carries the sku of the last validated receipt, vip, not the first.
        analytics.onRestoreFailed(3, "unavailable")
        assertEquals("vip", recorder.params["RestoreFailed"]!!["sku"])
        assertEquals("3", recorder.params["RestoreFailed"]!!["errorCode"])

        // A new restore request starts with no fields, so its event has no parameters.
        analytics.onRestoreRequested()
        assertEquals(emptyMap<String, String>(), recorder.params["RestoreRequested"])
    }
}
