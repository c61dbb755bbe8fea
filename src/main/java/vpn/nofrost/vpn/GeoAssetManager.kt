package vpn.nofrost.vpn

import android.content.Context
import android.util.Log

import java.io.File
import java.io.FileOutputStream

object GeoAssetManager {
  private const val TAG = "GeoAssetManager"

  private val assetFiles = listOf("geoip.dat", "geosite.dat")

  fun ensureAssets(context: Context) {
    val filesDir = context.filesDir
    for (name in assetFiles) {
      val target = File(filesDir, name)
      // Existing non-empty copies are kept; only missing or empty files are copied.
      if (target.exists() && target.length() > 0L) {
        continue
      }
      // A failed copy is logged and does not stop the other file.
      // The copy is written to a side file and renamed into place, so a copy that stops partway
      // never leaves a truncated target behind.
      runCatching {
        val partial = File(filesDir, "$name.part")
        context.assets.open(name).use { input ->
          FileOutputStream(partial).use { output ->
            input.copyTo(output)
          }
        }
        check(partial.renameTo(target)) { "Could not rename $partial to $target" }
        Log.i(TAG, "Copied $name (${target.length()} bytes)")
      }.onFailure { error ->
        Log.e(TAG, "Failed to copy $name", error)
      }
    }
  }
}
