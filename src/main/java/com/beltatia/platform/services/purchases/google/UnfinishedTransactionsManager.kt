package com.beltatia.platform.services.purchases.google

import java.util.concurrent.CopyOnWriteArraySet

/** Skus saved before their verification starts, removed once the server has answered. */
internal class UnfinishedTransactionsManager {
    private val unfinishedTransactions = CopyOnWriteArraySet<String>()

    fun saveUnfinishedTransaction(sku: String) {
        unfinishedTransactions.add(sku)
    }

    fun removeUnfinishedTransaction(sku: String) {
        unfinishedTransactions.remove(sku)
    }

    fun getUnfinishedTransactions(): Set<String> = unfinishedTransactions.toSet()
}
