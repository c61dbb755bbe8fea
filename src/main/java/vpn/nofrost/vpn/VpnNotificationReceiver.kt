/*
 * Handles the broadcasts fired by notification action buttons. Disconnect sends a STOP intent to
 * AzerimVpnService. Connect either opens the app when VPN consent is still missing, or restarts
 * the service as a foreground service with the last saved session's config, node key and label.
 * Both paths that reach the service also clear the standby notification.
 */
package vpn.nofrost.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class VpnNotificationReceiver : BroadcastReceiver() {
  companion object {
    const val ACTION_DISCONNECT = "vpn.nofrost.vpn.NOTIFY_DISCONNECT"
    const val ACTION_CONNECT = "vpn.nofrost.vpn.NOTIFY_CONNECT"
  }

  override fun onReceive(context: Context, intent: Intent?) {
    // A null intent or an unknown action falls through and does nothing.
    when (intent?.action) {
      ACTION_DISCONNECT -> {
        val service = Intent(context, AzerimVpnService::class.java).setAction(
          "vpn.nofrost.vpn.STOP"
        )
        context.startService(service)
        VpnNotificationHelper.cancelStandby(context)
      }
      ACTION_CONNECT -> {
        // A non-null result from VpnService.prepare means the user has not granted VPN consent. A
        // receiver cannot show that dialog, so the app is opened with the connect extra instead.
        if (android.net.VpnService.prepare(context) != null) {
          val launchConnect = Intent(context, vpn.nofrost.MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("vpn.nofrost.OPEN_VPN_CONNECT", true)
          }
          context.startActivity(launchConnect)
          return
        }
        // Without a stored session there is no config to start with, and the broadcast is ignored.
        val session = VpnSessionStore.loadLastSession(context) ?: return
        val start = Intent(context, AzerimVpnService::class.java).apply {
          action = "vpn.nofrost.vpn.START"
          putExtra("config", session.configJson)
          // nodeKey is sent only when it is non-blank, so the service sees it absent rather than
          // empty.
          if (!session.nodeKey.isNullOrBlank()) {
            putExtra("nodeKey", session.nodeKey)
          }
          putExtra("notificationLabel", session.notificationLabel)
        }
        context.startForegroundService(start)
        VpnNotificationHelper.cancelStandby(context)
      }
    }
  }
}
