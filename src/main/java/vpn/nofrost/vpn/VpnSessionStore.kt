/*
 * Keeps VPN session state in one private SharedPreferences file: the last Xray config with its
 * node key and notification label, a flag for keeping the tunnel when the app is closed, and a
 * connect timestamp. Every write goes through apply(), so the disk write is asynchronous, but
 * later reads in the same process see the new value at once. loadLastSession returns what
 * saveLastSession last stored.
 */
package vpn.nofrost.vpn

import android.content.Context
import android.content.SharedPreferences

object VpnSessionStore {
    private const val PREFS = "vpn_session_store"
    private const val KEY_CONFIG = "last_config_json"
    private const val KEY_NODE = "last_node_key"
    private const val KEY_LABEL = "last_notification_label"
    private const val KEY_BACKGROUND = "keep_when_app_closed"
    private const val KEY_CONNECTED_AT = "connected_at_ms"

    data class LastSession(
        val configJson: String,
        val nodeKey: String?,
        val notificationLabel: String
    )

    fun isBackgroundModeEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_BACKGROUND, false)

    fun setBackgroundModeEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_BACKGROUND, enabled)
            .apply()
    }

    fun saveLastSession(
        context: Context,
        configJson: String,
        nodeKey: String?,
        notificationLabel: String
    ) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CONFIG, configJson)
            .putString(KEY_NODE, nodeKey)
            .putString(KEY_LABEL, notificationLabel)
            .apply()
    }

    fun loadLastSession(context: Context): LastSession? {
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or blank config means there is nothing to restore, so null is returned and the
        // label and node are not read.
        val configJson = prefs.getString(KEY_CONFIG, null)?.takeIf { it.isNotBlank() } ?: return null
        val label = prefs.getString(KEY_LABEL, null)?.takeIf { it.isNotBlank() } ?: "NoFrostVPN"
        val nodeKey = prefs.getString(KEY_NODE, null)
        return LastSession(configJson = configJson, nodeKey = nodeKey, notificationLabel = label)
    }

    fun setConnectedAtMs(context: Context, atMs: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_CONNECTED_AT, atMs)
            .apply()
    }

    /**
     * Returns 0 when nothing was set or after clearConnectedAt, so 0 stands for no recorded
     * connect time.
     */
    fun getConnectedAtMs(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_CONNECTED_AT, 0L)

    fun clearConnectedAt(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_CONNECTED_AT)
            .apply()
    }
}
