/*
 * Reports whether the active network is connected, and whether it is also Wi-Fi, from
 * ConnectivityManager's active network info.
 */
package com.ralnezo.coolqiman.base

import android.content.Context
import android.net.ConnectivityManager

object NetWorkUtils {

    /**
     * 是否连着 wifi
     */
    fun isWifiConnected(context: Context): Boolean {
        // No active network gives null, which counts as not connected.
        val info = connectivityManager(context).activeNetworkInfo
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * 是否有可用的网络
     */
    fun isNetConnected(context: Context): Boolean {
        val info = connectivityManager(context).activeNetworkInfo
        return info != null && info.isConnected
    }

    private fun connectivityManager(context: Context): ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
