package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.SubscriptionCache

/**
 * Validates a subscription like any purchase, and caches the expiry time the server gives it.
 */
internal class SubscriptionVerifier(private val purchaseVerifier: PurchaseVerifier) {

    suspend fun validateSubscription(purchase: PurchaseCompat, isPurchaseRestore: Boolean) {
        purchaseVerifier.validatePurchase(purchase, isPurchaseRestore) { answer ->
            answer.expiryTime?.let {
                purchase.subscriptionExpireTime = it
                SubscriptionCache.getInstance().cacheSubscriptionExpirationTime(purchase.sku, it)
            }
        }
    }
}
