/*
 * Binds each Offer in the list to a freshly inflated row that shows its name, a description chosen
 * from two offer flags, its price with the offerwall currency, and an icon decoded off the main
 * thread from a base64 string. getView sets the text and click handlers right away. It also starts
 * a coroutine that awaits decodeBitmap and then switches to the UI context to set the image.
 * Clicking the row container or the price text opens an OfferDialog for that position.
 */
package cdo.gras.topof.laofersa.bashimil.gictoninfooke

import android.app.Activity
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import cdo.gras.topof.laofersa.R
import cdo.gras.topof.laofersa.ui.dialog.OfferDialog
import cdo.gras.topof.laofersa.feepede.ex
import cdo.gras.topof.laofersa.guengerattisith.Constants
import cdo.gras.topof.laofersa.offerwall.offers.api.OfferwallManager
import cdo.gras.topof.app.store.offers.Offer

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

class OffersAdapter(
        var offers: List<Offer>,
        private val activity: Activity
) : ArrayAdapter<Offer>(activity, R.layout.liouponomign_jecroubliongle_finfoottillert, offers)          {
    // gets bitmap from base64
    internal fun decodeBitmap(icon: String) = async {
        // The decode runs inside async, so callers get a Deferred and must await it. The result is
        // nullable, and BitmapFactory returns null for bytes that are not an image.
        ex ({
            val bytes = Base64.decode(icon, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }, { null })
    }

    // opens offer details on clicks
    private fun openDetails(position: Int) = OfferDialog(offers[position])
                .show(activity.fragmentManager, "")

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is never reused, so every call inflates a new row.
        val view = activity.layoutInflater.inflate(R.layout.liouponomign_jecroubliongle_finfoottillert, null, true)
        // we load image in background and set it in UI thread
        launch {
            val icon = decodeBitmap(offers[position].icon).await()
            // A null icon leaves the image view as inflated. The view is only touched inside
            // withContext(UI) because Android views must be updated on the main thread.
            icon?.let { withContext(UI) { view.findViewById<ImageView>(R.id.knesWentomescalCosin).setImageBitmap(it) } }
        }
        view.findViewById<TextView>(R.id.ledusiginOftedusevisisPinelsommensiveScrefoure).text = offers[position].name
        // There are four cases. Non-empty keywords with rate gives DES_FIND_OPEN_RATE, and without
        // rate gives DES_FIND_OPEN. Empty keywords picks DES_OPEN_RATE or DES_OPEN by the same
        // rate flag.
        view.findViewById<TextView>(R.id.ifeceptiatheyNoticie).text =  if(offers[position].keywords.length>0) {
            if(offers[position].rate) Constants.DES_FIND_OPEN_RATE else
                Constants.DES_FIND_OPEN
        }  else {
            if(offers[position].rate) Constants.DES_OPEN_RATE else
                Constants.DES_OPEN
        }
        // For example, a price of 5 shows as "5 " followed by CURRENCY.
        view.findViewById<TextView>(R.id.asulteltIsciervicensissKinineIfinginducturnSuctilloth).text = offers[position].price.toString() + " " + OfferwallManager.CURRENCY
        // Both listeners capture position and read offers[position] when clicked, so a replaced
        // offers list changes which offer opens.
        view.findViewById<View>(R.id.agenClembeaSpeAceirepando).setOnClickListener { openDetails(position) }
        view.findViewById<TextView>(R.id.asulteltIsciervicensissKinineIfinginducturnSuctilloth).setOnClickListener { openDetails(position) }
        return view
    }

}
