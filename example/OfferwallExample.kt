/*
 * The library's example: a host app shows the offerwall, run under Robolectric as the Android
 * host, against the stub offer server (stubs/server). Start: mvn -q test -Dtest=OfferwallExample
 */
package example

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageInfo
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import cdo.gras.topof.app.store.offers.Offer
import cdo.gras.topof.laofersa.R
import cdo.gras.topof.laofersa.eyeduathonvesia.CompletionService
import cdo.gras.topof.laofersa.network.RequestHelper
import cdo.gras.topof.laofersa.offerwall.offers.OffersManager
import cdo.gras.topof.laofersa.offerwall.offers.api.OfferwallManager
import cdo.gras.topof.laofersa.ui.dialog.OfferDialog
import cdo.gras.topof.laofersa.ui.dialogs.ContactDialog
import cdo.gras.topof.laofersa.ui.offers.OffersActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.OfferServerStub
import java.io.File

/**
 * Robolectric supplies the Android side: the activity, the service, the package manager, the
 * clipboard and the toasts all run in this JVM, and nothing starts until the code below builds it.
 */
@RunWith(RobolectricTestRunner::class)
class OfferwallExample {

    @Test
    fun run() {
        val icon = File("stubs/server/icon.png").readBytes()
        // The stub answers only for the key "example-key", the same key given to OfferwallManager
        // below; each offer's icon field starts as "icon.png", the name the stub serves these
        // bytes under.
        val server = OfferServerStub("example-key", listOf(
                Offer("Word Quest", "com.example.wordquest", "word game,crossword", 30, "icon.png", false, true, true),
                Offer("Step Counter", "com.example.steps", "", 20, "icon.png", true, true, true),
                Offer("Recipe Box", "com.example.recipes", "recipes", 15, "icon.png", true, true, true)),
                mapOf("icon.png" to icon))
        // This is a companion var that every RequestHelper reads, so it must be set before
        // showOfferwall, which starts the first request.
        RequestHelper.REDIRECTION_URL = server.redirectionUrl

        // The host app's part
        val context = RuntimeEnvironment.getApplication()
        val offerwall = OfferwallManager(context, "com.example.host", "example-key", "coins")
        // The completion listener adds to this total, and the wait further down polls it.
        var rewards = 0
        offerwall.subscribeForCompletionEvents {
            rewards += it
            println("Host app rewarded: $it coins")
        }
        // Robolectric only records the activity that showOfferwall starts, so the next line builds
        // that screen from the recorded intent.
        offerwall.showOfferwall()

        // Android's part: the screen that was started
        val activity = Robolectric.buildActivity(OffersActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        // loadPictures swaps each icon name for Base64 text, so no "icon.png" left means every
        // picture arrived; if one picture fails, its name stays and this wait runs to its 20 s
        // limit.
        waitFor { OffersManager.offers.isNotEmpty() && OffersManager.offers.none { it.icon == "icon.png" } }
        println("Icons arrived for ${OffersManager.offers.size} offers")
        printRows(activity)

        // The user opens the first offer, copies its keyword and goes to its store page
        val list = activity.findViewById<ListView>(R.id.offersList)
        // Showing the dialog is an async fragment transaction, so executePendingTransactions must
        // run before the fragment list holds it, and single() throws if there is no OfferDialog or
        // more than one.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.agenClembeaSpeAceirepando).performClick()
        val details = activity.fragmentManager.apply { executePendingTransactions() }.fragments.filterIsInstance<OfferDialog>().single().view
        println("Details: " + listOf(R.id.offerName, R.id.instructionText, R.id.keywordText, R.id.rewardText, R.id.installButton)
                .joinToString(" | ") { details.findViewById<TextView>(it).text })
        details.findViewById<Button>(R.id.copyButton).performClick()
        // The toast is shown only after the copy, so waiting for it means the clipboard has been
        // written.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        println("Clipboard: " + clipboard.primaryClip?.getItemAt(0)?.text + " (toast: " + ShadowToast.getTextOfLatestToast() + ")")
        details.findViewById<Button>(R.id.installButton).performClick()
        println("Store page opened: " + shadowOf(activity).nextStartedActivity?.data)

        // The user installs Step Counter; the service started with the offerwall notices it
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.steps" })
        // Services are not run by themselves here: this builds the one OffersActivity.onCreate
        // started and delivers one start command (flags 0, startId 1).
        Robolectric.buildService(CompletionService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)
        // The listener's reward and the server's notice come by separate paths, so the wait needs
        // both before printing.
        waitFor { rewards > 0 && server.completions.isNotEmpty() }
        println("Server notified of: " + server.completions)
        printRows(activity)

        // The user writes to support
        activity.findViewById<Button>(R.id.contactButton).performClick()
        // As with OfferDialog, the pending transaction must run before ContactDialog can be found.
        val contact = activity.fragmentManager.apply { executePendingTransactions() }.fragments.filterIsInstance<ContactDialog>().single().view
        contact.findViewById<EditText>(R.id.cesurabilisseBitie).setText("player@example.com")
        contact.findViewById<EditText>(R.id.venCloomededeYounchicaushaneEace).setText("My reward did not arrive")
        contact.findViewById<Button>(R.id.detwoustirSivenicierreOblinnownEyeavanelteSpowaneTange).performClick()
        // The report is sent from a background coroutine, so this polls the stub until it arrives.
        waitFor { server.reports.isNotEmpty() }
        println("Support report received: " + server.reports + " (toast: " + ShadowToast.getTextOfLatestToast() + ")")
        server.stop()
    }

    /**
     * Each row is built fresh through getView with no view to reuse, then three text views are
     * read from it; getView runs the same code the list would use to draw that row.
     */
    private fun printRows(activity: Activity) {
        val list = activity.findViewById<ListView>(R.id.offersList)
        println("Offerwall rows:")
        for (i in 0 until list.adapter.count) {
            val row = list.adapter.getView(i, null, list)
            println("  " + listOf(R.id.ledusiginOftedusevisisPinelsommensiveScrefoure, R.id.ifeceptiatheyNoticie,
                    R.id.asulteltIsciervicensissKinineIfinginducturnSuctilloth)
                    .joinToString(" | ") { row.findViewById<TextView>(it).text })
        }
    }

    // Runs the main looper until the condition holds
    private fun waitFor(condition: () -> Boolean) {
        // There is a 20 s limit; a timeout returns without failing, so the prints after it show
        // whatever state was reached.
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            // The calling thread is the main thread, so posted work such as the launch(UI) blocks
            // in OffersActivity runs only when the looper is idled here.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // One last idle runs the tasks posted just as the condition became true.
        ShadowLooper.idleMainLooper()
    }
}
