/*
 * Bridges a JavaScript-facing module named "VpnBackground" to native VPN state. It exposes the
 * background-mode flag, the connection start time and the battery-optimization status and settings
 * screen. Toggling background mode writes the flag through VpnSessionStore and then shows or
 * cancels the standby notification, depending on whether AzerimVpnService reports it is running.
 * Every method settles its promise exactly once.
 */
package vpn.nofrost.vpn

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class VpnBackgroundModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "VpnBackground"

  @ReactMethod
  fun isBackgroundModeEnabled(promise: Promise) {
    promise.resolve(VpnSessionStore.isBackgroundModeEnabled(reactContext))
  }

  @ReactMethod
  fun setBackgroundModeEnabled(enabled: Boolean, promise: Promise) {
    VpnSessionStore.setBackgroundModeEnabled(reactContext, enabled)
    // When disabling, the standby notification is removed. When enabling, it is shown only if no
    // tunnel is running, because a running tunnel already has its own notification.
    if (!enabled) {
      VpnNotificationHelper.cancelStandby(reactContext)
    } else if (!AzerimVpnService.isRunning()) {
      VpnNotificationHelper.showStandbyNotification(reactContext)
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun getConnectedSinceMs(promise: Promise) {
    // Returns 0.0 while the service is down, so a stale stored timestamp is never reported as a
    // live session.
    if (!AzerimVpnService.isRunning()) {
      promise.resolve(0.0)
      return
    }
    // The React Native bridge carries numbers as doubles, so the Long timestamp is converted
    // before resolving.
    promise.resolve(VpnSessionStore.getConnectedAtMs(reactContext).toDouble())
  }

  @ReactMethod
  fun isIgnoringBatteryOptimizations(promise: Promise) {
    val pm = reactContext.getSystemService(PowerManager::class.java)
    // A missing PowerManager yields false, because null == true is false.
    promise.resolve(
      pm?.isIgnoringBatteryOptimizations(reactContext.packageName) == true
    )
  }

  @ReactMethod
  fun openBatteryOptimizationSettings(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
        data = Uri.parse("package:${reactContext.packageName}")
        // The module holds an application context rather than an Activity, so starting an activity
        // from it needs NEW_TASK.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (e: Exception) {
      // Any failure, such as no activity handling the intent, rejects with BATTERY_SETTINGS_FAILED
      // instead of throwing across the bridge.
      promise.reject("BATTERY_SETTINGS_FAILED", e.message, e)
    }
  }
}
