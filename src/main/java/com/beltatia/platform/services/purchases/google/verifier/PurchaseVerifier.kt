/*
 * isPurchaseRestore picks the restore set or the buy set of analytics events. The answer's three
 * outcomes (valid, refused, unanswered) decide what is stored and whether the listener hears an
 * error. A purchase answered either way leaves UnfinishedTransactionsManager, and only a valid one
 * enters PurchasedProductsManager. SubscriptionVerifier hooks in through onValidated to take the
 * expiry.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.UnfinishedTransactionsManager

/**
 * Asks the receipt verifier about a purchase and ends its flow with the answer.
 */
internal class PurchaseVerifier(
    private val receiptVerifier: ReceiptVerifier,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager,
) {

    /**
     * onValidated runs only for a valid answer and before the purchase is stored, so an expiry it
     * sets is on the stored entry.
     */
    suspend fun validatePurchase(
        purchase: PurchaseCompat,
        isPurchaseRestore: Boolean,
        onValidated: (ReceiptVerifier.Answer) -> Unit = {},
    ) {
        val answer = receiptVerifier.verify(purchase)
        when {
            answer.valid -> {
                onValidated(answer)
                purchasedProductsManager.addPurchasedProduct(purchase)
                unfinishedTransactionsManager.removeUnfinishedTransaction(purchase.sku)
                if (isPurchaseRestore) {
                    billingAnalytics.onRestoreReceiptValidated(purchase)
                    billingAnalytics.onRestoreSucceeded(purchase)
                } else {
                    billingAnalytics.onReceiptValidated(purchase)
                    billingAnalytics.onPurchaseSucceeded(purchase.sku)
                }
                // A valid answer ends here, so the listener gets no call from this method, neither
                // onPaymentOk nor an error.
                return
            }
            // Refused: the sku leaves the unfinished set just as a valid one does, and unlike the
            // buy flow a refused restore sends no PurchaseFailed.
            answer.answered -> {
                unfinishedTransactionsManager.removeUnfinishedTransaction(purchase.sku)
                if (isPurchaseRestore) {
                    billingAnalytics.onRestoreReceiptNotValidated(purchase, answer.errorCode, answer.errorReason)
                } else {
                    billingAnalytics.onReceiptNotValidated(purchase, answer.errorCode, answer.errorReason)
                    billingAnalytics.onPurchaseFailed(purchase.sku, answer.errorCode, answer.errorReason)
                }
            }
            // The unfinished transaction stays, so the next update validates again.
            isPurchaseRestore -> billingAnalytics.onRestoreFailedToValidate(purchase, answer.errorCode, answer.errorReason)
            else -> {
                billingAnalytics.onFailedToValidate(purchase, answer.errorCode, answer.errorReason)
                billingAnalytics.onPurchaseFailed(purchase.sku, answer.errorCode, answer.errorReason)
            }
        }
        // Refused and unanswered checks both end here with FAILED. For an unreachable server,
        // errorReason is the IOException's text from ReceiptVerifier.
        billingListener.onPurchaseError(
            PurchaseErrorResult(
                purchase.sku,
                PurchaseErrorType.FAILED,
                "The receipt of ${purchase.sku} was not validated: ${answer.errorReason}"
            )
        )
    }
}
