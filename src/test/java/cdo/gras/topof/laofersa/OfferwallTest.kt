/*
 * Checks loading and showing the offerwall through the stub server. It covers rows and decoded
 * icons, the no-internet text when offline, and the no-offers text for a wrong key, an empty
 * server or no redirection server. It also covers an offer saved as completed staying hidden, and
 * OfferParser's splitting of offer text and server pairs.
 */
package cdo.gras.topof.laofersa

import android.content.Context
import android.net.ConnectivityManager
import android.util.Base64
import android.widget.TextView
import cdo.gras.topof.app.store.offers.OfferParser
import cdo.gras.topof.laofersa.core.storage.OfferStorage
import cdo.gras.topof.laofersa.guengerattisith.Constants
import cdo.gras.topof.laofersa.offerwall.offers.OffersManager
import cdo.gras.topof.laofersa.ui.offers.OffersActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfferwallTest {

    /**
     * The check waits for the text to be visible, then requires no rows and the NO_OFFERS wording.
     */
    private fun noOffersShown(activity: OffersActivity): Boolean {
        val text = activity.findViewById<TextView>(R.id.noOffersText)
        waitFor { isShown(text) }
        return isShown(text) && rows(activity).isEmpty() && text.text == Constants.NO_OFFERS
    }

    @Test
    fun showOfferwallListsTheServersOffersWithTheirIcons() {
        startServer(offer("Word Quest", "com.test.words", "word game", 30),
                offer("Steps", "com.test.steps", price = 20, rate = true))
        val activity = showOfferwall()
        // The check waits until both offers have their icon names replaced by picture data.
        waitFor { OffersManager.offers.size == 2 && OffersManager.offers.none { it.icon == "icon.png" } }

        // Word Quest, which has a keyword and no rate flag, gets DES_FIND_OPEN; Steps, which has
        // no keyword and the rate flag, gets DES_OPEN_RATE; the price reads as "30 coins".
        assertEquals(listOf(listOf("Word Quest", Constants.DES_FIND_OPEN, "30 coins"), listOf("Steps", Constants.DES_OPEN_RATE, "20 coins")),
                rows(activity))
        // Each stored icon decodes back to the same bytes the stub served.
        OffersManager.offers.forEach { assertArrayEquals(ICON, Base64.decode(it.icon, Base64.DEFAULT)) }
    }

    private fun noInternetShown(activity: OffersActivity): Boolean {
        // After a fixed 1 s wait, the only fragment is the loading dialog, whose text view shows
        // NO_INTERNET once errorLoading has run.
        waitFor(1000) { false }
        val text = activity.fragmentManager.fragments.single().view.findViewById<TextView>(R.id.wevellyDomeScisevessiatutUpol)
        return isShown(text) && text.text == Constants.NO_INTERNET && rows(activity).isEmpty()
    }

    @Test
    fun offlineShowsTheNoInternetText() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The connection is lost while the loading dialog shows, and the load ends as the manager ends it
        val shownOnline = Robolectric.buildActivity(OffersActivity::class.java).setup().get()
        connectivity.setActiveNetworkInfo(null)
        // Calling update directly with no active network takes the offline branch.
        shownOnline.update()
        assertTrue(noInternetShown(shownOnline))

        // The network is still null from above, so this load also ends on the no-internet text.
        startServer(offer("Word Quest", "com.test.offline"))
        assertTrue(noInternetShown(showOfferwall()))
    }

    @Test
    fun aWrongKeyNoOffersOrNoServerShowsNoOffers() {
        startServer(offer("Word Quest", "com.test.wrongkey"))
        // The stub answers only for KEY, so a load with another key lists nothing.
        assertTrue(noOffersShown(showOfferwall("another-key")))

        startServer()
        assertTrue(noOffersShown(showOfferwall()))

        // The server is stopped at once, so the redirection request fails.
        startServer(offer("Word Quest", "com.test.noredirection")).stop()
        assertTrue(noOffersShown(showOfferwall()))
    }

    @Test
    fun anOfferSavedAsCompletedStaysHiddenAfterAReload() {
        val context = RuntimeEnvironment.getApplication()
        // compareWithNew copies show = false from this saved entry, so "Done" stays hidden after
        // the reload.
        OfferStorage.saveOffers(context, listOf(offer("Done", "com.test.done").apply { show = false; installed = false }))
        startServer(offer("Done", "com.test.done"), offer("Open", "com.test.open"))
        val activity = showOfferwall()
        waitFor { rows(activity).isNotEmpty() && iconsSaved() }

        assertEquals(listOf("Open"), rows(activity).map { it[0] })
        assertEquals(false, OfferStorage.getOffers(context).single { it.pkg == "com.test.done" }.show)
    }

    @Test
    fun offerTextSplitting() {
        assertTrue(OfferParser.convertToOffers("").isEmpty())
        // This record has six fields: name, package, empty keywords, price 5, icon and the rate
        // flag.
        val good = listOf("A", "a.b", "", "5", "a.png", "true").joinToString(Constants.TRANSFER_INNER)
        // The second record has only two fields, so only "A" is parsed.
        val parsed = OfferParser.convertToOffers(good + Constants.TRANSFER_OUTER + "B" + Constants.TRANSFER_INNER + "x")
        // The last two flags come out true, matching the defaults in offer().
        assertEquals(listOf(offer("A", "a.b", price = 5, rate = true).apply { icon = "a.png" }), parsed)
        // A price that is not a number leaves the result empty.
        assertTrue(OfferParser.convertToOffers(good.replace("5", "five")).isEmpty())

        // loadServers splits on HOST_LIM into a pair, and text without the separator gives null.
        assertEquals(Pair("http://a", "http://b"), OfferParser.loadServers("http://a" + Constants.HOST_LIM + "http://b"))
        assertNull(OfferParser.loadServers("http://a"))
    }
}
