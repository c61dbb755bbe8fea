/*
 * Turns launcher icons of installed apps into PNG data URIs for the React Native side. Each icon
 * is read from PackageManager, drawn into a 96×96 bitmap, PNG-compressed and Base64-encoded.
 * collectIcons runs this over a JS array of package names and keeps only the packages that
 * succeed.
 */
package vpn.nofrost.vpn

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray

import java.io.ByteArrayOutputStream

object AppIconEncoder {
  private const val ICON_SIZE = 96

  fun collectIcons(context: ReactApplicationContext, packages: ReadableArray): WritableArray {
    val pm = context.packageManager
    val array = Arguments.createArray()
    // Entries are trimmed, and null or blank ones are skipped. A package whose icon fails to
    // encode is left out, so the result can be shorter than the input.
    for (index in 0 until packages.size()) {
      val packageName = packages.getString(index)?.trim().orEmpty()
      if (packageName.isEmpty()) {
        continue
      }
      val iconUri = encodePackageIcon(pm, packageName) ?: continue
      val entry = Arguments.createMap().apply {
        putString("packageName", packageName)
        putString("iconUri", iconUri)
      }
      array.pushMap(entry)
    }
    return array
  }

  fun encodeApplicationIcon(pm: PackageManager, packageName: String): String? =
    encodePackageIcon(pm, packageName)

  private fun encodePackageIcon(pm: PackageManager, packageName: String): String? {
    // Any failure, such as an unknown package name, gives null instead of an exception.
    return runCatching {
      val info = pm.getApplicationInfo(packageName, 0)
      val drawable = pm.getApplicationIcon(info)
      val bitmap = drawableToBitmap(drawable, ICON_SIZE)
      val output = ByteArrayOutputStream()
      bitmap.compress(Bitmap.CompressFormat.PNG, 90, output)
      // NO_WRAP keeps line breaks out of the Base64, so the data URI stays one unbroken string.
      val base64 = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
      "data:image/png;base64,$base64"
    }.getOrNull()
  }

  private fun drawableToBitmap(drawable: Drawable, size: Int): Bitmap {
    // A usable bitmap is rescaled straight to size×size, and its aspect ratio is not kept.
    if (drawable is BitmapDrawable && drawable.bitmap != null && !drawable.bitmap.isRecycled) {
      return Bitmap.createScaledBitmap(drawable.bitmap, size, size, true)
    }

    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    if (drawable is AdaptiveIconDrawable) {
      // Adaptive icons get a margin. At size 96 the inset is (int)11.52 = 11, so the icon fills
      // 11..85, a 74-pixel square inside the transparent bitmap.
      val inset = (size * 0.12f).toInt()
      drawable.setBounds(inset, inset, size - inset, size - inset)
    } else {
      drawable.setBounds(0, 0, size, size)
    }
    drawable.draw(canvas)
    return bitmap
  }
}
