/*
 * Stand-in for the purchase-validation server, on 127.0.0.1 at a free port. It takes the receipt
 * that ReceiptVerifier posts and answers valid only for a token among the billing stand-in's paid
 * purchases; a subscription expires 30 days after its purchase time.
 */
package validationserver

import com.android.billingclient.api.BillingClient
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

class ValidationServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/validate"

    init {
        server.createContext("/validate") { exchange ->
            val receipt = JSONObject(exchange.requestBody.bufferedReader().readText())
            val paid = BillingClient.paidPurchases.firstOrNull { it.purchaseToken == receipt.getString("token") }
            val answer = JSONObject().put("valid", paid != null)
            if (paid == null) {
                answer.put("errorCode", 404).put("errorReason", "Unknown purchase token")
            } else if (receipt.getString("type") == BillingClient.SkuType.SUBS) {
                answer.put("expiryTime", paid.purchaseTime + TimeUnit.DAYS.toMillis(30))
            }
            val body = answer.toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)
}
