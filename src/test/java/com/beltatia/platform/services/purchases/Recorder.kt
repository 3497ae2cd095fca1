/*
 * Serves as both analytics manager and billing listener in tests. Callbacks are marked in the same
 * ordered list as the events, which await polls.
 */
package com.beltatia.platform.services.purchases

import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Records analytics events (by the name after the stage prefix) and listener callbacks. */
class Recorder : IAnalyticsManager, BillingListener {
    val events = CopyOnWriteArrayList<String>()
    /**
     * Only the latest parameters per event name are kept.
     */
    val params = ConcurrentHashMap<String, Map<String, String>>()
    val errors = CopyOnWriteArrayList<PurchaseErrorResult>()
    /**
     * Volatile, so a result set on another thread is seen by the polling test thread.
     */
    @Volatile var restoreResult: Pair<Boolean, List<PurchaseCompat>>? = null

    override fun sendEvent(name: String, params: Map<String, String>) {
        // substringAfter drops everything up to the first underscore; a name without one is kept
        // whole.
        this.params[name.substringAfter('_')] = params
        events += name.substringAfter('_')
    }

    override fun onPaymentOk(sku: String, orderId: String) {
        events += "PaymentOk"
    }

    override fun onPurchaseError(error: PurchaseErrorResult) {
        errors += error
    }

    override fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseCompat>) {
        restoreResult = success to purchases
        events += "RestoreFinished"
    }

    fun count(event: String) = events.count { it == event }

    /**
     * Polls every 10 ms until the event has occurred the given number of times, failing with
     * IllegalStateException after 10 s.
     */
    fun await(event: String, times: Int = 1) {
        val end = System.currentTimeMillis() + 10_000
        while (count(event) < times) {
            check(System.currentTimeMillis() < end) { "No $event in $events" }
            Thread.sleep(10)
        }
    }
}
