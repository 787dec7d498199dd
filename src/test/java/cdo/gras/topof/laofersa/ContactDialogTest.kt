/*
 * Checks ContactDialog sending. From the offerwall's contact button, a valid report reaches the
 * stub server and shows the success message. A bad email, an empty description or no network each
 * show their own message and send nothing. A stopped server leads to the error message.
 */
package cdo.gras.topof.laofersa

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import cdo.gras.topof.laofersa.guengerattisith.Constants
import cdo.gras.topof.laofersa.network.RequestHelper
import cdo.gras.topof.laofersa.ui.dialogs.ContactDialog
import cdo.gras.topof.laofersa.ui.offers.OffersActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactDialogTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server. URL is set
     * directly because sendReport uses it and skips the redirection step.
     */
    private val server = startServer().also { RequestHelper.URL = it.address }

    private fun openFrom(activity: Activity): View {
        activity.fragmentManager.executePendingTransactions()
        return activity.fragmentManager.fragments.filterIsInstance<ContactDialog>().single().view
    }

    // Types a report, sends it and gives the message shown
    private fun send(dialog: View, email: String, description: String): String? {
        // Resetting first makes the wait below see only the toast from this send.
        ShadowToast.reset()
        dialog.findViewById<EditText>(R.id.cesurabilisseBitie).setText(email)
        dialog.findViewById<EditText>(R.id.venCloomededeYounchicaushaneEace).setText(description)
        dialog.findViewById<Button>(R.id.detwoustirSivenicierreOblinnownEyeavanelteSpowaneTange).performClick()
        // The success and error toasts come after a background request, so the result has to be
        // waited for.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun aReportFromTheOfferwallReachesTheServer() {
        val activity = Robolectric.buildActivity(OffersActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.contactButton).performClick()

        assertEquals(Constants.MES_REPORT_SUCCESS, send(openFrom(activity), "player@example.com", "No reward"))
        assertEquals(listOf(Pair("player@example.com", "No reward")), server.reports)
    }

    @Test
    fun aWrongReportOrNoNetworkSendsNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A plain Activity is enough to host the dialog.
        ContactDialog(RequestHelper()).show(activity.fragmentManager, "")
        val dialog = openFrom(activity)

        assertEquals(Constants.MES_EMAIL_WRONG, send(dialog, "player.example.com", "No reward"))
        assertEquals(Constants.MES_DESCR_EMPTY, send(dialog, "player@example.com", ""))
        // With no active network, Utils.isOnline returns false.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertEquals(Constants.MES_NO_NET, send(dialog, "player@example.com", "No reward"))
        // Half a second lets any stray request reach the stub before the check that none arrived.
        waitFor(500) { false }
        assertTrue(server.reports.isEmpty())
    }

    @Test
    fun aFailingServerGivesTheErrorMessage() {
        // The server is stopped before sending, so every try fails and the dialog gets onError.
        server.stop()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ContactDialog(RequestHelper()).show(activity.fragmentManager, "")

        assertEquals(Constants.MES_ERROR_REPORT, send(openFrom(activity), "player@example.com", "No reward"))
    }
}
