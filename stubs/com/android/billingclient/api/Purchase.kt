/* Stand-in for the Google Play Billing Library's Purchase, read from its JSON text. */
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val skus: List<String> = listOfNotNull(json.optString("productId").ifEmpty { null })
    val orderId: String = json.optString("orderId")
    val purchaseTime: Long = json.optLong("purchaseTime")
    val purchaseToken: String = json.optString("purchaseToken")
}
