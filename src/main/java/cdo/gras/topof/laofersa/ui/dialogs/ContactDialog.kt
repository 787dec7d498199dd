/*
 * Shows a contact form that collects an email address and a description and submits them through
 * the injected RequestHelper. onCreateView inflates the layout, fills the title, hints and button
 * label from Constants, then wires the send and close buttons. Sending runs three checks in order:
 * email format, non-empty description, then connectivity. The first check that fails shows its
 * message as a toast and stops the send. When all pass, a LoadingDialog stays up while the report
 * is sent, and either result callback dismisses it and toasts the outcome.
 */
package cdo.gras.topof.laofersa.ui.dialogs

import android.annotation.SuppressLint
import android.app.DialogFragment
import android.os.Bundle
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
import cdo.gras.topof.laofersa.guengerattisith.Constants
import cdo.gras.topof.laofersa.common.utils.Utils
import cdo.gras.topof.laofersa.network.RequestHelper

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Lint is suppressed because the constructor takes a RequestHelper; a fragment the system
 * recreates through a no-argument constructor would not receive it.
 */
@SuppressLint("ValidFragment")
class ContactDialog (
        val requestHelper: RequestHelper): DialogFragment() {

    private fun onDismissClick(v: View) {
        // Only the close icon dismisses the form; a send does not dismiss it.
        v.findViewById<ImageView>(R.id.hincoulthonotDrittishodPurrechunigninEstedushouth).setOnClickListener {
            dismiss()
        }
    }

    private fun onSendClick(v: View) {
        v.findViewById<Button>(R.id.detwoustirSivenicierreOblinnownEyeavanelteSpowaneTange).setOnClickListener {
            // Nothing is sent if the email is rejected, even when the description is filled in.
            val email = v.findViewById<EditText>(R.id.cesurabilisseBitie)

            if(Utils.checkEmail(email.text.toString())) {
                val descr = v.findViewById<EditText>(R.id.venCloomededeYounchicaushaneEace)
                if (descr.text.isNotEmpty()) {
                    if (Utils.isOnline(v.context)) {
                        // Passing true skips the loading dialog's own connectivity check, since
                        // connectivity was just checked above.
                        val loadingDialog = LoadingDialog(true)
                        // The dialog needs an attached activity to reach its fragment manager.
                        loadingDialog.show(getActivity()!!.fragmentManager, "")


                        // The first lambda handles success and the second handles failure; both
                        // dismiss the loading dialog before toasting, so it never stays open after
                        // a result.
                        requestHelper.sendReport(
                                v.findViewById<EditText>(R.id.cesurabilisseBitie).text.toString(),
                                v.findViewById<EditText>(R.id.venCloomededeYounchicaushaneEace).text.toString(),
                                {
                                    loadingDialog.dismiss()
                                    showToast(v, Constants.MES_REPORT_SUCCESS)},
                                {
                                    loadingDialog.dismiss()
                                    showToast(v, Constants.MES_ERROR_REPORT)})
                    } else {
                        showToast(v, Constants.MES_NO_NET)
                    }
                } else {
                    showToast(v, Constants.MES_DESCR_EMPTY)
                }
            }else {
                showToast(v, Constants.MES_EMAIL_WRONG)
            }
        }
    }

    private fun setUpTexts(v: View) {
        v.findViewById<TextView>(R.id.ausinumedBlialmovide).text = Constants.TITLE_CONTACT
        v.findViewById<EditText>(R.id.cesurabilisseBitie).hint = Constants.HINT_EMAIL
        v.findViewById<EditText>(R.id.venCloomededeYounchicaushaneEace).hint = Constants.HINT_DESCR
        v.findViewById<Button>(R.id.detwoustirSivenicierreOblinnownEyeavanelteSpowaneTange).text = Constants.TEXT_SEND
    }

    /**
     * Launching on the UI dispatcher puts the toast on the main thread, so the request callbacks
     * can call this from any thread.
     */
    internal fun  showToast(v: View, mes:String) = launch(UI) {
        Toast.makeText(v.context, mes, Toast.LENGTH_SHORT).show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before the dialog's content is set, which happens
        // after this method returns the view.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)

        val v = inflater.inflate(R.layout.purpostathape_wharce_ginationo_youblossalut, container, false)

        setUpTexts(v)
        onSendClick(v)
        onDismissClick(v)

        return v
    }

}
