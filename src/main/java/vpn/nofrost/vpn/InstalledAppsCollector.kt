/*
 * Builds the list of apps shown to React Native, one map per app with packageName and label. It
 * first queries launcher activities and sorts them by label. If none come back, it scans installed
 * applications for packages that have a launcher activity. Either list then goes through one loop
 * that drops duplicates, the app's own package, unreadable packages and system apps that were
 * never updated.
 */
package vpn.nofrost.vpn

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import java.util.LinkedHashSet

object InstalledAppsCollector {

  fun collect(context: ReactApplicationContext): WritableArray {
    val pm = context.packageManager
    val mainIntent =
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // MATCH_ALL turns off any filtering the platform would otherwise apply to the query results.
    val launcherApps = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL)

    val packageNames =
      if (launcherApps.isNotEmpty()) {
        // Sorting happens before distinct, so a package with several launcher activities takes the
        // position of its alphabetically first label.
        launcherApps
          .sortedBy { it.loadLabel(pm).toString().lowercase() }
          .map { it.activityInfo.packageName }
          .distinct()
      } else {
        collectViaInstalledApplications(context, pm, mainIntent)
      }

    val seen = LinkedHashSet<String>()
    val out = Arguments.createArray()

    for (pkg in packageNames) {
      if (!seen.add(pkg)) {
        continue
      }
      if (pkg == context.packageName) {
        continue
      }

      // A package that vanished or cannot be queried throws here, and runCatching turns that into
      // a skip.
      val info = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull() ?: continue
      val isUpdatedSystemApp = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
        (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
      val isUserApp = (info.flags and ApplicationInfo.FLAG_SYSTEM) == 0

      // A preinstalled app that has received an update passes, and a stock system app does not.
      if (!isUserApp && !isUpdatedSystemApp) {
        continue
      }

      val label =
        runCatching { pm.getApplicationLabel(info).toString() }.getOrDefault(pkg)

      val entry = Arguments.createMap()
      entry.putString("packageName", pkg)
      entry.putString("label", label)
      out.pushMap(entry)
    }

    return out
  }

  /**
   * Applies the same system-or-updated test before the per-package launcher query, then sorts by
   * label, falling back to the package name.
   */
  private fun collectViaInstalledApplications(
    context: ReactApplicationContext,
    pm: PackageManager,
    launcherIntent: Intent,
  ): List<String> {
    val installed =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.getInstalledApplications(
          PackageManager.ApplicationInfoFlags.of(0L),
        )
      } else {
        @Suppress("DEPRECATION")
        pm.getInstalledApplications(0)
      }

    return installed
      .asSequence()
      .filter { it.packageName != context.packageName }
      .filter {
        (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 ||
          (it.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
      }
      .filter { info ->
        val resolve =
          Intent(launcherIntent).setPackage(info.packageName)
        pm.queryIntentActivities(resolve, 0).isNotEmpty()
      }
      .map { it.packageName }
      .sortedBy {
        runCatching { pm.getApplicationLabel(pm.getApplicationInfo(it, 0)).toString() }
          .getOrDefault(it)
          .lowercase()
      }
      .toList()
  }
}
