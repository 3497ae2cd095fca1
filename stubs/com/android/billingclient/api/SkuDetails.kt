/* Stand-in for the Google Play Billing Library's SkuDetails. */
package com.android.billingclient.api

class SkuDetails(val sku: String, val type: String, val price: String, val priceCurrencyCode: String)
