/*
 * Kinds of purchase failure a PurchaseErrorResult carries to the listener.
 */
package com.beltatia.platform.services.purchases

enum class PurchaseErrorType {
    PURCHASE_PENDING,
    USER_CANCELED,
    PRODUCT_ALREADY_OWNED,
    SKU_INVALID,
    FAILED,
}
