/*
 * Takes mapped purchases from a live purchase callback or a restore, and starts verification for
 * each one in state 0. For restores, it reports the purchased products once all of them have
 * finished. Each purchase first triggers onPaymentOk, and subscriptions get their cached expiry
 * time. validate then sends subscriptions to SubscriptionVerifier every time, but sends one-time
 * products to PurchaseVerifier only when ReceiptVerifier has not verified that id or its sku is
 * still marked unfinished. The sku is saved as unfinished before each verifier call, and
 * payment-success analytics are sent only outside restores.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.SubscriptionVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * Clase que maneja la llamada a comprobar las compras en Google
 */
internal class UpdatePurchaseHandler(
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val subscriptionVerifier: SubscriptionVerifier,
    private val purchaseVerifier: PurchaseVerifier,
    private val receiptVerifier: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager,
) {

    /**
     * A non-OK code stops processing here. A restore gets a failure callback with an empty list,
     * while a live purchase gets nothing further from this method.
     */
    fun handlePurchasesUpdate(resultCode: Int, purchasesList: List<PurchaseCompat>, isPurchaseRestore: Boolean) {
        Logger.log(this, "handlePurchasesUpdate resultCode: ${BillingResponse.getByCode(resultCode).label}")
        if (resultCode != BillingResponseCode.OK) {
            if (isPurchaseRestore) {
                billingAnalytics.onRestoreFailed(resultCode, "failed")
                billingListener.onPurchasesRestoreFinished(false, emptyList())
            }
            return
        }

        // Unconfined starts the coroutine on the calling thread, so this method can return before
        // verification ends once a verifier suspends. The scope is not stored anywhere.
        CoroutineScope(Dispatchers.Unconfined).launch {
            val jobs = arrayListOf<Deferred<Unit>>()
            purchasesList.forEach { purchase ->
                //  Solo se procesan las compras con estado 0 (compradas)
                if (purchase.purchaseState == 0) {
                    // Each eligible purchase runs in its own async child, so verifications can
                    // interleave.
                    jobs.add(async {
                        processOKPurchase(purchase, isPurchaseRestore)
                    })
                }
            }

            // Waiting for every child keeps the restore callback below from firing before each
            // verification has returned.
            jobs.awaitAll()

            if (isPurchaseRestore) {
                // When no purchase is in state 0, jobs is empty and this still reports success
                // with whatever the manager currently holds.
                billingListener.onPurchasesRestoreFinished(true, purchasedProductsManager.getPurchasedProducts())
            }
        }
    }

    private suspend fun processOKPurchase(purchase: PurchaseCompat, isPurchaseRestore: Boolean) {
        // onPaymentOk fires before validation, even for a one-time purchase that validate then
        // skips as already verified.
        billingListener.onPaymentOk(purchase.sku, purchase.orderId)
        if (purchase.isSubscription) {
            // The expiry comes from the local cache, keyed by sku, not from the purchase itself.
            purchase.subscriptionExpireTime = SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime(purchase.sku)
        }
        validate(purchase, isPurchaseRestore)
    }

    private suspend fun validate(purchase: PurchaseCompat, isPurchaseRestore: Boolean) {
        if (purchase.isSubscription) {
            //  Guardamos la información antes de empezar a verificar
            unfinishedTransactionsManager.saveUnfinishedTransaction(purchase.sku)
            //  Informamos del pago y la verificación
            sendPaymentSucceededEvent(purchase, isPurchaseRestore)
            //  Validamos la suscripción
            subscriptionVerifier.validateSubscription(purchase, isPurchaseRestore)
        } else {
            // Example: a purchase whose id is already in the verified list and whose sku is not in
            // the unfinished list is skipped entirely. If its sku is still listed as unfinished,
            // it is verified again.
            val unfinishedTransactions = unfinishedTransactionsManager.getUnfinishedTransactions()
            // Verified purchases are matched by purchase id, while unfinished transactions are
            // matched by sku.
            val isPurchaseCompleted = receiptVerifier.getVerifiedPurchases().any { it.id == purchase.id }

            //  Solo validamos si no está verificada o si su transacción quedó sin terminar
            if (!isPurchaseCompleted || unfinishedTransactions.contains(purchase.sku)) {
                //  Guardamos la información antes de empezar a verificar
                unfinishedTransactionsManager.saveUnfinishedTransaction(purchase.sku)
                //  Informamos del pago y la verificación
                sendPaymentSucceededEvent(purchase, isPurchaseRestore)
                //  Validamos la compra
                purchaseVerifier.validatePurchase(purchase, isPurchaseRestore)
            }
        }
    }

    /**
     * Informar que la compra fue realizada de manera satisfactoria
     */
    private fun sendPaymentSucceededEvent(purchase: PurchaseCompat, isPurchaseRestore: Boolean) {
        // Restores skip this event, so only live purchases report a successful payment.
        if (!isPurchaseRestore) {
            billingAnalytics.onPaymentSucceeded(purchase.sku, purchase.orderId, purchase.purchaseTime)
        }
    }

}
