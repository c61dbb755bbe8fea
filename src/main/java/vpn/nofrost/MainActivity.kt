package vpn.nofrost

import android.content.Intent
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.modules.core.DeviceEventManagerModule

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "NoFrostVPN"

  /**
   * Opened from a notification with EXTRA_OPEN_VPN_CONNECT, JS starts in the connect flow.
   */
  override fun getLaunchOptions(): Bundle? =
    if (intent.getBooleanExtra(EXTRA_OPEN_VPN_CONNECT, false)) {
      Bundle().apply { putBoolean(OPEN_VPN_CONNECT, true) }
    } else {
      null
    }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    // JS is already running, so the request arrives as an event instead of a launch option.
    if (!intent.getBooleanExtra(EXTRA_OPEN_VPN_CONNECT, false)) return
    val reactContext = reactNativeHost.getCurrentReactContext() ?: return
    if (!reactContext.hasActiveReactInstance()) return
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(OPEN_VPN_CONNECT, true)
  }

  companion object {
    const val EXTRA_OPEN_VPN_CONNECT = "vpn.nofrost.OPEN_VPN_CONNECT"
    private const val OPEN_VPN_CONNECT = "openVpnConnect"
  }
}
