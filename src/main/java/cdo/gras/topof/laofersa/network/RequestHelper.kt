/*
 * Makes the library's HTTP calls to addresses kept in the companion. The first call goes to
 * REDIRECTION_URL and hands the two addresses it parses to onSuccess; the other calls prefix URL,
 * so they reach a server only once URL holds an address. Every call goes through request, which
 * runs on a background coroutine and tries up to REQUEST_LIMIT_TIMES times. It calls onSuccess
 * with the first answer, or onError once after every try has failed. The callbacks therefore run
 * off the main thread, and the code that receives them has to post to the UI itself.
 */
package cdo.gras.topof.laofersa.network

import cdo.gras.topof.app.store.offers.Offer
import cdo.gras.topof.app.store.offers.OfferParser
import cdo.gras.topof.laofersa.core.storage.Decryptor
import cdo.gras.topof.laofersa.feepede.ex
import cdo.gras.topof.laofersa.guengerattisith.Constants
import cdo.gras.topof.laofersa.offerwall.offers.api.OfferwallManager

import java.net.HttpURLConnection
import java.net.URLEncoder

import kotlinx.coroutines.experimental.launch

class RequestHelper {

    fun loadRedirectionServer(onSuccess: (String, String) -> Unit, onError: () -> Unit) =
            request(REDIRECTION_URL, null, { answer ->
                val servers = OfferParser.loadServers(answer)
                if (servers != null) onSuccess(servers.first, servers.second) else onError()
            }, onError)

    // The host's key is the last part of the path
    fun loadOffers(hostPackage: String, onSuccess: (List<Offer>) -> Unit, onError: () -> Unit) =
            request(URL + Constants.URL_OFFERS + OfferwallManager.OFFERS_KEY + "?" + params(Constants.PARAM_PKG to hostPackage), null, { answer ->
                val text = Decryptor.decrypt(answer)
                // A reply that cannot be decrypted counts as an error; decrypted text that is
                // empty gives an empty list.
                if (text != null) onSuccess(OfferParser.convertToOffers(text)) else onError()
            }, onError)

    fun sendCompleteNotification(offerPackage: String, onSuccess: () -> Unit, onError: () -> Unit) =
            request(URL + Constants.URL_COMPLETE + OfferwallManager.OFFERS_KEY,
                    params(Constants.PARAM_INSTALL to offerPackage), { onSuccess() }, onError)

    fun sendReport(email: String, description: String, onSuccess: () -> Unit, onError: () -> Unit) =
            request(URL + Constants.URL_CONTACT,
                    params(Constants.PARAM_EMAIL to email, Constants.PARAM_DESCR to description), { onSuccess() }, onError)

    /**
     * Only the values are URL-encoded: the pair (k, "a b@c") becomes "k=a+b%40c", and several
     * pairs are joined with "&".
     */
    private fun params(vararg pairs: Pair<String, String>) =
            pairs.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }

    // Off the main thread; tried REQUEST_LIMIT_TIMES times before onError. A body makes it a POST.
    private fun request(address: String, body: String?, onSuccess: (String) -> Unit, onError: () -> Unit) = launch {
        // With the default of 3, three failed tries lead to a single onError; a limit of 0 calls
        // onError without sending anything.
        repeat(REQUEST_LIMIT_TIMES) {
            // Only a non-null answer ends the loop; a null one leads to another try.
            val answer = ex({ exchange(address, body) }, { null })
            if (answer != null) {
                onSuccess(answer)
                return@launch
            }
        }
        onError()
    }

    /**
     * Without a body this stays a GET. The whole reply is read as UTF-8, and a failure to connect
     * or read throws to the caller.
     */
    private fun exchange(address: String, body: String?): String {
        val connection = java.net.URL(address).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                // The body has to be written before inputStream is read, because reading sends the
                // request.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // Disconnecting in finally frees the connection even when the read throws.
            connection.disconnect()
        }
    }

    companion object {
        // The offer server's address, given by the redirection server
        var URL: String = ""
        // The redirection server's address
        var REDIRECTION_URL: String = ""
        /**
         * This is a var, so the number of tries can be changed at run time.
         */
        var REQUEST_LIMIT_TIMES: Int = 3
        /**
         * This applies both to connecting and to each read, so a single try can wait up to 15 s at
         * each of these steps.
         */
        private const val TIMEOUT = 15000
    }
}
