/*
 * Checks the reward path. With the offerwall shown, installing an offered package and running
 * CompletionService pays that offer's price to the listener, reports it to the server, and hides
 * the offer in both the list and storage. An offer saved as completed, or an app that was never
 * installed, pays nothing. Each service instance runs one check loop, which ends when the service
 * is destroyed.
 */
package cdo.gras.topof.laofersa

import android.content.pm.PackageInfo
import cdo.gras.topof.laofersa.core.storage.OfferStorage
import cdo.gras.topof.laofersa.eyeduathonvesia.CompletionService
import cdo.gras.topof.laofersa.guengerattisith.Constants
import cdo.gras.topof.laofersa.offerwall.offers.OffersManager
import cdo.gras.topof.laofersa.ui.offers.OffersActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CompletionTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * A thread-safe list is used because the listener may add to it from another thread while the
     * test reads it.
     */
    private val rewards = CopyOnWriteArrayList<Int>()

    // The offerwall is shown, the given package is installed and the service it started runs
    private fun installWhileShown(pkg: String): OffersActivity {
        val activity = showOfferwall { rewards.add(it) }
        // Waiting for the icons to be saved keeps the final save in loadPictures from overlapping
        // the later reads of storage.
        waitFor { rows(activity).isNotEmpty() && iconsSaved() }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        // This is the service that OffersActivity.onCreate started, now built and given one start
        // command.
        Robolectric.buildService(CompletionService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        return activity
    }

    @Test
    fun installingAnOfferedAppPaysItsPrice() {
        val server = startServer(offer("Steps", "com.test.paid", price = 25), offer("Words", "com.test.other"))
        val activity = installWhileShown("com.test.paid")
        waitFor { rewards.isNotEmpty() && server.completions.isNotEmpty() }

        assertEquals(listOf(25), rewards)
        assertEquals(listOf("com.test.paid"), server.completions)
        // Only "Words" is still listed, because the paid offer is now hidden.
        assertEquals(listOf("Words"), rows(activity).map { it[0] })
        assertFalse(OfferStorage.getOffers(context).single { it.pkg == "com.test.paid" }.show)
    }

    @Test
    fun noPaymentForACompletedOfferOrAnAppNotInstalled() {
        // compareWithNew copies show = false from this saved entry onto the server's copy of
        // "com.test.done".
        OfferStorage.saveOffers(context, listOf(offer("Done", "com.test.done").apply { show = false; installed = false }))
        val server = startServer(offer("Done", "com.test.done"), offer("Steps", "com.test.missing"))
        // "com.test.done" is installed but already completed; "com.test.missing" is never
        // installed.
        installWhileShown("com.test.done")
        // With a condition that is never true, waitFor is just a fixed 1.5 s run of the looper.
        waitFor(1500) { false }

        assertTrue(rewards.isEmpty())
        assertTrue(server.completions.isEmpty())
    }

    @Test
    fun theServiceRunsOneCheckLoopAndEndsItWhenDestroyed() {
        // The offer list is set directly, so no server is needed.
        OffersManager.offers = listOf(offer("Steps", "com.test.loop"))
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.test.loop" })
        fun broadcasts() = shadowOf(context).broadcastIntents.count { it.getStringExtra(Constants.EXTRA_PKG) == "com.test.loop" }

        // Two start commands reach one instance; the single broadcast asserted below shows the
        // second start does not begin a second loop.
        val service = Robolectric.buildService(CompletionService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        waitFor(1000) { false }
        assertEquals(1, broadcasts())
        service.destroy()
        // After destroy, 3.5 s pass with no new broadcast for the package.
        waitFor(3500) { false }
        assertEquals(1, broadcasts())
    }
}
