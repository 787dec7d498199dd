package cdo.gras.topof.laofersa.offerwall.offers

import android.content.Context
import android.util.Base64

import cdo.gras.topof.app.store.offers.Offer
import cdo.gras.topof.laofersa.core.storage.OfferStorage
import cdo.gras.topof.laofersa.feepede.ex

import kotlinx.coroutines.experimental.launch

class OffersManager(private val context: Context) {

    /**
     * Offers the saved list already knows keep their show and installed flags, so a completed
     * offer stays hidden. The pictures load afterwards, one onPicture each.
     */
    fun compareWithNew(newOffers: List<Offer>, onReady: () -> Unit, onPicture: () -> Unit) {
        val saved = OfferStorage.getOffers(context)
        newOffers.forEach { offer ->
            saved.firstOrNull { it.pkg == offer.pkg }?.let {
                offer.show = it.show
                offer.installed = it.installed
            }
        }
        // offers is replaced before onReady, so the listener sees the new list.
        offers = newOffers
        // This first save stores icon names. The pictures replace them only in the save after
        // loading.
        OfferStorage.saveOffers(context, offers)
        onReady()
        loadPictures(newOffers, onPicture)
    }

    // The icon's name is replaced by the picture in Base64; the list is saved once all have loaded
    private fun loadPictures(newOffers: List<Offer>, onPicture: () -> Unit) = launch {
        newOffers.forEach { offer ->
            ex {
                // A failed picture is skipped, keeps its name, and gets no onPicture call.
                val bytes = java.net.URL(PICTURES_SERVER + offer.icon).readBytes()
                offer.icon = Base64.encodeToString(bytes, Base64.DEFAULT)
                onPicture()
            }
        }
        // This saves offers, which may by now be a newer list than newOffers.
        OfferStorage.saveOffers(context, offers)
    }

    companion object {
        var offers: List<Offer> = listOf()
        var PICTURES_SERVER: String = ""

        /**
         * getPackageInfo throws for a package that is not installed, which gives false.
         */
        fun checkIfAppInstalled(context: Context, pkg: String): Boolean = ex({
            context.packageManager.getPackageInfo(pkg, 0)
            true
        }, { false })
    }
}
