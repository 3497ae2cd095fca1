/*
 * Builds one object graph around a single BillingClient. The client reports purchase results to
 * PurchaseUpdatedListener, which is given the UpdatePurchaseHandler, and both verifiers end in
 * ReceiptVerifier at validationUrl. loadProducts has to run before purchase, since purchase only
 * launches a flow for skus held in ProductsManager, which BillingAnalytics and the restore mapping
 * read too. restorePurchases sends owned in-app and subscription purchases together to the handler
 * with the restore flag set.
 */
package com.beltatia.platform.services.purchases.google

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.products.ProductsManager
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.SubscriptionVerifier

/**
 * The library's start: joins Google Play billing, receipt verification and the purchase-flow
 * analytics.
 */
class GoogleBillingService(
    context: Context,
    analyticsManager: IAnalyticsManager,
    private val billingListener: BillingListener,
    validationUrl: String,
) {
    private val billingAnalytics = BillingAnalytics(analyticsManager)
    private val productsManager = ProductsManager()
    internal val updatePurchaseHandler: UpdatePurchaseHandler
    internal val purchaseUpdatedListener: PurchaseUpdatedListener
    private val billingClient: BillingClient

    /**
     * Each object is built after what it is given, and the client comes last because it needs the
     * listener. The verifier and the handler share one PurchasedProductsManager and one
     * UnfinishedTransactionsManager, so both see the same state.
     */
    init {
        billingAnalytics.productsManager = productsManager
        val receiptVerifier = ReceiptVerifier(validationUrl)
        val purchasedProductsManager = PurchasedProductsManager()
        val unfinishedTransactionsManager = UnfinishedTransactionsManager()
        val purchaseVerifier = PurchaseVerifier(
            receiptVerifier, billingAnalytics, billingListener, purchasedProductsManager, unfinishedTransactionsManager
        )
        updatePurchaseHandler = UpdatePurchaseHandler(
            billingAnalytics,
            billingListener,
            SubscriptionVerifier(purchaseVerifier),
            purchaseVerifier,
            receiptVerifier,
            purchasedProductsManager,
            unfinishedTransactionsManager,
        )
        purchaseUpdatedListener = PurchaseUpdatedListener(billingAnalytics, billingListener, updatePurchaseHandler)
        billingClient = BillingClient.newBuilder(context).setListener(purchaseUpdatedListener).build()
    }

    fun loadProducts(products: List<PurchaseInfo>) {
        // One query per sku type, so each PurchaseInfo is asked for under the type its
        // isSubscription names; a type with no skus is still queried, with an empty list.
        listOf(SkuType.INAPP to false, SkuType.SUBS to true).forEach { (skuType, isSubscription) ->
            val skus = products.filter { it.isSubscription == isSubscription }.map { it.sku }
            val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build()
            // A null details list adds nothing.
            billingClient.querySkuDetailsAsync(params) { _, skuDetailsList ->
                productsManager.addProducts(skuDetailsList.orEmpty())
            }
        }
    }

    fun purchase(activity: Activity, purchaseInfo: PurchaseInfo, purchaseLocation: String) {
        val productInfo = productsManager.getProductInfo(purchaseInfo.sku)
        // Without loaded details no flow is launched: the sku is reported as SKU_INVALID and
        // purchase returns.
        if (productInfo == null) {
            billingAnalytics.onProductNotLoaded(purchaseInfo.sku)
            billingListener.onPurchaseError(
                PurchaseErrorResult(purchaseInfo.sku, PurchaseErrorType.SKU_INVALID, "The sku ${purchaseInfo.sku} is not loaded")
            )
            return
        }
        // These are set before the flow starts because the result arrives through the client
        // callback, which carries no PurchaseInfo. BillingClient here even calls back inside
        // launchBillingFlow.
        purchaseUpdatedListener.currentProduct = purchaseInfo
        purchaseUpdatedListener.currencyCode = productInfo.currencyCode
        billingAnalytics.onPurchaseStarted(purchaseInfo.sku, purchaseLocation)
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(productInfo.skuDetails).build())
    }

    fun restorePurchases() {
        billingAnalytics.onRestoreRequested()
        // The SUBS query runs inside the INAPP callback, so both lists are in hand before one
        // combined update.
        billingClient.queryPurchasesAsync(SkuType.INAPP) { inappResult, inapps ->
            billingClient.queryPurchasesAsync(SkuType.SUBS) { subsResult, subs ->
                val resultCode = inappResult.responseCode.takeIf { it != BillingResponseCode.OK } ?: subsResult.responseCode
                updatePurchaseHandler.handlePurchasesUpdate(
                    resultCode, mapToDomain(inapps, SkuType.INAPP) + mapToDomain(subs, SkuType.SUBS), true
                )
            }
        }
    }

    /**
     * Currency comes from the loaded details of the purchase's first sku; a purchase
     * PurchaseMapper can't map, because it has no sku, is dropped.
     */
    private fun mapToDomain(purchases: List<Purchase>, skuType: String) = purchases.mapNotNull { purchase ->
        val currencyCode = purchase.skus.firstOrNull()?.let(productsManager::getProductInfo)?.currencyCode
        PurchaseMapper.mapToDomain(purchase, currencyCode ?: "", skuType)
    }
}
