/*
 * Reports billing analytics events for two flows: buying a product and restoring past purchases.
 * Each buy flow keeps one record per sku in a map. The record is created on first need with price
 * and currency from the products manager, filled in by the payment and receipt-validation
 * callbacks, and sent as a string map with every event; the end events clear it. The restore flow
 * uses a single record that is reset on each restore request and rewritten by each purchase event.
 * Error events add an error code and reason to the payload, and productsManager must be assigned
 * before any call that creates buy data.
 */
package com.beltatia.platform.services.purchases.analytics

import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.products.ProductsManager

class BillingAnalytics(
    private val analyticsManager: IAnalyticsManager,
) {
    private companion object {
        /**
         * Every event name is this prefix, then a stage prefix, then the event's own name, e.g.
         * "purchases:FlowStart_PurchaseStarted".
         */
        const val EVENT_PREFIX = "purchases:"

        const val START_PREFIX = "FlowStart_"
        const val PRE_VALIDATION_PREFIX = "PreValidation_"
        const val SERVER_RESPONSE_PREFIX = "ServiceResponse_"
        const val POST_VALIDATION_PREFIX = "PostValidation_"
        const val STATUS_PREFIX = "PostValidationStatus_"
        const val END_PREFIX = "FlowEnd_"
    }

    /**
     * setupBuyData reads this whenever a sku has no record, so calling it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var productsManager: ProductsManager

    /**
     * Keyed by sku. A null value and a missing key both mean no flow is in progress; the end
     * events store null rather than removing the key.
     */
    private var buyFlowData: MutableMap<String, BuyFlowAnalyticsData?> = mutableMapOf()

    /**
     * Replaced on each restore request; every later restore event writes its purchase into this
     * same record.
     */
    private var restoreFlowData: RestoreFlowAnalyticsData = RestoreFlowAnalyticsData()

    fun setupBuyData(sku: String, purchaseLocation: String) {
        // A record is built only when none exists, so the first caller's purchaseLocation sticks.
        // Example: onPurchaseStarted("gem", "shop") followed by onConsumeRequested("gem") keeps
        // "shop", not "late consume".
        if (buyFlowData[sku] == null) {
            // When no product info comes back, currency and price are both recorded as "Unknown".
            val productInfo = productsManager.getProductInfo(sku)
            buyFlowData[sku] = BuyFlowAnalyticsData(
                sku = sku,
                purchaseLocation = purchaseLocation,
                currency = productInfo?.currencyCode ?: "Unknown",
                price = productInfo?.price ?: "Unknown",
            )
        }
    }

    //Purchase Flow
    fun onPurchaseStarted(sku: String, purchaseLocation: String) {
        setupBuyData(sku, purchaseLocation)
        // Setup runs first, so even the first event of a flow carries price and currency.
        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${START_PREFIX}PurchaseStarted",
            buyFlowData[sku]?.toMap() ?: mapOf()
        )
    }

    fun onPaymentSucceeded(sku: String, transactionId: String, transactionTimestamp: Long) {
        // If no flow was started for this sku, a record is created here with location "pending
        // purchase"; an existing record keeps its original location.
        setupBuyData(sku, "pending purchase")
        buyFlowData[sku]?.transactionId = transactionId
        // The timestamp is stored as its decimal string because every payload value is a string.
        buyFlowData[sku]?.transactionDate = transactionTimestamp.toString()

        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${PRE_VALIDATION_PREFIX}PaymentSucceeded",
            buyFlowData[sku]?.toMap() ?: mapOf()
        )
    }

    /**
     * No record is created here, so for a sku with no flow this event is sent with an empty
     * payload.
     */
    fun onProductNotLoaded(sku: String) {
        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${PRE_VALIDATION_PREFIX}ProductNotLoaded",
            buyFlowData[sku]?.toMap() ?: mapOf()
        )
    }

    fun onPurchaseCanceled(sku: String) {
        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${PRE_VALIDATION_PREFIX}PurchaseCancelled",
            buyFlowData[sku]?.toMap() ?: mapOf()
        )
    }

    fun onPaymentFailed(sku: String, errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${PRE_VALIDATION_PREFIX}PaymentFailed",
            getDataWithError(
                buyFlowData[sku]?.toMap() ?: mapOf(), errorCode, errorReason
            )
        )
    }

    fun onReceiptValidated(purchase: PurchaseCompat) {
        // Only an existing record is updated; with no record, the purchase's fields are not sent
        // and the payload is empty.
        buyFlowData[purchase.sku]?.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime.toString(),
            purchase.receiptType
        )

        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${SERVER_RESPONSE_PREFIX}ReceiptValidated",
            buyFlowData[purchase.sku]?.toMap() ?: mapOf()
        )
    }

    fun onReceiptNotValidated(purchase: PurchaseCompat, errorCode: Int, errorReason: String) {
        buyFlowData[purchase.sku]?.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime.toString(),
            purchase.receiptType
        )

        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${SERVER_RESPONSE_PREFIX}ReceiptNotValidated",
            getDataWithError(
                buyFlowData[purchase.sku]?.toMap() ?: mapOf(), errorCode, errorReason
            )
        )
    }

    fun onFailedToValidate(
        purchase: PurchaseCompat,
        errorCode: Int,
        errorReason: String
    ) {
        buyFlowData[purchase.sku]?.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime.toString(),
            purchase.receiptType
        )

        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${SERVER_RESPONSE_PREFIX}FailedToValidate",
            getDataWithError(
                buyFlowData[purchase.sku]?.toMap() ?: mapOf(), errorCode, errorReason
            )
        )
    }

    fun onConsumeRequested(sku: String) {
        // Consume can be requested for a sku with no flow in progress; such a record is created
        // with location "late consume".
        setupBuyData(sku, "late consume")
        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${POST_VALIDATION_PREFIX}ConsumeRequested",
            buyFlowData[sku]?.toMap() ?: mapOf()
        )
    }

    fun onConsumeSucceeded(sku: String) {
        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${STATUS_PREFIX}ConsumeSucceeded",
            buyFlowData[sku]?.toMap() ?: mapOf()
        )
    }

    fun onConsumeFailed(sku: String, errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${STATUS_PREFIX}ConsumeFailed",
            getDataWithError(
                buyFlowData[sku]?.toMap() ?: mapOf(), errorCode, errorReason
            )
        )
    }

    fun onPurchaseSucceeded(sku: String) {
        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${END_PREFIX}PurchaseSucceeded",
            buyFlowData[sku]?.toMap() ?: mapOf()
        )
        // Clearing after the end event means the next purchase of the same sku starts fresh, with
        // a new price lookup and location.
        buyFlowData[sku] = null
    }

    fun onPurchaseFailed(sku: String, errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${END_PREFIX}PurchaseFailed",
            getDataWithError(
                buyFlowData[sku]?.toMap() ?: mapOf(), errorCode, errorReason
            )
        )
        // Cleared after failure as well, so a retry of the same sku starts with a new record.
        buyFlowData[sku] = null
    }

    //RestorePurchases
    fun onRestoreRequested() {
        // A fresh record keeps fields from a previous restore out of the new one.
        restoreFlowData = RestoreFlowAnalyticsData()
        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${START_PREFIX}RestoreRequested",
            restoreFlowData.toMap()
        )
    }

    fun onRestoreReceiptValidated(purchase: PurchaseCompat) {
        // Each purchase overwrites the shared record's fields, so the payload reflects the most
        // recent purchase handled.
        restoreFlowData.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime.toString(),
            purchase.receiptType
        )

        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${SERVER_RESPONSE_PREFIX}RestoreReceiptValidated",
            restoreFlowData.toMap()
        )
    }

    fun onRestoreReceiptNotValidated(
        purchase: PurchaseCompat,
        errorCode: Int,
        errorReason: String
    ) {
        restoreFlowData.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime.toString(),
            purchase.receiptType
        )

        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${SERVER_RESPONSE_PREFIX}RestoreReceiptNotValidated",
            getDataWithError(restoreFlowData.toMap(), errorCode, errorReason)
        )
    }

    fun onRestoreFailedToValidate(
        purchase: PurchaseCompat,
        errorCode: Int,
        errorReason: String
    ) {
        restoreFlowData.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime.toString(),
            purchase.receiptType
        )

        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${SERVER_RESPONSE_PREFIX}RestoreFailedToValidate",
            getDataWithError(restoreFlowData.toMap(), errorCode, errorReason)
        )
    }

    fun onRestoreSucceeded(purchase: PurchaseCompat) {
        restoreFlowData.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime.toString(),
            purchase.receiptType
        )

        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${END_PREFIX}RestoreSucceeded",
            restoreFlowData.toMap()
        )
    }

    /**
     * No purchase is passed in; the payload holds whatever the last restore event wrote into the
     * record.
     */
    fun onRestoreFailed(errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent(
            "${EVENT_PREFIX}${END_PREFIX}RestoreFailed",
            getDataWithError(restoreFlowData.toMap(), errorCode, errorReason)
        )
    }

    private fun getDataWithError(
        data: Map<String, String>,
        errorCode: Int,
        errorReason: String
    ): Map<String, String> {
        // With map plus, right-hand entries win on equal keys, so a data key named errorCode or
        // errorReason would replace the error values. Example: code 3, reason "timeout" and data
        // {sku=gem} give {errorCode=3, errorReason=timeout, sku=gem}.
        return mapOf("errorCode" to errorCode.toString(), "errorReason" to errorReason) + data
    }
}
