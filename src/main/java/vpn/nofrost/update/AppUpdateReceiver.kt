/*
 * Reacts when the app's own package has been replaced by an update. It asks
 * AppUpdatePrefs.consumePendingSuccess for a pending success record and stops if there is none.
 * Otherwise it posts a notification naming the installed version and then brings MainActivity to
 * the front.
 */
package vpn.nofrost.update

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import vpn.nofrost.MainActivity
import vpn.nofrost.R

class AppUpdateReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) {
      return
    }

    // Nothing is shown or launched unless a record comes back, and that record's versionName feeds
    // the notification text.
    val success = AppUpdatePrefs.consumePendingSuccess(context) ?: return
    showSuccessNotification(context, success.versionName)

    val launch = Intent(context, MainActivity::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    context.startActivity(launch)
  }

  private fun showSuccessNotification(context: Context, versionName: String?) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    val intent = Intent(context, MainActivity::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    // With request code 0 and FLAG_UPDATE_CURRENT, repeated updates reuse one PendingIntent and
    // refresh it. FLAG_IMMUTABLE stops the notification host from altering the intent.
    val pendingIntent = PendingIntent.getActivity(
      context,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(context, "nofrost_app")
      .setSmallIcon(R.drawable.ic_stat_notify)
      .setColor(0xFF1B4DFF.toInt())
      .setContentTitle("NoFrostVPN обновлён")
      .setContentText("Версия $versionName успешно установлена")
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .build()
    // The ID is fixed, so a later success notification replaces an earlier one.
    manager.notify(NOTIFICATION_ID, notification)
  }

  companion object {
    private const val NOTIFICATION_ID = 91001
  }
}
