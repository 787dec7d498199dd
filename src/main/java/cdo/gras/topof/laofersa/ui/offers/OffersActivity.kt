/*
 * This is the offer list screen. onCreate fills the fixed texts, shows the loading dialog, starts
 * CompletionService and then calls OfferwallManager.attach with itself. Later, update and
 * onPictureReady post to the main thread to fill the list or redraw its icons, so background
 * loaders may call them from any thread.
 */
package cdo.gras.topof.laofersa.ui.offers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import cdo.gras.topof.laofersa.R
import cdo.gras.topof.laofersa.bashimil.gictoninfooke.OffersAdapter
import cdo.gras.topof.laofersa.common.utils.Utils
import cdo.gras.topof.laofersa.eyeduathonvesia.CompletionService
import cdo.gras.topof.laofersa.guengerattisith.Constants
import cdo.gras.topof.laofersa.network.RequestHelper
import cdo.gras.topof.laofersa.offerwall.offers.OffersManager
import cdo.gras.topof.laofersa.offerwall.offers.api.OfferwallManager
import cdo.gras.topof.laofersa.ui.dialogs.ContactDialog
import cdo.gras.topof.laofersa.ui.dialogs.LoadingDialog

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class OffersActivity : Activity() {

    /**
     * There is one loading dialog per screen; update either dismisses it or switches it to its
     * error state.
     */
    private val loadingDialog = LoadingDialog(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offers)
        findViewById<TextView>(R.id.earnText).text = Constants.EARN
        findViewById<TextView>(R.id.completeAndEarnText).text = Constants.COMPLETE_AND_EARN
        findViewById<TextView>(R.id.noOffersText).text = Constants.NO_OFFERS
        findViewById<Button>(R.id.contactButton).text = Constants.TITLE_CONTACT
        findViewById<Button>(R.id.contactButton).setOnClickListener {
            // Each click builds a new RequestHelper for the dialog to send through.
            ContactDialog(RequestHelper()).show(fragmentManager, "")
        }

        loadingDialog.show(fragmentManager, "")
        // The service is started every time this screen is created; the tests build it from this
        // recorded intent.
        startService(Intent(this, CompletionService::class.java))
        // This runs after the layout and the loading dialog exist, because update reads both.
        OfferwallManager.attach(this)
    }

    /**
     * Called from background coroutines once loading ends: shows the offers still to complete,
     * or the no-internet text when offline.
     */
    fun update() = launch(UI) {
        // Connectivity is checked when update runs, not when the load ran, so a load that ended
        // online still shows the error if the connection has since dropped.
        if (Utils.isOnline(this@OffersActivity)) {
            loadingDialog.dismissAllowingStateLoss()
            // Offers with show false, such as completed ones, are left out of the list.
            val shown = OffersManager.offers.filter { it.show }
            findViewById<ListView>(R.id.offersList).adapter = OffersAdapter(shown, this@OffersActivity)
            findViewById<TextView>(R.id.noOffersText).visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        } else
            loadingDialog.errorLoading()
    }

    // Redraws the rows so the icons that arrived show
    fun onPictureReady() = launch(UI) {
        (findViewById<ListView>(R.id.offersList).adapter as? OffersAdapter)?.notifyDataSetChanged()
    }
}
