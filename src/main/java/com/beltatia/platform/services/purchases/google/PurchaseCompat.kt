package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient.SkuType

/**
 * A purchase as the library sees it: id is the purchase token, purchaseState the raw state of the
 * purchase's JSON (0 purchased, 4 pending) and receiptType its sku type.
 */
data class PurchaseCompat(
    val sku: String,
    val orderId: String,
    val id: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val currencyCode: String,
    val receiptType: String,
    var subscriptionExpireTime: Long? = null,
) {
    val isSubscription get() = receiptType == SkuType.SUBS
}
