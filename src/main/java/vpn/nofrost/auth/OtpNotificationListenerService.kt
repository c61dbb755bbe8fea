/*
 * Watches posted notifications and, when their combined title and body text mentions one of a few
 * fixed markers, takes the first standalone four-digit number as a one-time code. The code goes to
 * the bound AuthAssistModule through emitOtp. If no module is bound, or emitOtp returns false, the
 * code is kept in pendingOtp until consumePendingOtp reads and clears it. Volatile companion
 * fields hold this state, which is shared between the system-driven listener callbacks and the
 * module-facing calls.
 */
package vpn.nofrost.auth

import android.content.ComponentName
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.facebook.react.bridge.ReactApplicationContext
import java.util.regex.Matcher
import java.util.regex.Pattern

class OtpNotificationListenerService : NotificationListenerService() {
    override fun onListenerConnected() {
        super.onListenerConnected()
        instance = this
    }

    override fun onListenerDisconnected() {
        instance = null
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val notification = sbn ?: return
        // Lowercasing here makes the marker checks and the digit search case-insensitive.
        val text = extractNotificationText(notification).lowercase()
        if (!looksLikeAzerimCode(text)) return

        val code = extractFourDigitCode(text) ?: return
        val authModule = module
        if (authModule != null && authModule.emitOtp(code)) return

        // No module took the code yet; keep it until it is consumed.
        pendingOtp = code
    }

    companion object {
        /**
         * The lookarounds reject a digit on either side, so "code 1234" yields 1234, but "123456"
         * yields no match rather than its first four digits.
         */
        private val CODE_PATTERN = Pattern.compile("(?<!\\d)(\\d{4})(?!\\d)")

        @Volatile private var instance: OtpNotificationListenerService? = null
        @Volatile private var module: AuthAssistModule? = null
        @Volatile private var pendingOtp: String? = null

        fun bindModule(authAssistModule: AuthAssistModule) {
            module = authAssistModule
        }

        fun isEnabled(context: ReactApplicationContext): Boolean {
            val component = ComponentName(context, OtpNotificationListenerService::class.java)
            val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners") ?: return false
            // The setting holds colon-separated flattened component names, and any entry that
            // contains this service's name, ignoring case, counts as enabled.
            return flat.split(':').any { it.contains(component.flattenToString(), ignoreCase = true) }
        }

        /**
         * Reading then clearing means a call made right after another one gets null until a new
         * code is stored.
         */
        fun consumePendingOtp(): String? {
            val value = pendingOtp
            pendingOtp = null
            return value
        }

        private fun looksLikeAzerimCode(text: String): Boolean {
            val normalized = text.lowercase()
            return normalized.contains("nofrost") || normalized.contains("frostvpn") || normalized.contains("noreply@mailer.example")
        }

        private fun extractFourDigitCode(text: String): String? {
            val matcher: Matcher = CODE_PATTERN.matcher(text)
            return if (matcher.find()) matcher.group(1) else null
        }

        private fun extractNotificationText(sbn: StatusBarNotification): String {
            val extras = sbn.notification.extras
            // Missing extras are dropped rather than joined as "null", and the space separator
            // stops digits in adjacent fields from merging into one number.
            return listOfNotNull(
                extras.getCharSequence("android.title")?.toString(),
                extras.getCharSequence("android.text")?.toString(),
                extras.getCharSequence("android.bigText")?.toString(),
                extras.getCharSequence("android.subText")?.toString(),
            ).joinToString(" ")
        }
    }
}
