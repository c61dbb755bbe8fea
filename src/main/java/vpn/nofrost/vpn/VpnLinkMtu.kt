/*
 * Picks an MTU for the tunnel from the active network's link MTU minus a fixed overhead, clamped
 * to a bounded range. It falls back to 1420 when there is no network, no link properties, a
 * non-positive link MTU, or any thrown error.
 */
package vpn.nofrost.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.util.Log

internal object VpnLinkMtu {
  private const val TAG = "VpnLinkMtu"
  private const val DEFAULT_MTU = 1420
  private const val MIN_MTU = 1280
  private const val MAX_MTU = 1500
  private const val VPN_OVERHEAD = 112

  fun resolve(context: Context): Int =
    runCatching {
      val cm = context.getSystemService(ConnectivityManager::class.java) ?: return DEFAULT_MTU
      val network = cm.activeNetwork ?: return DEFAULT_MTU
      val linkProps = cm.getLinkProperties(network) ?: return DEFAULT_MTU
      resolveFromLinkProperties(linkProps)
    }.getOrElse { error ->
      Log.w(TAG, "Failed to resolve link MTU, using default=$DEFAULT_MTU", error)
      DEFAULT_MTU
    }

  fun resolveFromLinkProperties(linkProps: LinkProperties): Int {
    val physicalMtu = linkProps.mtu
    // A link MTU of zero or below is treated as unknown.
    if (physicalMtu <= 0) {
      return DEFAULT_MTU
    }
    // Example: a link MTU of 1500 gives 1388. A link MTU of 1350 gives 1238, which is raised to
    // 1280. A link MTU of 9000 gives 8888, which is capped at 1500.
    val desired = (physicalMtu - VPN_OVERHEAD).coerceIn(MIN_MTU, MAX_MTU)
    Log.i(TAG, "Resolved VPN MTU=$desired from link MTU=$physicalMtu")
    return desired
  }
}
