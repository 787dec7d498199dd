/*
 * Checks OfferDialog. Opened from an offer row, it shows the name, one keyword, the reward and an
 * install label with price and currency. Copy puts the keyword on the clipboard, and install opens
 * the store page and closes the dialog. The copy controls are hidden when there are no keywords,
 * and when nothing can open the store page the dialog shows an error toast and closes.
 */
package cdo.gras.topof.laofersa

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import cdo.gras.topof.app.store.offers.Offer
import cdo.gras.topof.laofersa.guengerattisith.Constants
import cdo.gras.topof.laofersa.ui.dialog.OfferDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OfferDialogTest {

    /**
     * show() commits asynchronously, so pending transactions must run before the dialog can be
     * found.
     */
    private fun dialogOf(activity: Activity): OfferDialog {
        activity.fragmentManager.executePendingTransactions()
        return activity.fragmentManager.fragments.filterIsInstance<OfferDialog>().single()
    }

    private fun show(offer: Offer): Pair<Activity, View> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        OfferDialog(offer).show(activity.fragmentManager, "")
        return Pair(activity, dialogOf(activity).view)
    }

    @Test
    fun aRowOpensItsOfferToCopyTheKeywordAndInstall() {
        startServer(offer("Word Quest", "com.test.dialog", "crossword", 30))
        val activity = showOfferwall()
        waitFor { rows(activity).isNotEmpty() }
        val list = activity.findViewById<ListView>(R.id.offersList)
        // Clicking the row's price text view opens that offer's dialog.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.asulteltIsciervicensissKinineIfinginducturnSuctilloth).performClick()
        val dialog = dialogOf(activity)
        val view = dialog.view

        assertEquals("Word Quest", view.findViewById<TextView>(R.id.offerName).text)
        assertEquals("crossword", view.findViewById<TextView>(R.id.keywordText).text.toString())
        // The reward text is COMPLETE_REWARDED followed by the currency "coins" that showOfferwall
        // passes.
        assertEquals(Constants.COMPLETE_REWARDED + "coins", view.findViewById<TextView>(R.id.rewardText).text)
        val install = view.findViewById<Button>(R.id.installButton)
        // The install label includes the prefix, the price 30 and the currency.
        assertTrue(install.text.startsWith(Constants.INSTALL) && install.text.contains("30") && install.text.contains("coins"))

        view.findViewById<Button>(R.id.copyButton).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("crossword", clipboard.primaryClip!!.getItemAt(0).text)
        // The toast ends with the copied keyword.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("crossword"))

        install.performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store intent's data ends with the offer's package.
        assertTrue(store.data.toString().endsWith("com.test.dialog"))
        activity.fragmentManager.executePendingTransactions()
        // Install also dismisses the dialog.
        assertFalse(dialog.isAdded)
    }

    @Test
    fun anOfferWithoutKeywordsHidesTheCopyControls() {
        val (_, view) = show(offer("Steps", "com.test.steps"))

        // With an empty keywords field, the keyword and copy views are hidden while the
        // instruction text still shows.
        assertFalse(isShown(view.findViewById(R.id.keywordText)))
        assertFalse(isShown(view.findViewById(R.id.copyButton)))
        assertTrue(view.findViewById<TextView>(R.id.instructionText).text.isNotEmpty())
    }

    @Test
    fun oneOfSeveralKeywordsIsChosen() {
        val (_, view) = show(offer("Words", "com.test.words", "crossword,word game,puzzle"))

        // The assertion accepts any of the three comma-separated keywords.
        assertTrue(view.findViewById<TextView>(R.id.keywordText).text.toString() in listOf("crossword", "word game", "puzzle"))
    }

    @Test
    fun withNoAppForTheStorePageTheOfferIsNotAvailable() {
        // With checkActivities on, Robolectric's startActivity throws when no activity can handle
        // the intent, as for this store link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val (activity, view) = show(offer("Steps", "com.test.nostore"))
        view.findViewById<Button>(R.id.installButton).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }

        assertEquals(Constants.NOT_AVAL_FOR_YOU, ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        // The dialog closes here too, without starting anything.
        assertTrue(activity.fragmentManager.apply { executePendingTransactions() }.fragments.isEmpty())
    }
}
