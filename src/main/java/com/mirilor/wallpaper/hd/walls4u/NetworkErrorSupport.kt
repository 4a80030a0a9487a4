package com.mirilor.wallpaper.hd.walls4u

import android.content.Context
import android.net.ConnectivityManager
import com.mirilor.walls4u.R

/**
 * Tells a missing connection from a server that does not answer, and gives the text for each.
 */
class NetworkErrorSupport private constructor() {
    private var context: Context? = null

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * True when the device has a connected network. The check is local and answers at once, well
     * within [timeoutMs].
     */
    @Suppress("DEPRECATION")
    fun isReachable(timeoutMs: Int): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /** 1: no connection, 2: the server does not answer, anything else: another failure. */
    fun errorMessage(code: Int, context: Context): String = context.getString(
        when (code) {
            1 -> R.string.error_no_connection
            2 -> R.string.error_server
            else -> R.string.error_other
        }
    )

    companion object {
        val helper = NetworkErrorSupport()
    }
}
