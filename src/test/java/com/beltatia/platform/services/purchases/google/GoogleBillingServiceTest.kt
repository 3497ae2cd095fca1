/*
 * Drives GoogleBillingService against BillingClient and a local ValidationServer and checks the
 * Recorder's events, errors and restore result. BillingClient's product and paid lists live in its
 * companion object, so setUp clears them before listing gems (in-app) and vip (subscription).
 * Tests whose outcome depends on the server await an event before asserting; the others assert at
 * once.
 */
package com.beltatia.platform.services.purchases.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.Recorder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import validationserver.ValidationServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GoogleBillingServiceTest {
    private val server = ValidationServer()
    private val recorder = Recorder()
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    /**
     * Lazy, so the service is first built in setUp after server.start(), which is when server.url
     * is read.
     */
    private val service by lazy { GoogleBillingService(activity, recorder, recorder, server.url) }

    @Before
    fun setUp() {
        BillingClient.listedProducts.clear()
        BillingClient.paidPurchases.clear()
        BillingClient.listedProducts += SkuDetails("gems", SkuType.INAPP, "€1.99", "EUR")
        BillingClient.listedProducts += SkuDetails("vip", SkuType.SUBS, "€4.99", "EUR")
        server.start()
        service.loadProducts(listOf(PurchaseInfo("gems"), PurchaseInfo("vip", isSubscription = true)))
    }

    @After
    fun tearDown() = server.stop()

    /** Test code alone makes a purchase paid. */
    private fun paid(sku: String) = purchase(sku).also { BillingClient.paidPurchases += it }

    /**
     * The JSON gives productId, orderId GPA.<sku>, purchaseTime 1000 and token token-<sku>; state
     * 4 makes the purchase pending.
     */
    private fun purchase(sku: String, state: Int = 0) = Purchase(
        """{"productId":"$sku","orderId":"GPA.$sku","purchaseTime":1000,"purchaseToken":"token-$sku","purchaseState":$state}""",
        "signature"
    )

    private fun errorTypes() = recorder.errors.map { it.type }

    @Test
    fun productNotLoadedIsInvalid() {
        // Since this is the only expected event, loading products in setUp records none.
        service.purchase(activity, PurchaseInfo("never_listed"), "shop")
        assertEquals(listOf("ProductNotLoaded"), recorder.events)
        assertEquals(listOf(PurchaseErrorType.SKU_INVALID), errorTypes())
    }

    @Test
    fun paidPurchaseIsValidatedOnceWithItsFlowData() {
        paid("gems")
        service.purchase(activity, PurchaseInfo("gems"), "shop")
        recorder.await("PurchaseSucceeded")
        val validated = recorder.params["ReceiptValidated"]!!
        assertEquals(listOf("EUR", "shop", "GPA.gems"), listOf(validated["currency"], validated["purchaseLocation"], validated["transactionId"]))

        // A second buy of the already validated gems still reaches onPaymentOk but is not
        // validated again.
        service.purchase(activity, PurchaseInfo("gems"), "shop")
        assertEquals(2, recorder.count("PaymentOk"))
        assertEquals(1, recorder.count("ReceiptValidated"))
    }

    @Test
    fun unreachableServerLeavesThePurchaseToValidateAgain() {
        // With the server stopped, every verify call ends in an IOException, the unanswered case.
        server.stop()
        val update = { service.purchaseUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(paid("gems"))) }
        update()
        recorder.await("PurchaseFailed")
        assertEquals(1, recorder.count("FailedToValidate"))
        // The second update validates the same purchase again, giving a second FailedToValidate.
        update()
        recorder.await("FailedToValidate", 2)
        assertEquals(listOf(PurchaseErrorType.FAILED, PurchaseErrorType.FAILED), errorTypes())
    }

    @Test
    fun restoreFinishesWithBothPurchasesAndRevalidatesSubscriptions() {
        paid("gems")
        paid("vip")
        service.restorePurchases()
        recorder.await("RestoreFinished")
        val (success, purchases) = recorder.restoreResult!!
        assertEquals(true, success)
        assertEquals(setOf("gems", "vip"), purchases.map { it.sku }.toSet())
        // The server-given expiry lands on the subscription: purchaseTime 1000 plus 30 days.
        assertEquals(1000 + TimeUnit.DAYS.toMillis(30), purchases.single { it.isSubscription }.subscriptionExpireTime)
        // A restore sends no PaymentSucceeded.
        assertEquals(0, recorder.count("PaymentSucceeded"))

        service.restorePurchases()
        recorder.await("RestoreFinished", 2)
        // The first restore validates both receipts, and the second validates only the
        // subscription again: 2 + 1 = 3.
        assertEquals(3, recorder.count("RestoreReceiptValidated"))
    }

    @Test
    fun failedRestoreFinishesEmpty() {
        // Called directly with ERROR (6) and no purchases, so the restore ends without any server
        // call and can be asserted at once.
        service.updatePurchaseHandler.handlePurchasesUpdate(BillingResponse.ERROR.code, emptyList(), true)
        assertEquals(listOf("RestoreFailed", "RestoreFinished"), recorder.events)
        assertEquals(false to emptyList<PurchaseCompat>(), recorder.restoreResult)
    }

    @Test
    fun purchaseUpdateHandsOnMappedPurchasesAndFailsUnpaidOnes() {
        val noSku = Purchase("""{"orderId":"GPA.none","purchaseToken":"none"}""", "signature")
        service.purchaseUpdatedListener.onPurchasesUpdated(
            BillingResult(BillingResponseCode.OK), listOf(purchase("vip", state = 4), noSku, purchase("gems"))
        )
        recorder.await("PurchaseFailed")
        // vip in state 4 fails as pending without validation, and noSku leaves no event or error.
        // gems, never passed to paid, is refused by the server.
        assertEquals(listOf("PaymentOk", "PaymentSucceeded", "ReceiptNotValidated", "PurchaseFailed"), recorder.events)
        assertEquals(listOf("vip" to PurchaseErrorType.PURCHASE_PENDING, "gems" to PurchaseErrorType.FAILED), recorder.errors.map { it.sku to it.type })
    }

    @Test
    fun purchaseUpdateErrorsReachTheListener() {
        val listener = service.purchaseUpdatedListener
        listener.currentProduct = PurchaseInfo("gems")
        // The two DEVELOPER_ERROR results differ only by message: "has a pending purchase" maps to
        // PURCHASE_PENDING and other text to FAILED. The last case uses
        // BillingResponse.ERROR.code, 6, since BillingClient.BillingResponseCode here has no
        // ERROR.
        val cases = listOf(
            BillingResult(BillingResponseCode.USER_CANCELED) to PurchaseErrorType.USER_CANCELED,
            BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED) to PurchaseErrorType.PRODUCT_ALREADY_OWNED,
            BillingResult(BillingResponseCode.ITEM_UNAVAILABLE) to PurchaseErrorType.SKU_INVALID,
            BillingResult(BillingResponseCode.DEVELOPER_ERROR, "has a pending purchase") to PurchaseErrorType.PURCHASE_PENDING,
            BillingResult(BillingResponseCode.DEVELOPER_ERROR, "bad request") to PurchaseErrorType.FAILED,
            BillingResult(BillingResponse.ERROR.code, "error") to PurchaseErrorType.FAILED,
        )
        cases.forEach { (result, _) -> listener.onPurchasesUpdated(result, null) }
        assertEquals(cases.map { it.second }, errorTypes())
        assertEquals(setOf("gems"), recorder.errors.map { it.sku }.toSet())
        // There are six errors but only three events: one PurchaseCancelled and two PaymentFailed.
        assertEquals(listOf("PurchaseCancelled", "PaymentFailed", "PaymentFailed"), recorder.events)
    }
}
