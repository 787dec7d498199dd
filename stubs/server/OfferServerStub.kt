/*
 * Stand-in for the maker's redirection and offer servers, which can't be had: a small HTTP server
 * (the JDK's com.sun.net.httpserver) on a loopback port, started in-process by the example and
 * the tests with the offers and pictures they give it. The names it answers under come from
 * Constants, and the offers it sends are encrypted with the Encryption stub.
 */
package stubs

import cdo.gras.topof.app.store.offers.Offer
import cdo.gras.topof.laofersa.guengerattisith.Constants
import com.sun.net.httpserver.HttpServer
import se.simbio.encryption.Encryption
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class OfferServerStub(private val key: String, private val offers: List<Offer>, private val pictures: Map<String, ByteArray>) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val address = "http://" + server.address.hostString + ":" + server.address.port
    // Where RequestHelper.REDIRECTION_URL points
    val redirectionUrl = "$address/"
    // Packages of the offers reported completed
    val completions = CopyOnWriteArrayList<String>()
    // Support reports: email and description
    val reports = CopyOnWriteArrayList<Pair<String, String>>()

    init {
        handle("/") { _, _ -> address + Constants.HOST_LIM + address + PICTURES }
        handle(PICTURES) { name, _ -> pictures[name] }
        handle(Constants.URL_OFFERS) { askedKey, _ ->
            if (askedKey == key) encryption.encrypt(offers.joinToString(Constants.TRANSFER_OUTER) {
                listOf(it.name, it.pkg, it.keywords, it.price, it.icon, it.rate).joinToString(Constants.TRANSFER_INNER)
            }) else null
        }
        handle(Constants.URL_COMPLETE) { askedKey, params ->
            if (askedKey == key) completions.add(params[Constants.PARAM_INSTALL]).toString() else null
        }
        handle(Constants.URL_CONTACT) { _, params ->
            reports.add(Pair(params[Constants.PARAM_EMAIL]!!, params[Constants.PARAM_DESCR]!!)).toString()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    // The answer gets the rest of the path and the query and form parameters; null answers 404
    private fun handle(prefix: String, answer: (String, Map<String, String>) -> Any?) = server.createContext(prefix) { exchange ->
        val params = (exchange.requestURI.rawQuery.orEmpty() + "&" + exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                .split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = answer(exchange.requestURI.path.removePrefix(prefix), params)
        val bytes = body as? ByteArray ?: body?.toString()?.toByteArray()
        exchange.sendResponseHeaders(if (bytes == null) 404 else 200, if (bytes == null) -1 else bytes.size.toLong())
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    companion object {
        private const val PICTURES = "/pictures/"
        // Decryptor's key, salt and all-zero IV
        private val encryption = Encryption.getDefault(Constants.ENCRYPT_KEY, Constants.ENCRYPT_SALT, ByteArray(16))
    }
}
