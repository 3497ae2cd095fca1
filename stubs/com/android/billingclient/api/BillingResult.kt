/* Stand-in for the Google Play Billing Library's BillingResult. */
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String = "")
