/*
 * Turns a Play Purchase into a PurchaseCompat, keeping only its first sku.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.Purchase
import org.json.JSONObject

internal object PurchaseMapper {
    /**
     * Returns null for a purchase with no sku. purchaseState is read from the raw JSON, where a
     * missing key gives 0, the purchased state.
     */
    fun mapToDomain(purchase: Purchase, currencyCode: String, skuType: String): PurchaseCompat? {
        val sku = purchase.skus.firstOrNull() ?: return null
        return PurchaseCompat(
            sku = sku,
            orderId = purchase.orderId,
            id = purchase.purchaseToken,
            purchaseTime = purchase.purchaseTime,
            purchaseState = JSONObject(purchase.originalJson).optInt("purchaseState"),
            currencyCode = currencyCode,
            receiptType = skuType,
        )
    }
}
