/*
 * Names Play billing response codes; getByCode turns a raw code into its entry, whose label is the
 * entry's name.
 */
package com.beltatia.platform.services.purchases.google

internal enum class BillingResponse(val code: Int) {
    SERVICE_TIMEOUT(-3),
    FEATURE_NOT_SUPPORTED(-2),
    SERVICE_DISCONNECTED(-1),
    OK(0),
    USER_CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8),
    UNKNOWN(Int.MIN_VALUE);

    val label get() = name

    companion object {
        /**
         * A code without an entry, such as 12, gives UNKNOWN.
         */
        fun getByCode(code: Int) = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
