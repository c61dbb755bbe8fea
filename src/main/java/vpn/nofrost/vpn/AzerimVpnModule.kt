/*
 * Exposes VPN control to React Native as "AzerimVpn": permission checks, start, reconnect, switch
 * and stop of AzerimVpnService, status queries, app lists and saving routing preferences. Start,
 * reconnect and switch each send an action intent carrying the config JSON and an optional node
 * key and label. They go out through startForegroundService, and then a worker thread waits on
 * AzerimVpnService with a 15000L limit before settling the promise. Throughout, VpnService.prepare
 * returning null is taken as permission already granted.
 */
package vpn.nofrost.vpn

import android.content.Intent
import android.net.VpnService

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

class AzerimVpnModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "AzerimVpn"

  @ReactMethod
  fun isPermissionGranted(promise: Promise) {
    val intent = VpnService.prepare(reactContext)
    promise.resolve(intent == null)
  }

  @ReactMethod
  fun requestPermission(promise: Promise) {
    val intent = VpnService.prepare(reactContext)
    if (intent == null) {
      promise.resolve(true)
      return
    }

    // An activity receives the consent result under VPN_PERMISSION_REQUEST_CODE. Without one, the
    // screen is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
    val activity = currentActivity
    if (activity != null) {
      activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE)
    } else {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactContext.startActivity(intent)
    }
    // The promise resolves false as soon as the consent screen opens. The user's answer is not
    // reported through it, so callers must check isPermissionGranted later.
    promise.resolve(false)
  }

  @ReactMethod
  fun startSwiss(promise: Promise) {
    // Uses the result of VlessXrayConfig.productionConfig() with no node key or label, under the
    // same checks as startWithConfig.
    startWithConfig(VlessXrayConfig.productionConfig(), null, null, promise)
  }

  @ReactMethod
  fun startWithConfig(
    configJson: String,
    nodeKey: String?,
    notificationLabel: String?,
    promise: Promise
  ) {
    val permitIntent = VpnService.prepare(reactContext)
    if (permitIntent != null) {
      promise.reject("VPN_PERMISSION_REQUIRED", "Нужно подтвердить VPN-разрешение Android")
      return
    }

    // Starting while the service runs is rejected. A server change on a live tunnel goes through
    // reconnectWithConfig or switchConfig instead.
    if (AzerimVpnService.isRunning()) {
      promise.reject(
        "VPN_ALREADY_RUNNING",
        "VPN уже активен. Используйте reconnectWithConfig для смены сервера."
      )
      return
    }

    val intent = Intent(reactContext, AzerimVpnService::class.java).apply {
      action = "vpn.nofrost.vpn.START"
      putExtra("config", configJson)
      // A null or blank node key or label is left out of the intent, not sent as an empty extra.
      if (!nodeKey.isNullOrBlank()) {
        putExtra("nodeKey", nodeKey)
      }
      if (!notificationLabel.isNullOrBlank()) {
        putExtra("notificationLabel", notificationLabel)
      }
    }
    startVpnService(intent)
    // The waiter gets nodeKey as passed, including null or blank, to match against the service's
    // active node.
    waitForVpnResult(nodeKey, promise, "VPN_START_TIMEOUT")
  }

  @ReactMethod
  fun reconnectWithConfig(
    configJson: String,
    nodeKey: String?,
    notificationLabel: String?,
    forceTunRebuild: Boolean,
    promise: Promise
  ) {
    val permitIntent = VpnService.prepare(reactContext)
    if (permitIntent != null) {
      promise.reject("VPN_PERMISSION_REQUIRED", "Нужно подтвердить VPN-разрешение Android")
      return
    }

    // Unlike start and switch, reconnect has no running check, so it is sent whether or not the
    // service is up. forceTunRebuild rides along as an extra.
    val intent = Intent(reactContext, AzerimVpnService::class.java).apply {
      action = "vpn.nofrost.vpn.RECONNECT"
      putExtra("config", configJson)
      putExtra("forceTunRebuild", forceTunRebuild)
      if (!nodeKey.isNullOrBlank()) {
        putExtra("nodeKey", nodeKey)
      }
      if (!notificationLabel.isNullOrBlank()) {
        putExtra("notificationLabel", notificationLabel)
      }
    }
    startVpnService(intent)
    waitForVpnResult(nodeKey, promise, "VPN_RECONNECT_TIMEOUT")
  }

  @ReactMethod
  fun switchConfig(
    configJson: String,
    nodeKey: String?,
    notificationLabel: String?,
    promise: Promise
  ) {
    val permitIntent = VpnService.prepare(reactContext)
    if (permitIntent != null) {
      promise.reject("VPN_PERMISSION_REQUIRED", "Нужно подтвердить VPN-разрешение Android")
      return
    }

    // Switching requires a running service, the reverse of startWithConfig's rule.
    if (!AzerimVpnService.isRunning()) {
      promise.reject("VPN_NOT_RUNNING", "VPN не подключён")
      return
    }

    val intent = Intent(reactContext, AzerimVpnService::class.java).apply {
      action = "vpn.nofrost.vpn.SWITCH"
      putExtra("config", configJson)
      if (!nodeKey.isNullOrBlank()) {
        putExtra("nodeKey", nodeKey)
      }
      if (!notificationLabel.isNullOrBlank()) {
        putExtra("notificationLabel", notificationLabel)
      }
    }
    startVpnService(intent)
    waitForVpnResult(nodeKey, promise, "VPN_SWITCH_TIMEOUT")
  }

  @ReactMethod
  fun stop(promise: Promise) {
    // Stopping an idle VPN resolves true at once, with no intent sent.
    if (!AzerimVpnService.isRunning()) {
      promise.resolve(true)
      return
    }

    val intent = Intent(reactContext, AzerimVpnService::class.java).apply {
      action = "vpn.nofrost.vpn.STOP"
    }
    reactContext.startService(intent)
    // The wait blocks, so it runs on its own thread, and the promise gets waitUntilStopped's
    // Boolean.
    Thread {
      val stopped = AzerimVpnService.waitUntilStopped()
      promise.resolve(stopped)
    }.start()
  }

  @ReactMethod
  fun isRunning(promise: Promise) {
    promise.resolve(AzerimVpnService.isRunning())
  }

  @ReactMethod
  fun getActiveNodeKey(promise: Promise) {
    promise.resolve(AzerimVpnService.getActiveNodeKey())
  }

  @ReactMethod
  fun getRoutingCapabilities(promise: Promise) {
    // These capability flags are constants; nothing is probed on the device.
    promise.resolve(
      Arguments.createMap().apply {
        putBoolean("perAppSupported", true)
        putString("platform", "android")
        putBoolean("domainRoutingSupported", true)
      }
    )
  }

  @ReactMethod
  fun getDefaultBypassPackages(promise: Promise) {
    val pm = reactContext.packageManager
    // BypassPackages.bankingAndGov goes through PackageVisibility.filterInstalled, and its result
    // returns as a JS string array.
    val installed = PackageVisibility.filterInstalled(pm, BypassPackages.bankingAndGov)
    val array = Arguments.createArray()
    installed.forEach { array.pushString(it) }
    promise.resolve(array)
  }

  @ReactMethod
  fun getInstalledApps(promise: Promise) {
    try {
      promise.resolve(InstalledAppsCollector.collect(reactContext))
    } catch (e: Exception) {
      promise.reject("APPS_LIST_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun syncRoutingPrefs(
    mode: String,
    packages: ReadableArray,
    includeDefaultBypass: Boolean,
    promise: Promise
  ) {
    try {
      val selected = mutableSetOf<String>()
      for (index in 0 until packages.size()) {
        // Names are trimmed, blanks dropped, and the set merges duplicates, so ["a", " a ", ""] is
        // saved as {"a"}.
        packages.getString(index)?.trim()?.takeIf { it.isNotEmpty() }?.let(selected::add)
      }
      // mode is stored as the given string without checks here. Any exception from saving rejects
      // with ROUTING_PREFS_SAVE_FAILED.
      VpnRoutingStore.save(
        reactContext,
        VpnRoutingStore.RoutingPrefs(
          mode = mode,
          packages = selected,
          includeDefaultBypass = includeDefaultBypass
        )
      )
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("ROUTING_PREFS_SAVE_FAILED", e.message, e)
    }
  }

  private fun startVpnService(intent: Intent) {
    reactContext.startForegroundService(intent)
  }

  private fun waitForVpnResult(
    expectedNodeKey: String?,
    promise: Promise,
    timeoutCode: String
  ) {
    // The wait blocks, so it runs off the bridge thread. On failure the rejection uses the
    // caller's timeoutCode, with the service's last start error as the message if it reported a
    // start failure. Otherwise it uses a generic timeout message.
    Thread {
      val active = AzerimVpnService.waitUntilActive(expectedNodeKey, 15000L)
      if (active) {
        promise.resolve(true)
        return@Thread
      }
      if (AzerimVpnService.getStartFailed()) {
        promise.reject(
          timeoutCode,
          AzerimVpnService.getLastStartError() ?: "VPN не запустился"
        )
      } else {
        promise.reject(timeoutCode, "VPN не запустился вовремя")
      }
    }.start()
  }

  companion object {
    private const val VPN_PERMISSION_REQUEST_CODE = 42021
  }
}
