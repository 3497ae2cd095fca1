/*
 * setData fills all five transaction fields from one purchase at once, and subclasses such as
 * BuyFlowAnalyticsData put their own keys on top of toMap.
 */
package com.beltatia.platform.services.purchases.analytics

/**
 * The fields of a flow's analytics events; toMap() holds each field that is set.
 */
open class RestoreFlowAnalyticsData {
    var sku: String? = null
    var currency: String? = null
    var transactionId: String? = null
    var transactionDate: String? = null
    var receiptType: String? = null

    fun setData(sku: String, currency: String, orderId: String, purchaseTime: String, receiptType: String) {
        this.sku = sku
        this.currency = currency
        transactionId = orderId
        transactionDate = purchaseTime
        this.receiptType = receiptType
    }

    /**
     * Keys keep the listed order; with only sku and currency set, for example, the map has just
     * those two keys.
     */
    open fun toMap(): Map<String, String> = listOf(
        "sku" to sku,
        "currency" to currency,
        "transactionId" to transactionId,
        "transactionDate" to transactionDate,
        "receiptType" to receiptType,
    ).mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
}
