/*
 * PurchaseVerifier adds each purchase the server finds valid; getPurchasedProducts hands out a
 * copy.
 */
package com.beltatia.platform.services.purchases.google

import java.util.concurrent.CopyOnWriteArrayList

/** The validated purchases, one entry per purchase token. */
internal class PurchasedProductsManager {
    private val purchasedProducts = CopyOnWriteArrayList<PurchaseCompat>()

    fun addPurchasedProduct(purchase: PurchaseCompat) {
        // Removing the old entry first keeps one entry per token, and the newest moves to the end.
        purchasedProducts.removeIf { it.id == purchase.id }
        purchasedProducts.add(purchase)
    }

    fun getPurchasedProducts(): List<PurchaseCompat> = purchasedProducts.toList()
}
