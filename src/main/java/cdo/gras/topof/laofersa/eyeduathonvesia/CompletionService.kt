package cdo.gras.topof.laofersa.eyeduathonvesia

import android.app.Service
import android.content.Intent
import android.os.IBinder

import cdo.gras.topof.laofersa.guengerattisith.Constants
import cdo.gras.topof.laofersa.offerwall.offers.OffersManager

import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

class CompletionService : Service() {

    // The pass running now, or waiting for the next one; cancelled when the service is destroyed
    @Volatile
    private var loop: Job? = null

    /**
     * Each pass broadcasts ACTION_COMPLETE once per offer that is shown, marked installed and
     * whose package is present. Infix `and` does not short-circuit, so checkIfAppInstalled runs
     * for every item. After 3000 ms the pass launches a fresh runner, so the loop runs until the
     * service is destroyed.
     */
    private fun runner(): Job = launch {
        // offers is empty until loaded, so a pass before then broadcasts nothing.
        if (OffersManager.offers.isNotEmpty()) {
            OffersManager.offers.filter { item ->
                item.show and OffersManager.checkIfAppInstalled(applicationContext, item.pkg) and item.installed
            }.forEach { item ->
                sendBroadcast(
                    Intent(Constants.ACTION_COMPLETE).apply {
                        // Receivers take the package from EXTRA_PKG, under the ACTION_COMPLETE
                        // action.
                        putExtra(Constants.EXTRA_PKG, item.pkg)
                    }
                )
            }
        }

        delay(3000)
        // The new job replaces loop, so onDestroy always cancels the pass that is current.
        loop = runner()
    }

    override fun onBind(intent: Intent?): IBinder {
        return null!!
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start request while the loop runs leaves it as it is.
        if (loop == null)
            loop = runner()
        // START_STICKY lets the system recreate the service after it is killed, which calls
        // onStartCommand again and starts a new loop.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancellation takes effect at delay. A pass already filtering or broadcasting finishes
        // first, but no further pass starts.
        loop?.cancel()
        super.onDestroy()
    }
}
