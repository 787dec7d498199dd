/*
 * Stores the offer list as one Java-serialized object in a file under the app's data directory,
 * and reads it back. getOffers and saveOffers open their streams through getIS and getOS, which
 * find the file through path. Each step hands ex a second lambda that gives null, an empty list or
 * false.
 */
package cdo.gras.topof.laofersa.core.storage

import android.content.Context
import cdo.gras.topof.laofersa.feepede.ex
import cdo.gras.topof.laofersa.guengerattisith.Constants
import cdo.gras.topof.app.store.offers.Offer
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object OfferStorage {

    private fun getIS(context: Context, dest: String): ObjectInputStream? {
        return ex({
            ObjectInputStream(FileInputStream(path(context, dest)))
        }, {
            null
        })
    }

    private fun getOS(context: Context, dest: String): ObjectOutputStream? {
        return ex({
            ObjectOutputStream(FileOutputStream(path(context, dest)))
        }, {
            null
        })
    }

    // Resolves dest relative to the app's data directory
    private fun path(context: Context, dest: String): String? {
        return ex({
            // dest is appended to the data directory as it stands, so it must start with its own
            // path separator.
            context.packageManager.getPackageInfo(context.packageName, 0).applicationInfo.dataDir + dest
        }, {
            null
        })
    }

    fun getOffers(context: Context): List<Offer> {
        // If no stream can be opened, the result is null, and casting null to the non-null
        // List<Offer> throws.
        return ex({
            (getIS(
                context,
                Constants.OFFERS_PATH
            )?.use { it.readObject() } as List<Offer>)
        }, {
            listOf()
        })
    }

    fun saveOffers(context: Context, offers: List<Offer>): Boolean {
        return ex({
            getOS(context, Constants.OFFERS_PATH)?.use {
                it.writeObject(offers)
                true
            } ?: false
        }, {
            false
        })
    }


}
