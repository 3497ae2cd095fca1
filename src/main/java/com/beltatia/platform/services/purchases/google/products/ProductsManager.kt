/*
 * Holds loaded product details by sku. loadProducts fills it, and purchase, the restore mapping
 * and BillingAnalytics read price and currency from it.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.SkuDetails
import java.util.concurrent.ConcurrentHashMap

class ProductsManager {
    class ProductInfo(val skuDetails: SkuDetails) {
        val price get() = skuDetails.price
        val currencyCode get() = skuDetails.priceCurrencyCode
    }

    private val products = ConcurrentHashMap<String, ProductInfo>()

    fun addProducts(skuDetailsList: List<SkuDetails>) {
        // Details for a sku already held replace the old ones.
        skuDetailsList.forEach { products[it.sku] = ProductInfo(it) }
    }

    fun getProductInfo(sku: String): ProductInfo? = products[sku]
}
