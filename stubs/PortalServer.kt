/*
 * Stand-in for the recharge portal's API server, which can't be had here: a small working
 * replacement, own code, that keeps its state in memory and computes every answer from the
 * request. The tests and the start run it on the port of the app's base_url setting.
 */
package stubs

import com.google.gson.Gson
import com.ri.rechargeportal.domain.operators.model.OperatorDataItemResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import java.net.InetSocketAddress
import java.net.URI
import java.util.Base64

object PortalServer {
    /** The number-series table: the first four digits of a mobile number tell its operator. */
    private val series = mapOf(
        "9876" to OperatorDataItemResponse("1", "Airtel", "airtel.png", "Prepaid"),
        "7000" to OperatorDataItemResponse("2", "Jio", "jio.png", "Prepaid"),
        "8888" to OperatorDataItemResponse("3", "Vi", "vi.png", "Prepaid"),
        "9415" to OperatorDataItemResponse("4", "BSNL", "bsnl.png", "Prepaid")
    )
    val operators = series.values.toList()

    /** The retailer: profile fields as the app reads them, wallet balance and PIN. */
    var profile = mutableMapOf<String, String>()
    var wallet = 0.0
    var pin = ""
    private val images = mutableMapOf<String, ByteArray>()
    private var lastRechargeId = 0
    private val gson = Gson()
    private val tenDigits = Regex("\\d{10}")
    private var server: HttpServer? = null

    fun start(baseUrl: String) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("localhost", URI(baseUrl).port), 0).apply {
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (code, body) = when (path) {
            "/api/profile" -> 200 to if (exchange.requestMethod == "GET") profileAnswer() else updateProfile(exchange)
            "/api/operator" -> exchange.requestURI.query.orEmpty().substringAfter("number=")
                .let { number -> series[number.take(4)]?.takeIf { number.matches(tenDigits) } }
                ?.let { 200 to it } ?: (404 to failure("No operator for this number"))
            "/api/recharge" -> 200 to recharge(gson.fromJson(exchange.requestBody.reader(), Map::class.java))
            else -> images[path]?.let { 200 to it } ?: (404 to failure("Not found"))
        }
        val bytes = body as? ByteArray ?: gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "image/jpeg" else "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun failure(message: String) = mapOf("status" to "Failure", "message" to message)

    private fun profileAnswer() = profile + ("status" to "Success")

    /** Multipart fields name, email, mobile, whatsApp, birthDate and an optional image part. */
    private fun updateProfile(exchange: HttpExchange): Map<String, String> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val fields = mutableMapOf<String, String>()
        var image: ByteArray? = null
        MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"").substringBefore('"')
                if (name == "image") image = part.body.readByteArray() else fields[name] = part.body.readUtf8()
            }
        }
        val whatsApp = fields["whatsApp"].orEmpty()
        val error = when {
            fields["name"].isNullOrBlank() -> "Name is required"
            !fields["email"].orEmpty().matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> "Invalid email"
            !fields["mobile"].orEmpty().matches(tenDigits) -> "Invalid mobile number"
            whatsApp.isNotEmpty() && !whatsApp.matches(tenDigits) -> "Invalid WhatsApp number"
            image == null && profile["profileImage"].isNullOrEmpty() -> "Profile image is required"
            else -> null
        }
        if (error != null) return failure(error)
        profile.putAll(fields)
        image?.let {
            val path = "/images/${images.size + 1}.jpg"
            images[path] = it
            profile["profileImage"] = "http://" + exchange.requestHeaders.getFirst("Host") + path
        }
        return profileAnswer()
    }

    /** Checks the request; debits the wallet ("Pending"), or asks for the payment gateway when it is short. */
    private fun recharge(request: Map<*, *>): Map<String, Any?> {
        val amount = (request["amount"] as? String)?.toDoubleOrNull() ?: 0.0
        val tPin = request["tPin"] as? String
        val error = when {
            !(request["mobile"] as? String).orEmpty().matches(tenDigits) -> "Invalid mobile number"
            amount <= 0 -> "Invalid amount"
            operators.none { it.id == request["operator"] } -> "Unknown operator"
            tPin != null && tPin != pin -> "Wrong PIN"
            else -> null
        }
        if (error != null) return failure(error)
        if (amount > wallet) {
            val payload = Base64.getEncoder().encodeToString(gson.toJson(request).toByteArray())
            return mapOf("status" to "PaymentGateway", "amount" to request["amount"], "encData" to payload)
        }
        wallet -= amount
        return mapOf("status" to "Pending", "rechargeId" to "RC${++lastRechargeId}", "message" to "Recharge is pending")
    }
}
