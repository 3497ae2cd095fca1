/*
 * Buy-flow analytics fields: the restore fields with sku and currency set at construction, plus
 * purchaseLocation and price, which toMap always adds.
 */
package com.beltatia.platform.services.purchases.analytics

class BuyFlowAnalyticsData(
    sku: String,
    private val purchaseLocation: String,
    currency: String,
    private val price: String,
) : RestoreFlowAnalyticsData() {
    init {
        this.sku = sku
        this.currency = currency
    }

    override fun toMap() = super.toMap() + mapOf("purchaseLocation" to purchaseLocation, "price" to price)
}
