/*
 * Exposes an in-app update flow to React Native JavaScript: it reads the installed version, checks
 * and opens the unknown-sources permission, downloads an APK on a background thread and launches
 * the system installer. Downloads go to cacheDir/updates/<releaseId>.apk, the same path that
 * installApk and deleteDownloadedApk look up, so releaseId is the key that ties the calls
 * together. Progress and completion are pushed as device events, while the promise carries the
 * final result. Before installing, the VPN service is stopped and a pending-success record is
 * saved through AppUpdatePrefs, which consumePendingSuccessNotification reads back once the new
 * version is running.
 */
package vpn.nofrost.update

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

import vpn.nofrost.vpn.AzerimVpnService

class AppUpdateModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Shared with cancelDownload: the worker thread polls it before every read, and downloadApk
   * resets it to false before starting a new thread.
   */
  private val downloadCancelled = AtomicBoolean(false)

  /**
   * Volatile because the worker clears it in its finally block while cancelDownload reads it from
   * the bridge thread.
   */
  @Volatile
  private var downloadThread: Thread? = null

  override fun getName(): String = "AppUpdate"

  @ReactMethod
  fun getVersionInfo(promise: Promise) {
    try {
      // API 33 and up use the PackageInfoFlags overload, and older levels use the int-flag form.
      val packageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          reactContext.packageManager.getPackageInfo(
            reactContext.packageName,
            PackageManager.PackageInfoFlags.of(0),
          )
        } else {
          @Suppress("DEPRECATION")
          reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
        }

      val map = Arguments.createMap()
      map.putInt("versionCode", packageInfo.longVersionCode.toInt())
      // PackageInfo.versionName can be null, so JS receives an empty string instead.
      map.putString("versionName", packageInfo.versionName ?: "")
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("VERSION_INFO_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun canInstallPackages(promise: Promise) {
    try {
      promise.resolve(canInstallPackagesInternal())
    } catch (_: Exception) {
      // Any failure reports false rather than rejecting, so JS can treat the result as a plain yes
      // or no.
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun openInstallPermissionSettings(promise: Promise) {
    try {
      if (canInstallPackagesInternal()) {
        promise.resolve(true)
        return
      }

      val intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
          data = Uri.parse("package:${reactContext.packageName}")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
      reactContext.startActivity(intent)
      // Resolves true once the settings screen is launched, not once the user grants permission,
      // so JS has to call canInstallPackages again afterwards.
      promise.resolve(true)
    } catch (e: Exception) {
      // If the per-app unknown-sources screen can't be started, the general app details screen
      // opens instead, and the promise rejects only when both fail.
      try {
        val fallback =
          Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${reactContext.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
        reactContext.startActivity(fallback)
        promise.resolve(true)
      } catch (fallbackError: Exception) {
        promise.reject("INSTALL_SETTINGS_ERROR", fallbackError.message, fallbackError)
      }
    }
  }

  @ReactMethod
  fun downloadApk(url: String, expectedSha256: String, releaseId: String, promise: Promise) {
    val trimmedUrl = url.trim()
    val trimmedReleaseId = releaseId.trim()
    // Lowercased so it compares equal to the lowercase hex that sha256 returns, e.g. an expected
    // "AB12…" matches a computed "ab12…"; an empty hash turns verification off for both the cached
    // file and fresh downloads.
    val normalizedHash = expectedSha256.trim().lowercase()

    if (trimmedUrl.isEmpty() || trimmedReleaseId.isEmpty()) {
      promise.reject("DOWNLOAD_INVALID", "URL and releaseId are required")
      return
    }

    val cachedApk = apkFile(trimmedReleaseId)
    // A non-empty file from an earlier run with the same releaseId is reused if its hash matches,
    // resolving at once with a complete event and no progress events; a mismatched file is deleted
    // and downloaded again.
    if (cachedApk.exists() && cachedApk.length() > 0L) {
      if (normalizedHash.isEmpty() || sha256(cachedApk) == normalizedHash) {
        emitDownloadComplete(cachedApk.length(), cachedApk.length())
        promise.resolve(cachedApk.absolutePath)
        return
      }
      cachedApk.delete()
    }

    // Reset before the thread starts, so a cancel aimed at a previous download doesn't stop this
    // one at its first read.
    downloadCancelled.set(false)

    val thread =
      Thread {
        try {
          val outputFile = apkFile(trimmedReleaseId)
          outputFile.parentFile?.mkdirs()
          if (outputFile.exists()) outputFile.delete()

          val connection = openConnection(trimmedUrl)
          // contentLengthLong is -1 when the server sends no length; it becomes 0 here, so percent
          // reads 0 in progress events.
          val totalBytes = connection.contentLengthLong.coerceAtLeast(0L)
          var bytesWritten = 0L
          var lastEmitAt = 0L

          // The download is written to a side file and renamed into place once complete, so a
          // download that stops partway never leaves a truncated APK that is later taken as done.
          val partialFile = File(outputFile.path + ".part")
          connection.inputStream.use { input ->
            partialFile.outputStream().use { output ->
              val buffer = ByteArray(8 * 1024)
              while (true) {
                if (downloadCancelled.get()) {
                  partialFile.delete()
                  promise.reject("DOWNLOAD_CANCELLED", "Download cancelled")
                  return@Thread
                }

                val read = input.read(buffer)
                if (read <= 0) break

                output.write(buffer, 0, read)
                bytesWritten += read

                val now = System.currentTimeMillis()
                // Progress events are limited to one per 250 ms, plus one when the last byte of a
                // known length arrives; because lastEmitAt starts at 0, the first chunk always
                // emits.
                if (now - lastEmitAt >= 250 || bytesWritten == totalBytes) {
                  emitDownloadProgress(bytesWritten, totalBytes)
                  lastEmitAt = now
                }
              }
            }
          }
          // check throws IllegalStateException on a failed rename, and the catch turns that into
          // DOWNLOAD_ERROR and removes both files.
          check(partialFile.renameTo(outputFile)) { "Could not rename $partialFile to $outputFile" }

          // A cancel that arrives after the loop has finished still discards the completed file.
          if (downloadCancelled.get()) {
            outputFile.delete()
            promise.reject("DOWNLOAD_CANCELLED", "Download cancelled")
            return@Thread
          }

          if (normalizedHash.isNotEmpty()) {
            val actualHash = sha256(outputFile)
            if (actualHash != normalizedHash) {
              outputFile.delete()
              promise.reject(
                "DOWNLOAD_HASH_MISMATCH",
                "Expected $normalizedHash but got $actualHash",
              )
              return@Thread
            }
          }

          emitDownloadComplete(outputFile.length(), outputFile.length())
          promise.resolve(outputFile.absolutePath)
        } catch (e: Exception) {
          // Both the final file and the side file are removed, so a later call never finds a
          // partial or unverified APK in the cache; this also covers HTTP errors from
          // openConnection and read timeouts.
          apkFile(trimmedReleaseId).delete()
          File(apkFile(trimmedReleaseId).path + ".part").delete()
          promise.reject("DOWNLOAD_ERROR", e.message, e)
        } finally {
          // Cleared on every exit path, including the early returns for cancel and hash mismatch.
          downloadThread = null
        }
      }

    thread.start()
    downloadThread = thread
  }

  @ReactMethod
  fun cancelDownload(promise: Promise) {
    downloadCancelled.set(true)
    // The interrupt is sent alongside the flag, but the loop itself only notices the cancel at its
    // check before the next read.
    downloadThread?.interrupt()
    promise.resolve(true)
  }

  @ReactMethod
  fun installApk(releaseId: String, versionName: String, targetVersionCode: Double, promise: Promise) {
    val trimmedReleaseId = releaseId.trim()
    val trimmedVersionName = versionName.trim()
    // JS numbers arrive as Double, and toInt truncates them, so 42.0 becomes 42.
    val trimmedTargetVersionCode = targetVersionCode.toInt()
    if (trimmedReleaseId.isEmpty()) {
      promise.reject("INSTALL_INVALID", "releaseId is required")
      return
    }

    if (!canInstallPackagesInternal()) {
      promise.reject("INSTALL_NOT_ALLOWED", "Install from unknown sources is not allowed")
      return
    }

    val apk = apkFile(trimmedReleaseId)
    if (!apk.exists() || apk.length() <= 0L) {
      promise.reject("INSTALL_FILE_MISSING", "APK file not found")
      return
    }

    try {
      // The VPN is stopped and the pending record is written before the installer opens, so the
      // record is already stored when the new version starts.
      stopVpnIfRunning()

      AppUpdatePrefs.setPendingSuccess(
        context = reactContext,
        versionName = trimmedVersionName.ifEmpty { trimmedReleaseId },
        releaseId = trimmedReleaseId,
        targetVersionCode = trimmedTargetVersionCode,
      )

      val authority = "${reactContext.packageName}.fileprovider"
      // getUriForFile throws if the provider registered under this authority doesn't cover
      // cacheDir/updates, and that error ends up as INSTALL_ERROR.
      val uri = FileProvider.getUriForFile(reactContext, authority, apk)

      val intent =
        Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(uri, "application/vnd.android.package-archive")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          // The read grant lets the package installer open the content URI, because the file
          // itself sits in this app's private cache.
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

      reactContext.startActivity(intent)
      // Resolves once the installer is launched; the outcome of the install is reported later
      // through consumePendingSuccessNotification.
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("INSTALL_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun deleteDownloadedApk(releaseId: String, promise: Promise) {
    val file = apkFile(releaseId.trim())
    // Resolves false when no file exists for that releaseId.
    promise.resolve(file.delete())
  }

  @ReactMethod
  fun consumePendingSuccessNotification(promise: Promise) {
    // Resolves null until the installed version code reaches the stored target; the record is
    // removed only when a result is returned, so each update is reported at most once.
    val pending = AppUpdatePrefs.consumePendingSuccess(reactContext)
    if (pending == null) {
      promise.resolve(null)
      return
    }

    val map = Arguments.createMap()
    map.putString("versionName", pending.versionName)
    map.putString("releaseId", pending.releaseId)
    promise.resolve(map)
  }

  private fun canInstallPackagesInternal(): Boolean =
    try {
      // A SecurityException counts as not allowed instead of propagating.
      reactContext.packageManager.canRequestPackageInstalls()
    } catch (_: SecurityException) {
      false
    }

  private fun stopVpnIfRunning() {
    if (!AzerimVpnService.isRunning()) return

    val stopIntent = Intent(reactContext, AzerimVpnService::class.java).apply {
      action = "vpn.nofrost.vpn.STOP"
    }
    reactContext.startService(stopIntent)
    // Blocks the calling thread until waitUntilStopped returns.
    AzerimVpnService.waitUntilStopped()
  }

  /**
   * The single path used for caching, installing and deleting; releaseId goes into the filename
   * unchanged, e.g. "r7" gives cacheDir/updates/r7.apk.
   */
  private fun apkFile(releaseId: String): File =
    File(reactContext.cacheDir, "updates/$releaseId.apk")

  private fun openConnection(url: String): HttpURLConnection {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 30_000
    connection.readTimeout = 120_000
    // HttpURLConnection still won't follow a redirect that switches protocol, such as http to
    // https, even with this set.
    connection.instanceFollowRedirects = true
    connection.requestMethod = "GET"
    connection.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*")
    connection.connect()
    val responseCode = connection.responseCode
    // Any non-2xx status, e.g. 404, disconnects and throws "HTTP 404", which downloadApk reports
    // as DOWNLOAD_ERROR.
    if (responseCode !in 200..299) {
      connection.disconnect()
      throw IllegalStateException("HTTP $responseCode")
    }
    return connection
  }

  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(8 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Each byte becomes two lowercase hex digits, giving a 64-character string; a negative byte
    // prints as its unsigned value, e.g. -1 gives ff.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
  }

  private fun emitDownloadProgress(bytesWritten: Long, totalBytes: Long) {
    val map = Arguments.createMap()
    map.putDouble("bytesWritten", bytesWritten.toDouble())
    map.putDouble("totalBytes", totalBytes.toDouble())
    map.putDouble(
      "percent",
      if (totalBytes > 0L) bytesWritten.toDouble() / totalBytes.toDouble() * 100.0 else 0.0,
    )
    emitEvent("AppUpdateDownloadProgress", map)
  }

  private fun emitDownloadComplete(bytesWritten: Long, totalBytes: Long) {
    val map = Arguments.createMap()
    map.putDouble("bytesWritten", bytesWritten.toDouble())
    map.putDouble("totalBytes", totalBytes.toDouble())
    map.putDouble("percent", 100.0)
    emitEvent("AppUpdateDownloadComplete", map)
  }

  private fun emitEvent(eventName: String, params: WritableMap) {
    // Events sent while no React instance is active are dropped, not queued.
    if (!reactContext.hasActiveReactInstance()) return
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }
}
