/*
 * Receives each named analytics event with its string parameters.
 */
package com.beltatia.platform.services.analytics

interface IAnalyticsManager {
    fun sendEvent(name: String, params: Map<String, String>)
}
