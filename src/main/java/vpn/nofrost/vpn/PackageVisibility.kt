/*
 * Checks whether packages are present. It first looks in the set of launcher packages, then tries
 * a direct package info lookup, and a lookup that throws counts as not installed.
 */
package vpn.nofrost.vpn

import android.content.pm.PackageManager
import android.content.Intent

object PackageVisibility {

  fun launcherPackageNames(pm: PackageManager): Set<String> {
    val mainIntent =
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return pm
      .queryIntentActivities(mainIntent, PackageManager.MATCH_ALL)
      .map { it.activityInfo.packageName }
      .toSet()
  }

  fun isInstalled(pm: PackageManager, packageName: String): Boolean {
    if (launcherPackageNames(pm).contains(packageName)) {
      return true
    }

    return runCatching {
      @Suppress("DEPRECATION")
      pm.getPackageInfo(packageName, 0)
      true
    }.getOrDefault(false)
  }

  /**
   * Each candidate calls isInstalled, which repeats the launcher query every time.
   */
  fun filterInstalled(pm: PackageManager, candidates: Iterable<String>): List<String> =
    candidates.filter { isInstalled(pm, it) }
}
