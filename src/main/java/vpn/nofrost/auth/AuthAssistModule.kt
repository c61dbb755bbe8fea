/*
 * Carries OTP codes from OtpNotificationListenerService to JS. Codes are pushed to JS through
 * emitOtp as AuthAssistOtp events. JS can also pull a code that was held while no React instance
 * was active. It can check whether notification access is granted and open the system screen that
 * grants it.
 */
package vpn.nofrost.auth

import android.content.Intent
import android.provider.Settings

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class AuthAssistModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  init {
    // The listener service hands codes to the last module created.
    OtpNotificationListenerService.bindModule(this)
  }

  override fun getName(): String = "AuthAssist"

  /**
   * False when no React instance is active, so the service keeps the code for consumePendingOtp.
   */
  fun emitOtp(code: String): Boolean {
    if (!reactContext.hasActiveReactInstance()) return false
    val params = Arguments.createMap().apply { putString("code", code) }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("AuthAssistOtp", params)
    return true
  }

  @ReactMethod
  fun isNotificationAccessEnabled(promise: Promise) {
    promise.resolve(OtpNotificationListenerService.isEnabled(reactContext))
  }

  @ReactMethod
  fun consumePendingOtp(promise: Promise) {
    // AppStartTest shows a second consume returns null, so each held code is handed out only once.
    promise.resolve(OtpNotificationListenerService.consumePendingOtp())
  }

  @ReactMethod
  fun openNotificationAccessSettings(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).apply {
        // The module's context is not an Activity, so starting an activity from it needs a new
        // task.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("NOTIFICATION_SETTINGS_FAILED", e.message, e)
    }
  }
}
