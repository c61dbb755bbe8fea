/*
 * Keeps a record of a started update install in private SharedPreferences and hands it back once
 * the app runs at or above the target version code. setPendingSuccess writes the version name,
 * release id and target code together. consumePendingSuccess returns null while the installed
 * build is older, and it clears all three keys only when it returns a result. clearPendingSuccess
 * drops the record whatever the version.
 */
package vpn.nofrost.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object AppUpdatePrefs {
  private const val PREFS_NAME = "azerim_app_update"
  private const val KEY_PENDING_SUCCESS = "pending_success_version"
  private const val KEY_PENDING_RELEASE_ID = "pending_release_id"
  private const val KEY_PENDING_TARGET_VERSION_CODE = "pending_target_version_code"

  data class PendingSuccess(
    val versionName: String,
    val releaseId: String,
  )

  fun setPendingSuccess(
    context: Context,
    versionName: String,
    releaseId: String,
    targetVersionCode: Int,
  ) {
    /**
     * The three keys go into one edit, and apply writes it asynchronously.
     */
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_PENDING_SUCCESS, versionName)
      .putString(KEY_PENDING_RELEASE_ID, releaseId)
      .putInt(KEY_PENDING_TARGET_VERSION_CODE, targetVersionCode)
      .apply()
  }

  fun consumePendingSuccess(context: Context): PendingSuccess? {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val versionName = prefs.getString(KEY_PENDING_SUCCESS, null)?.trim().orEmpty()
    val releaseId = prefs.getString(KEY_PENDING_RELEASE_ID, null)?.trim().orEmpty()
    val targetVersionCode = prefs.getInt(KEY_PENDING_TARGET_VERSION_CODE, 0)

    // A missing name, or a target of 0 (the default for an absent key), means there is no usable
    // record, and it is left untouched.
    if (versionName.isEmpty() || targetVersionCode <= 0) {
      return null
    }

    val currentVersionCode = currentVersionCode(context)
    // E.g. a target of 42 while 41 is still installed returns null and keeps the record for a
    // later call.
    if (currentVersionCode < targetVersionCode) {
      return null
    }

    prefs.edit()
      .remove(KEY_PENDING_SUCCESS)
      .remove(KEY_PENDING_RELEASE_ID)
      .remove(KEY_PENDING_TARGET_VERSION_CODE)
      .apply()

    return PendingSuccess(versionName = versionName, releaseId = releaseId)
  }

  fun clearPendingSuccess(context: Context) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .remove(KEY_PENDING_SUCCESS)
      .remove(KEY_PENDING_RELEASE_ID)
      .remove(KEY_PENDING_TARGET_VERSION_CODE)
      .apply()
  }

  private fun currentVersionCode(context: Context): Int {
    val packageInfo =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.getPackageInfo(
          context.packageName,
          PackageManager.PackageInfoFlags.of(0),
        )
      } else {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0)
      }
    // Truncated to Int so it can be compared with the Int target stored by setPendingSuccess.
    return packageInfo.longVersionCode.toInt()
  }
}
