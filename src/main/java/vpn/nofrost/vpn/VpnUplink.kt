/*
 * Finds the active default network and a usable IPv4 address on it. Info holds a null network when
 * there is no active network, and a null ipv4 when link properties are missing or hold no suitable
 * IPv4 address; any exception gives Info(null, null).
 */
package vpn.nofrost.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import java.net.Inet4Address

object VpnUplink {
    private const val TAG = "VpnUplink"

    data class Info(val network: Network?, val ipv4: String?)

    fun resolve(context: Context): Info {
        return try {
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return Info(null, null)
            val network = cm.activeNetwork ?: return Info(null, null)
            val lp = cm.getLinkProperties(network) ?: return Info(network, null)
            val ipv4 = lp.linkAddresses
                .mapNotNull { it.address as? Inet4Address }
                .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                ?.hostAddress
            Log.i(TAG, "Resolved uplink ipv4=$ipv4 network=$network")
            Info(network, ipv4)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to resolve uplink", t)
            Info(null, null)
        }
    }
}
