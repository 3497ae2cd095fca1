/*
 * A sku to load or buy; isSubscription selects the SUBS query in loadProducts.
 */
package com.beltatia.platform.services.purchases

data class PurchaseInfo(val sku: String, val isSubscription: Boolean = false)
