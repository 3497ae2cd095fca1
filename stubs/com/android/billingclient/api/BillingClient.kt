/*
 * Stand-in for the Google Play Billing Library's BillingClient: a store where nothing is ever paid.
 * Whoever plays the store lists its products in listedProducts; only test code adds paidPurchases.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private lateinit var listener: PurchasesUpdatedListener
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        listener.onSkuDetailsResponse(
            BillingResult(BillingResponseCode.OK),
            listedProducts.filter { it.type == params.skuType && it.sku in params.skusList }
        )
    }

    /**
     * The Play library needs startConnection and reports to the PurchasesUpdatedListener later,
     * after its purchase screen. This stub calls the listener before returning, with USER_CANCELED
     * when no paid purchase matches.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val paid = paidPurchases.firstOrNull { params.skuDetails.sku in it.skus }
        if (paid == null) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null)
        } else {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(paid))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(
            BillingResult(BillingResponseCode.OK),
            paidPurchases.filter { purchase -> listedProducts.any { it.type == skuType && it.sku in purchase.skus } }
        )
    }

    companion object {
        val listedProducts: MutableList<SkuDetails> = CopyOnWriteArrayList()
        internal val paidPurchases: MutableList<Purchase> = CopyOnWriteArrayList()

        fun newBuilder(context: Context) = Builder()
    }
}
