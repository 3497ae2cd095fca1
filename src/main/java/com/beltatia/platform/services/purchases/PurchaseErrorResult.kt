/*
 * A failed purchase: its sku, error kind and readable message.
 */
package com.beltatia.platform.services.purchases

data class PurchaseErrorResult(val sku: String, val type: PurchaseErrorType, val message: String)
