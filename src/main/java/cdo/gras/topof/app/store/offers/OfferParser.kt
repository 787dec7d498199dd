/*
 * Turns delimited text into a list of Offer objects, and splits a server string into a pair of two
 * parts.
 */
package cdo.gras.topof.app.store.offers

import cdo.gras.topof.laofersa.feepede.ex
import cdo.gras.topof.laofersa.guengerattisith.Constants

object OfferParser {

    // Offers are separated by TRANSFER_OUTER, the fields of one offer by TRANSFER_INNER.
    fun convertToOffers(source: String): List<Offer> {
        return ArrayList<Offer>().also {
            // Empty input is not split, so the result is an empty list rather than one blank
            // entry.
            if (source.isNotEmpty()) {
                ex {
                    source.split(Constants.TRANSFER_OUTER).forEach { entry ->
                        val fields = entry.split(Constants.TRANSFER_INNER)
                        // Only the first six fields are read, and fields[3] must be an integer;
                        // installed and show always start as true.
                        it.add(
                            Offer(
                                fields[0],
                                fields[1],
                                fields[2],
                                fields[3].toInt(),
                                fields[4],
                                fields[5].toBoolean(),
                                true,
                                true
                            )
                        )
                    }
                }
            }
        }
    }

    fun loadServers(source: String): Pair<String, String>? {
        return ex({
            // Only the first two parts are kept, so "a" + HOST_LIM + "b" becomes Pair("a", "b").
            source.split(Constants.HOST_LIM)
                .let { Pair(it[0], it[1]) }
        }, { null })
    }
}
