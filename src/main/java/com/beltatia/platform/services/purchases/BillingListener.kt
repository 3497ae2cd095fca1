/*
 * Callbacks through which the service reports a paid purchase, a purchase error and the end of a
 * restore.
 */
package com.beltatia.platform.services.purchases

import com.beltatia.platform.services.purchases.google.PurchaseCompat

interface BillingListener {
    fun onPaymentOk(sku: String, orderId: String)
    fun onPurchaseError(error: PurchaseErrorResult)
    fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseCompat>)
}
