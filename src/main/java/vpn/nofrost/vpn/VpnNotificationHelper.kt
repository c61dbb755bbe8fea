/*
 * Builds the notifications shown in the shade on the "nofrost_vpn_tunnel" channel. One is the
 * ongoing tunnel notification, with a chronometer and disconnect and connect actions. The other is
 * a standby notification, posted under a fixed id while background mode is on, no tunnel runs and
 * a last session exists. Action buttons send broadcasts to VpnNotificationReceiver, and tapping
 * opens MainActivity. Each PendingIntent uses its own request code (0 to 4) with
 * FLAG_UPDATE_CURRENT, so they stay distinct and refresh their extras.
 */
package vpn.nofrost.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

internal object VpnNotificationHelper {
  /**
   * A fixed id means each standby post replaces the previous one, and cancelStandby removes it by
   * the same id.
   */
  const val STANDBY_NOTIFICATION_ID = 42021

  fun buildVpnNotification(
    context: Context,
    label: String,
    connectedAtMs: Long,
    subtitle: String? = null
  ): Notification {
    // The channel must exist before a notification is posted on it. Re-creating it with the same
    // id is allowed.
    ensureChannel(context)

    val launchIntent = Intent(context, vpn.nofrost.MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    val contentIntent = PendingIntent.getActivity(
      context,
      0,
      launchIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    val disconnectIntent = pendingBroadcast(
      context,
      requestCode = 1,
      action = VpnNotificationReceiver.ACTION_DISCONNECT
    )
    val connectIntent = pendingBroadcast(
      context,
      requestCode = 2,
      action = VpnNotificationReceiver.ACTION_CONNECT
    )

    // A connectedAtMs of zero or below makes the chronometer start from now, so it counts up from
    // 0:00.
    val resolvedConnectedAt = if (connectedAtMs > 0L) connectedAtMs else System.currentTimeMillis()
    val builder =
      Notification.Builder(context, "nofrost_vpn_tunnel")
        .setSmallIcon(vpn.nofrost.R.drawable.ic_stat_notify)
        .setContentTitle(label)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(true)
        .setWhen(resolvedConnectedAt)
        .setUsesChronometer(true)
        .setContentIntent(contentIntent)
        .setCategory(Notification.CATEGORY_SERVICE)
        .addAction(
          Notification.Action.Builder(
            null,
            "Отключить",
            disconnectIntent
          ).build()
        )
        .addAction(
          Notification.Action.Builder(
            null,
            "Подключить",
            connectIntent
          ).build()
        )
    // A non-blank subtitle takes precedence. Otherwise "VPN активен" is shown only when a real
    // start time was given. With neither, no content text is set.
    if (!subtitle.isNullOrBlank()) {
      builder.setContentText(subtitle)
    } else if (connectedAtMs > 0L) {
      builder.setContentText("VPN активен")
    }
    return builder.build()
  }

  fun showStandbyNotification(context: Context) {
    // Standby is never shown when background mode is off or the service is running. Both cases
    // also clear any standby already posted.
    if (!VpnSessionStore.isBackgroundModeEnabled(context)) {
      cancelStandby(context)
      return
    }
    if (AzerimVpnService.isRunning()) {
      cancelStandby(context)
      return
    }

    // Without a saved session, nothing is posted, since there would be nothing to reconnect to.
    val session = VpnSessionStore.loadLastSession(context) ?: return
    ensureChannel(context)

    val launchConnectIntent = Intent(context, vpn.nofrost.MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      // This extra asks MainActivity to open the connect flow instead of its default screen.
      putExtra("vpn.nofrost.OPEN_VPN_CONNECT", true)
    }
    val contentIntent = PendingIntent.getActivity(
      context,
      3,
      launchConnectIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val quickConnectIntent = pendingBroadcast(
      context,
      requestCode = 4,
      action = VpnNotificationReceiver.ACTION_CONNECT
    )

    val notification =
      Notification.Builder(context, "nofrost_vpn_tunnel")
        .setSmallIcon(vpn.nofrost.R.drawable.ic_stat_notify)
        .setContentTitle("NoFrost VPN")
        .setContentText("Готов к подключению: ${session.notificationLabel}")
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(contentIntent)
        .addAction(
          Notification.Action.Builder(
            null,
            "Подключить",
            quickConnectIntent
          ).build()
        )
        .build()

    val manager = context.getSystemService(NotificationManager::class.java)
    manager.notify(STANDBY_NOTIFICATION_ID, notification)
  }

  fun cancelStandby(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)
    manager.cancel(STANDBY_NOTIFICATION_ID)
  }

  /**
   * Targets the receiver class explicitly, so only VpnNotificationReceiver handles these actions.
   */
  private fun pendingBroadcast(
    context: Context,
    requestCode: Int,
    action: String
  ): PendingIntent {
    val broadcastIntent = Intent(context, VpnNotificationReceiver::class.java).apply {
      this.action = action
    }
    return PendingIntent.getBroadcast(
      context,
      requestCode,
      broadcastIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
  }

  /**
   * IMPORTANCE_LOW keeps these status notifications silent. Once the channel exists, Android
   * ignores a later importance change passed here.
   */
  fun ensureChannel(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)
    val channel = NotificationChannel(
      "nofrost_vpn_tunnel",
      "Подключение VPN",
      NotificationManager.IMPORTANCE_LOW
    ).apply {
      description = "Статус VPN и управление из шторки"
      setShowBadge(false)
    }
    manager.createNotificationChannel(channel)
  }
}
