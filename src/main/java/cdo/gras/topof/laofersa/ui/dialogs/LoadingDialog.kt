/*
 * Shows a progress indicator that can switch to a no-internet message in place of the spinner.
 * When built with false, it checks connectivity while creating its view and opens already showing
 * the message if offline. errorLoading makes the same switch later, on request. Cancelling the
 * dialog also triggers a back press on the hosting activity.
 */
package cdo.gras.topof.laofersa.ui.dialogs

import android.annotation.SuppressLint
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView

import cdo.gras.topof.laofersa.R
import cdo.gras.topof.laofersa.feepede.ex
import cdo.gras.topof.laofersa.guengerattisith.Constants
import cdo.gras.topof.laofersa.common.utils.Utils

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

@SuppressLint("ValidFragment")
// when internet is false, connectivity is checked once the view is created
class LoadingDialog(private var internet: Boolean) : DialogFragment() {

    /**
     * Safe calls make this do nothing if the view was never created or is already destroyed. The
     * UI dispatcher allows calls from background threads.
     */
    fun  errorLoading() = launch(UI) {
                view?.findViewById<ProgressBar>(R.id.feendoComermsecept)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.wevellyDomeScisevessiatutUpol)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.wevellyDomeScisevessiatutUpol)?.text = Constants.NO_INTERNET
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        ex {
            // If the fragment is detached there is no activity, and no back press happens.
            activity?.onBackPressed()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)

        val v = inflater.inflate(R.layout.winelowealmotel_vinfolociel, container, false)

        // A value of true skips this check, so the dialog opens showing only the progress bar.
        if(!internet) {
            // This check needs an attached activity for its context.
            if(!Utils.isOnline(getActivity()!!)) {
                v.findViewById<TextView>(R.id.wevellyDomeScisevessiatutUpol).visibility = View.VISIBLE
                v.findViewById<ProgressBar>(R.id.feendoComermsecept).visibility = View.GONE
                v.findViewById<TextView>(R.id.wevellyDomeScisevessiatutUpol).text = Constants.NO_INTERNET
            }
        }

        return v
    }
}
