/*
 * Shows a dialog for one store offer: its name, icon, a keyword to copy, an instruction and a
 * reward line, plus an install button. The keyword is chosen once when the dialog is built.
 * onCreateView fills in fixed texts, then offer-specific content, then attaches button listeners.
 * The icon is decoded from Base64 on a background coroutine and set on the UI thread.
 */
package cdo.gras.topof.laofersa.ui.dialog

import app.strings.StringDecoder.decodeString

import android.annotation.SuppressLint
import android.app.DialogFragment
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cdo.gras.topof.laofersa.R
import cdo.gras.topof.laofersa.feepede.ex
import cdo.gras.topof.laofersa.feepede.tryOrRunElse
import cdo.gras.topof.laofersa.guengerattisith.Constants
import cdo.gras.topof.laofersa.offerwall.offers.api.OfferwallManager
import cdo.gras.topof.app.store.offers.Offer

import java.util.Random

import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import kotlinx.coroutines.experimental.android.UI

/**
 * Everything shown comes from the offer passed to the constructor.
 */
@SuppressLint("ValidFragment")
class OfferDialog(internal val offer: Offer) : DialogFragment() {

    /**
     * Fixed per instance, so the copied keyword, the toast text and the keyword field all show the
     * same value.
     */
    private val keyword: String = selectKeyword()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs before the view is returned, while the window has no content yet, which is when a
        // window feature can still be requested.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        val v = inflater.inflate(R.layout.dialog_offer, container, false)

        // Order matters: setUpOffer runs after setUpEnvironment and may hide the copy button and
        // keyword field.
        setUpEnvironment(v)
        setUpOffer(v)
        listeners(v)

        return v
    }

    private fun copyClick(v: View) {
        // activity!! throws if the fragment is no longer attached.
        val clipboard = activity!!.getSystemService(decodeString(111)) as ClipboardManager
        val clip = ClipData.newPlainText(decodeString(113), keyword)
        clipboard.primaryClip = clip

        showToast(v, decodeString(114) + keyword)
    }

    private fun installClick() {
        // The second block also calls dismiss, so the dialog closes whether or not the activity
        // starts.
        tryOrRunElse({
            startActivity(Intent(
                    decodeString(92),
                    Uri.parse(decodeString(93) + offer.pkg)))

            dismiss()
        }, {
            onNotAvailable()
            dismiss()
        })
    }

    /**
     * async runs the Base64 and bitmap decoding off the UI thread; decodeByteArray returns null
     * for bytes it cannot read, which setUpOffer checks.
     */
    internal fun decodeBitmap() = async {
        ex({
            val encodeByte = Base64.decode(offer.icon, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.size)
        }, { null })
    }

    /**
     * Used when a keyword exists: it has one more fixed piece than getSimpleInstr, and offer.rate
     * picks the ending.
     */
    private fun getAdvInstr(): String {
        var str = decodeString(118)
        str += decodeString(119)
        str += if (offer.rate) decodeString(120) else decodeString(121)

        return str
    }

    private fun getSimpleInstr(): String {
        var str = decodeString(115)
        str += if (offer.rate) decodeString(116) else decodeString(117)

        return str
    }

    private fun listeners(v: View) {
        v.findViewById<Button>(R.id.copyButton).setOnClickListener { copyClick(v) }

        v.findViewById<Button>(R.id.installButton).setOnClickListener { installClick() }

        v.findViewById<ImageView>(R.id.closeButton).setOnClickListener { dismiss() }
    }

    private fun onNotAvailable() {
        // view!! holds here because this is reached only from a click on this dialog's own view.
        showToast(view!!, Constants.NOT_AVAL_FOR_YOU)
    }

    // Picks one keyword at random when the offer lists several
    private fun selectKeyword(): String {
        // Example: three entries joined by the separator split into a list of size 3, and
        // nextInt(3) picks index 0, 1 or 2.
        return if (offer.keywords.contains(decodeString(122))) {
            val keyList = offer.keywords.split(decodeString(123))
            keyList[Random().nextInt(keyList.size)]
        } else offer.keywords
    }

    private fun setUpEnvironment(v: View) {
        v.findViewById<TextView>(R.id.instructionTitle).text = Constants.INSTR_TEXT
        v.findViewById<TextView>(R.id.rewardText).text = Constants.COMPLETE_REWARDED + OfferwallManager.CURRENCY
        v.findViewById<Button>(R.id.copyButton).text = Constants.COPY
        v.findViewById<TextView>(R.id.warningText).text = Constants.WARNING
        // The label is built from Constants.INSTALL, the offer price and the currency, with
        // decoded separators between them.
        v.findViewById<Button>(R.id.installButton).text =
                Constants.INSTALL + decodeString(102) + offer.price + decodeString(103) +
                        OfferwallManager.CURRENCY + decodeString(104)
    }

    private fun setUpOffer(v: View) {
        v.findViewById<TextView>(R.id.offerName).text = offer.name


        // With an empty keyword there is nothing to copy, so the field and copy button are hidden
        // and the install button is forced visible.
        if (keyword.isNotEmpty()) {
            v.findViewById<EditText>(R.id.keywordText).setText(keyword)
            v.findViewById<TextView>(R.id.instructionText).text = getAdvInstr()
        } else {
            v.findViewById<EditText>(R.id.keywordText).visibility = View.GONE
            v.findViewById<Button>(R.id.copyButton).visibility = View.GONE
            v.findViewById<Button>(R.id.installButton).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.instructionText).text = getSimpleInstr()
        }

        launch {
            val bitmap = decodeBitmap().await()

            // A null result leaves the icon view unchanged; only the setImageBitmap call switches
            // to the UI thread.
            if (bitmap != null)
                withContext(UI) {
                    v.findViewById<ImageView>(R.id.offerIcon).setImageBitmap(bitmap)
                }
        }
    }

    /**
     * launch(UI) lets callers show a toast from any thread.
     */
    private fun showToast(view: View, mess: String) = launch(UI) {
        Toast.makeText(view.context, mess, Toast.LENGTH_SHORT).show()
    }
}
