package cdo.gras.topof.laofersa

import android.view.View
import android.widget.ListView
import android.widget.TextView
import cdo.gras.topof.app.store.offers.Offer
import cdo.gras.topof.laofersa.core.storage.OfferStorage
import cdo.gras.topof.laofersa.network.RequestHelper
import cdo.gras.topof.laofersa.offerwall.offers.OffersManager
import cdo.gras.topof.laofersa.offerwall.offers.api.OfferwallManager
import cdo.gras.topof.laofersa.ui.offers.OffersActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.OfferServerStub
import java.io.File

const val KEY = "test-key"
/**
 * Read relative to the working directory the tests run in.
 */
val ICON: ByteArray = File("stubs/server/icon.png").readBytes()

fun offer(name: String, pkg: String, keywords: String = "", price: Int = 10, rate: Boolean = false) =
        Offer(name, pkg, keywords, price, "icon.png", rate, true, true)

// A stub server with these offers, and a library that has not loaded anything yet
fun startServer(vararg offers: Offer): OfferServerStub {
    // These singletons keep what an earlier test loaded, so each server starts from a library that
    // has loaded nothing.
    OffersManager.offers = listOf()
    OffersManager.PICTURES_SERVER = ""
    RequestHelper.URL = ""
    return OfferServerStub(KEY, offers.toList(), mapOf("icon.png" to ICON)).also {
        RequestHelper.REDIRECTION_URL = it.redirectionUrl
    }
}

// Shows the offerwall as a host app does, and creates the screen it starts as Android does
fun showOfferwall(key: String = KEY, listener: (Int) -> Unit = {}): OffersActivity {
    val context = RuntimeEnvironment.getApplication()
    OfferwallManager(context, "com.example.host", key, "coins").apply {
        subscribeForCompletionEvents(listener)
        showOfferwall()
    }
    // Built from the Intent OfferwallManager started, so whatever it put in that Intent reaches
    // the screen.
    return Robolectric.buildActivity(OffersActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
}

// Name, description and price of each row the offerwall shows
fun rows(activity: OffersActivity): List<List<String>> {
    val list = activity.findViewById<ListView>(R.id.offersList)
    // A missing adapter counts as no rows; each row is built anew with no recycled view.
    return (0 until (list.adapter?.count ?: 0)).map { list.adapter.getView(it, null, list) }.map { row ->
        listOf(R.id.ledusiginOftedusevisisPinelsommensiveScrefoure, R.id.ifeceptiatheyNoticie,
                R.id.asulteltIsciervicensissKinineIfinginducturnSuctilloth).map { row.findViewById<TextView>(it).text.toString() }
    }
}

// The list is saved again once the icons arrive; reading it while that write runs finds nothing
fun iconsSaved() = OfferStorage.getOffers(RuntimeEnvironment.getApplication()).run { isNotEmpty() && none { it.icon == "icon.png" } }

fun isShown(view: View) = view.visibility == View.VISIBLE

// Runs the main looper until the condition holds, or for the given time
fun waitFor(millis: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    // The sleep gives background loads time to finish between looper runs.
    while (!condition() && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    // Runs once more so work posted by the last check also runs, even when the condition held at
    // once.
    ShadowLooper.idleMainLooper()
}
