/*
 * Persists routing preferences in a private SharedPreferences file: a mode string, a package set
 * and a flag for including the default bypass list. load returns defaults for anything missing, so
 * a first run reads as all-except with no packages and default bypass on.
 */
package vpn.nofrost.vpn

import android.content.Context

internal object VpnRoutingStore {
  private const val PREFS = "vpn_routing_prefs"
  private const val KEY_MODE = "mode"
  private const val KEY_PACKAGES = "packages"
  private const val KEY_DEFAULT_BYPASS = "include_default_bypass"

  const val MODE_ALL_EXCEPT = "all_except"
  const val MODE_SELECTED_ONLY = "selected_only"

  /**
   * The defaults here match the fallbacks in load, so an empty store and a default instance are
   * equal.
   */
  data class RoutingPrefs(
    val mode: String = MODE_ALL_EXCEPT,
    val packages: Set<String> = emptySet(),
    val includeDefaultBypass: Boolean = true
  )

  fun load(context: Context): RoutingPrefs {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return RoutingPrefs(
      mode = prefs.getString(KEY_MODE, MODE_ALL_EXCEPT) ?: MODE_ALL_EXCEPT,
      packages = prefs.getStringSet(KEY_PACKAGES, emptySet()) ?: emptySet(),
      includeDefaultBypass = prefs.getBoolean(KEY_DEFAULT_BYPASS, true)
    )
  }

  fun save(context: Context, routingPrefs: RoutingPrefs) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_MODE, routingPrefs.mode)
      .putStringSet(KEY_PACKAGES, HashSet(routingPrefs.packages))
      .putBoolean(KEY_DEFAULT_BYPASS, routingPrefs.includeDefaultBypass)
      .apply()
  }
}
