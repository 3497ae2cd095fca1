/*
 * Receives Google Play Billing purchase callbacks and turns each response code into either domain
 * purchases for UpdatePurchaseHandler or a PurchaseErrorResult for BillingListener. On OK, each
 * Purchase is mapped through PurchaseMapper using currencyCode and a subs/inapp type taken from
 * currentProduct. Pending ones are reported as errors but still forwarded, and the list is passed
 * on with the restore flag off. Every other code reports an error for currentProduct.sku, and
 * cancellations and generic failures are also logged to BillingAnalytics. The caller must set
 * currentProduct and currencyCode before the flow starts, because a BillingResult names no
 * product.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

internal class PurchaseUpdatedListener(
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchaseHandler: UpdatePurchaseHandler
) : PurchasesUpdatedListener {

    /**
     * Product of the purchase flow in progress. Every error branch reports its sku, and on OK its
     * isSubscription picks the type for every purchase in the callback, so a stale value mislabels
     * both.
     */
    var currentProduct: PurchaseInfo = PurchaseInfo("unknown")
    /**
     * Passed unchanged to PurchaseMapper for each purchase on OK.
     */
    var currencyCode: String = ""

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val resultCode = billingResult.responseCode
        // getByCode turns the numeric code into a readable label, used only for this log line.
        Logger.log(this, "onPurchasesUpdated resultCode: ${BillingResponse.getByCode(resultCode).label}")

        when (resultCode) {
            BillingResponseCode.OK -> {
                // mapNotNull drops purchases that PurchaseMapper maps to null. A null purchases
                // list becomes an empty list, which still reaches handlePurchasesUpdate.
                val purchaseCompats = purchases?.mapNotNull { purchase ->
                    // Si es una suscripción, mapear como SUBS, si no como INAPP
                    val skuType = if (currentProduct.isSubscription) "subs" else "inapp"
                    val purchaseCompat = PurchaseMapper.mapToDomain(purchase, currencyCode, skuType)

                    // Estado 4: compra pendiente, el pago todavía no está autorizado
                    if (purchaseCompat?.purchaseState == 4) {
                        // Only the error is reported here. The handler still receives the object
                        // but skips it, since it processes only state 0.
                        billingListener.onPurchaseError(
                            PurchaseErrorResult(
                                purchaseCompat.sku,
                                PurchaseErrorType.PURCHASE_PENDING,
                                "The purchase of ${purchaseCompat.sku} is waiting for the payment in a later date."
                            )
                        )
                    }

                    purchaseCompat // tenga o no el pago autorizado agregamos el objeto
                } ?: emptyList()

                // false marks this as a live purchase rather than a restore, so the handler sends
                // payment-success analytics and no restore-finished callback.
                purchaseHandler.handlePurchasesUpdate(resultCode, purchaseCompats, false)
            }
            BillingResponseCode.USER_CANCELED -> {
                Logger.log(this, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
                // Cancellations are recorded in analytics as cancels, not as payment failures as
                // in the generic branch.
                billingAnalytics.onPurchaseCanceled(currentProduct.sku)
                billingListener.onPurchaseError(
                    PurchaseErrorResult(
                        currentProduct.sku,
                        PurchaseErrorType.USER_CANCELED,
                        "User canceled the purchase of ${currentProduct.sku}"
                    )
                )
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // No analytics event is sent for this case; only the listener hears of it.
                billingListener.onPurchaseError(
                    PurchaseErrorResult(
                        currentProduct.sku,
                        PurchaseErrorType.PRODUCT_ALREADY_OWNED,
                        "The player already have purchase the sku ${currentProduct.sku}, " +
                            "if you want to purchase again set the sku as a consumable."
                    )
                )
            }
            BillingResponseCode.ITEM_UNAVAILABLE -> {
                val errorMsg = "Item unavailable, please make sure the app is at least in the alpha track and the version code is equal or bigger than the published app. ResultCode: $resultCode"
                Logger.log(this, errorMsg)
                billingListener.onPurchaseError(
                    PurchaseErrorResult(
                        currentProduct.sku,
                        PurchaseErrorType.SKU_INVALID,
                        errorMsg
                    )
                )
            }
            else -> {
                // DEVELOPER_ERROR counts as pending only when its debug message contains the
                // exact, case-sensitive text "pending purchase". Any other DEVELOPER_ERROR falls
                // through to the generic failure.
                if (resultCode == BillingResponseCode.DEVELOPER_ERROR && billingResult.debugMessage.contains("pending purchase")) {
                    billingListener.onPurchaseError(
                        PurchaseErrorResult(
                            currentProduct.sku,
                            PurchaseErrorType.PURCHASE_PENDING,
                            billingResult.debugMessage
                        )
                    )
                } else {
                    sendGenericError(currentProduct.sku, resultCode, billingResult)
                }
            }
        }
    }

    /**
     * Records the failure in analytics with the code and debug message, then reports FAILED. For
     * example, code 6 (ERROR) with debug message m yields "Failed to make a purchase with code 6
     * and message m".
     */
    private fun sendGenericError(sku: String, resultCode: Int, billingResult: BillingResult) {
        billingAnalytics.onPaymentFailed(sku, resultCode, billingResult.debugMessage)
        billingListener.onPurchaseError(
            PurchaseErrorResult(
                currentProduct.sku,
                PurchaseErrorType.FAILED,
                "Failed to make a purchase with code $resultCode and message ${billingResult.debugMessage}"
            )
        )
    }
}
