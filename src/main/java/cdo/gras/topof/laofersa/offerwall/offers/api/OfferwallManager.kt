/*
 * Opens an offer list screen, loads offers into it and reports completed offers to the host app.
 * The constructor copies the key and currency into shared companion fields and registers a
 * receiver for completion broadcasts. showOfferwall starts OffersActivity, then a coroutine polls
 * until the activity calls attach. After that it loads the redirection server if needed, then the
 * offers, and refreshes the screen. A completion broadcast for an installed offer clears its
 * flags, saves the list, notifies the server and passes the offer's price to the subscribed
 * listener.
 */
package cdo.gras.topof.laofersa.offerwall.offers.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import cdo.gras.topof.laofersa.ui.offers.OffersActivity
import cdo.gras.topof.laofersa.guengerattisith.Constants
import cdo.gras.topof.laofersa.offerwall.offers.OffersManager
import cdo.gras.topof.laofersa.common.utils.Utils
import cdo.gras.topof.laofersa.core.storage.OfferStorage
import cdo.gras.topof.laofersa.network.RequestHelper

import java.lang.ref.WeakReference

import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

class OfferwallManager(private val externalContext: Context,
                       private val externalPackage: String, offersKey: String,
                       appCurrency: String) {
    private val requestHelper = RequestHelper()
    private val offersManager = OffersManager(externalContext)
    /**
     * Set by subscribeForCompletionEvents; while it is null, every completion broadcast is ignored
     * and offers stay marked installed.
     */
    private var offersCompletionListener: ((Int) -> Unit)? = null

    init {
        // These are companion fields, so every instance shares them and the newest constructor
        // call wins.
        OFFERS_KEY = offersKey
        CURRENCY = appCurrency

        externalContext.registerReceiver(CompletionReceiver(),
                IntentFilter(Constants.ACTION_COMPLETE))
    }

    inner class CompletionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val pkg = intent?.getStringExtra(Constants.EXTRA_PKG)
            // A missing or empty package extra drops the broadcast.
            if (pkg != null && pkg.isNotEmpty() && offersCompletionListener != null)
                checkOffer(pkg)
        }
    }

    private fun checkOffer(pkg: String) {
        val offer = OffersManager.offers.firstOrNull { it.pkg == pkg }
        // Only an offer already flagged installed counts; a broadcast for any other package causes
        // no save, request or reward.
        if (offer == null || !offer.installed)
            return
        OffersManager.offers.firstOrNull { it.pkg == offer.pkg }?.also {
            it.show = false
            it.installed = false
        }
        offer.show = false
        offer.installed = false
        OfferStorage.saveOffers(externalContext, OffersManager.offers)
        // The empty callbacks mean the server's reply, success or failure, leaves local state
        // unchanged.
        requestHelper.sendCompleteNotification(offer.pkg, {}, {})
        updateOffersActivity()
        offersCompletionListener?.invoke(offer.price)
    }

    private fun checkTryouts() {
        // Raises the counter from 0 to 1 only; any other value is left as it is.
        if (RequestHelper.REQUEST_LIMIT_TIMES == 0)
            RequestHelper.REQUEST_LIMIT_TIMES++
    }

    private fun getAvailableOffers() {
        // When offline, the screen is refreshed with whatever offers it already holds, and no
        // request is made.
        if (!Utils.isOnline(externalContext)) {
            updateOffersActivity()
            return
        }

        // Offers are fetched only while the shared list is empty; a non-empty list is reused as
        // is.
        if (OffersManager.offers.isEmpty()) {
            requestHelper.loadOffers(externalPackage, {
                // The first callback refreshes the list and the second signals that pictures are
                // ready.
                offersManager.compareWithNew(it, {
                    updateOffersActivity()
                }, {
                    onPictureLoaded()
                })
            }, {
                updateOffersActivity()
            })
        } else
            updateOffersActivity()
    }

    private fun getRedirectionServer(onReady: () -> Unit) {
        requestHelper.loadRedirectionServer({ domain, pictures ->
            RequestHelper.URL = domain
            OffersManager.PICTURES_SERVER = pictures
            onReady()
        }, {
            updateOffersActivity()
        })
    }

    private fun onPictureLoaded() {
        // This does nothing if the activity has been collected or has not attached yet.
        if (offersActivity?.get() != null)
            offersActivity?.get()?.onPictureReady()
    }

    private fun updateOffersActivity() {
        if (offersActivity?.get() != null)
            offersActivity?.get()?.update()
    }

    // Retries every 50 ms until the offers activity has attached itself
    private fun waitForActivity(): Job = launch {
        // showOfferwall clears this field first, so only the newly started activity's attach call
        // ends the wait.
        if (offersActivity == null) {
            delay(50)
            waitForActivity()
        } else {
            // The redirection server is requested only when both values are still empty.
            if (OffersManager.PICTURES_SERVER.isEmpty() && RequestHelper.URL.isEmpty())
                getRedirectionServer { getAvailableOffers() }
            else
                getAvailableOffers()
        }
    }

    fun showOfferwall() {
        checkTryouts()
        // This is cleared before the launch so that the wait does not accept an older activity.
        offersActivity = null
        externalContext.startActivity(Intent(externalContext, OffersActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        waitForActivity()
    }

    fun subscribeForCompletionEvents(listener: (Int) -> Unit) {
        offersCompletionListener = listener
    }

    companion object {
        /**
         * The reference is weak, so holding it does not keep a closed activity in memory.
         */
        var offersActivity: WeakReference<OffersActivity>? = null
        var OFFERS_KEY: String = ""
        var CURRENCY: String = ""

        fun attach(activity: OffersActivity) {
            offersActivity = WeakReference(activity)
        }
    }
}
