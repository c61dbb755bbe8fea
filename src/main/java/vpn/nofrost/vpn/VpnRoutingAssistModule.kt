/*
 * Exposes per-app routing helpers to JavaScript as "VpnRoutingAssist". It reports fixed
 * capabilities, lists which default bypass packages are installed, returns the installed apps, and
 * saves the routing choices through VpnRoutingStore.
 */
package vpn.nofrost.vpn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

class VpnRoutingAssistModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "VpnRoutingAssist"

  @ReactMethod
  fun getCapabilities(promise: Promise) {
    // These values are constants and do not depend on the device.
    val caps = Arguments.createMap().apply {
      putBoolean("perAppSupported", true)
      putString("platform", "android")
      putBoolean("domainRoutingSupported", true)
    }
    promise.resolve(caps)
  }

  @ReactMethod
  fun getDefaultBypassPackages(promise: Promise) {
    // Only packages from BypassPackages.bankingAndGov that PackageVisibility reports as installed
    // are returned.
    val installed = PackageVisibility.filterInstalled(
      reactContext.packageManager,
      BypassPackages.bankingAndGov
    )
    val array = Arguments.createArray()
    installed.forEach(array::pushString)
    promise.resolve(array)
  }

  @ReactMethod
  fun getInstalledApps(promise: Promise) {
    try {
      promise.resolve(InstalledAppsCollector.collect(reactContext))
    } catch (error: Exception) {
      promise.reject("APPS_LIST_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun syncPrefs(
    mode: String,
    packages: ReadableArray,
    includeDefaultBypass: Boolean,
    promise: Promise
  ) {
    try {
      val packageNames = mutableSetOf<String>()
      // Entries are trimmed, and null or blank ones are dropped. The set removes duplicates, so ["
      // a ", "", "a"] becomes {"a"}.
      for (index in 0 until packages.size()) {
        packages.getString(index)?.trim()?.takeIf { it.isNotEmpty() }?.let(packageNames::add)
      }
      // mode is stored exactly as received, without being checked against the store's mode
      // constants.
      VpnRoutingStore.save(
        reactContext,
        VpnRoutingStore.RoutingPrefs(
          mode = mode,
          packages = packageNames,
          includeDefaultBypass = includeDefaultBypass
        )
      )
      promise.resolve(true)
    } catch (error: Exception) {
      // Failures reject with ROUTING_PREFS_SAVE_FAILED rather than propagating over the bridge.
      promise.reject("ROUTING_PREFS_SAVE_FAILED", error.message, error)
    }
  }
}
