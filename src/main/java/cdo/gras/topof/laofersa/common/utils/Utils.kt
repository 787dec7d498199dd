/*
 * isOnline is true only when an active network exists and reports itself connected; checkEmail
 * requires the whole text to match Android's email pattern.
 */
package cdo.gras.topof.laofersa.common.utils

import android.content.Context
import android.net.ConnectivityManager
import android.util.Patterns

object Utils {

    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun checkEmail(text: String) = Patterns.EMAIL_ADDRESS.matcher(text).matches()
}
