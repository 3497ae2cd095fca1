/*
 * A single instance, held by the companion and shared by every getInstance caller, which
 * SubscriptionVerifier fills with the expiry the server reports.
 */
package com.beltatia.platform.services.purchases.google

import java.util.concurrent.ConcurrentHashMap

/** Expiry time by sku of the validated subscriptions. */
internal class SubscriptionCache private constructor() {
    private val expirationTimes = ConcurrentHashMap<String, Long>()

    fun getCachedSubscriptionExpirationTime(sku: String): Long? = expirationTimes[sku]

    fun cacheSubscriptionExpirationTime(sku: String, expirationTime: Long) {
        // A newer report for the same sku overwrites the old expiry.
        expirationTimes[sku] = expirationTime
    }

    companion object {
        private val instance = SubscriptionCache()

        fun getInstance() = instance
    }
}
