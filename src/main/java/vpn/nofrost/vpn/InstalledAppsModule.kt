/*
 * Exposes app listing to React Native as the InstalledApps module through two promise-based calls.
 * Any exception becomes a rejection with a fixed code and the exception message.
 */
package vpn.nofrost.vpn

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

class InstalledAppsModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun getInstalledApps(promise: Promise) {
    try {
      promise.resolve(InstalledAppsCollector.collect(reactContext))
    } catch (e: Exception) {
      promise.reject("APPS_LIST_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun getAppIcons(packages: ReadableArray, promise: Promise) {
    // Each icon request gets its own new thread, so encoding does not run on the bridge thread,
    // and the promise is settled from that thread.
    Thread {
      try {
        promise.resolve(AppIconEncoder.collectIcons(reactContext, packages))
      } catch (e: Exception) {
        promise.reject("APP_ICONS_FAILED", e.message, e)
      }
    }.start()
  }

  companion object {
    const val NAME = "InstalledApps"
  }
}
