/*
 * Registers the app's four notification channels in one createNotificationChannels call. The
 * channel helper builds each one from an id, a user-visible name and description, and an
 * importance level. Three channels use high importance and the VPN tunnel channel uses low, so the
 * connection status notification stays quiet.
 */
package vpn.nofrost.notifications

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color
import android.provider.Settings

object SupportNotificationChannels {
    private val BRAND_COLOR = Color.parseColor("#0284C7")

    const val CHANNEL_SUPPORT = "nofrost_support"
    const val CHANNEL_PROMO = "nofrost_promo"
    const val CHANNEL_APP = "nofrost_app"
    const val CHANNEL_VPN_TUNNEL = "nofrost_vpn_tunnel"

    fun ensure(application: Application) {
        // If the notification service is unavailable, no channels are created and the call returns
        // silently.
        val manager = application.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannels(
            listOf(
                channel(
                    CHANNEL_PROMO,
                    "Акции и тарифы",
                    "Новые тарифы, акции и приветственные сообщения",
                    NotificationManager.IMPORTANCE_HIGH,
                ),
                channel(
                    CHANNEL_SUPPORT,
                    "Поддержка",
                    "Сообщения от службы поддержки",
                    NotificationManager.IMPORTANCE_HIGH,
                ),
                channel(
                    CHANNEL_APP,
                    "Сервисные",
                    "Оплата, подписка и статус VPN",
                    NotificationManager.IMPORTANCE_HIGH,
                ),
                channel(
                    CHANNEL_VPN_TUNNEL,
                    "Подключение VPN",
                    "Статус VPN-подключения в системной шторке",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            ),
        )
    }

    private fun channel(id: String, name: String, description: String, importance: Int): NotificationChannel {
        val ch = NotificationChannel(id, name, importance)
        ch.description = description
        // Vibration follows importance: the three IMPORTANCE_HIGH channels vibrate, and the
        // IMPORTANCE_LOW tunnel channel does not, because LOW is below DEFAULT.
        ch.enableVibration(importance >= NotificationManager.IMPORTANCE_DEFAULT)
        ch.enableLights(true)
        ch.lightColor = BRAND_COLOR
        // Only the support channel gets an explicit sound, the system default notification sound
        // with null audio attributes, while the other channels keep their default sound settings.
        if (id == CHANNEL_SUPPORT) {
            ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null)
        }
        return ch
    }
}
