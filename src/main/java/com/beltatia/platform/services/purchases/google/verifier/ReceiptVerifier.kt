/*
 * verify posts one purchase to validationUrl on the IO dispatcher and returns an Answer. A 200
 * reply is parsed for its verdict, while any other status or an IOException comes back unanswered.
 * Purchases found valid are also kept in verifiedPurchases.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.google.PurchaseCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Posts receipts to the validation server and keeps the purchases it validated.
 */
internal class ReceiptVerifier(private val validationUrl: String) {

    /** answered is false when the server could not be reached or did not answer 200. */
    class Answer(
        val answered: Boolean,
        val valid: Boolean,
        val errorCode: Int,
        val errorReason: String,
        val expiryTime: Long?,
    )

    /**
     * A purchase verified valid twice is held twice; getVerifiedPurchases returns a copy.
     */
    private val verifiedPurchases = CopyOnWriteArrayList<PurchaseCompat>()

    fun getVerifiedPurchases(): List<PurchaseCompat> = verifiedPurchases.toList()

    suspend fun verify(purchase: PurchaseCompat): Answer = withContext(Dispatchers.IO) {
        try {
            val connection = URL(validationUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            val receipt = JSONObject()
                .put("sku", purchase.sku)
                .put("token", purchase.id)
                .put("type", purchase.receiptType)
            connection.outputStream.use { it.write(receipt.toString().toByteArray()) }
            // Any status but 200, say 500, gives answered=false with that code and the status
            // message, so PurchaseVerifier treats it like an unreachable server.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return@withContext Answer(false, false, connection.responseCode, connection.responseMessage, null)
            }
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val valid = json.getBoolean("valid")
            if (valid) verifiedPurchases.add(purchase)
            // A missing errorCode reads as 0, and expiryTime stays null unless the reply has it.
            Answer(
                true,
                valid,
                json.optInt("errorCode"),
                json.optString("errorReason"),
                if (json.has("expiryTime")) json.getLong("expiryTime") else null,
            )
        } catch (e: IOException) {
            // An IOException, such as a refused connection, gives code -1 and the exception's text
            // as the reason.
            Answer(false, false, -1, e.toString(), null)
        }
    }
}
