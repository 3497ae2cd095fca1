/* Stand-ins for the Google Play Billing Library's SkuDetailsParams and BillingFlowParams, each its own builder. */
package com.android.billingclient.api

class SkuDetailsParams {
    var skusList = listOf<String>()
    var skuType = BillingClient.SkuType.INAPP
    fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }
    fun setType(skuType: String) = apply { this.skuType = skuType }
    fun build() = this

    companion object {
        fun newBuilder() = SkuDetailsParams()
    }
}

class BillingFlowParams {
    lateinit var skuDetails: SkuDetails
    fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
    fun build() = this

    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}
