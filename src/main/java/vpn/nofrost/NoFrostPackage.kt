/*
 * Lists the native modules React Native builds for a React context, each one given that context.
 */
package vpn.nofrost

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

import vpn.nofrost.auth.AuthAssistModule
import vpn.nofrost.dev.DevSecurityModule
import vpn.nofrost.pay.PaymentAssistModule
import vpn.nofrost.update.AppUpdateModule
import vpn.nofrost.vpn.AzerimVpnModule
import vpn.nofrost.vpn.InstalledAppsModule
import vpn.nofrost.vpn.VpnBackgroundModule
import vpn.nofrost.vpn.VpnRoutingAssistModule

/**
 * Every native module the JS side calls.
 */
class NoFrostPackage : ReactPackage {
  /**
   * Called once per context, so each context gets new module instances. The names JS calls them by
   * come from each module's getName, which AppStartTest checks. AuthAssistModule binds itself to
   * the listener service as it is built.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      AzerimVpnModule(reactContext),
      VpnRoutingAssistModule(reactContext),
      InstalledAppsModule(reactContext),
      VpnBackgroundModule(reactContext),
      AppUpdateModule(reactContext),
      PaymentAssistModule(reactContext),
      DevSecurityModule(reactContext),
      AuthAssistModule(reactContext),
    )
}
