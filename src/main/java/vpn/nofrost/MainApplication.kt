/*
 * Hands React Native a host whose only package is NoFrostPackage, and creates the notification
 * channels as soon as the process starts.
 */
package vpn.nofrost

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

import vpn.nofrost.notifications.SupportNotificationChannels

class MainApplication : Application(), ReactApplication {
  private val reactHost = object : ReactNativeHost(this) {
    // A module missing from this package cannot be reached from JS.
    override fun getPackages(): List<ReactPackage> = listOf(NoFrostPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = reactHost

  override fun onCreate() {
    super.onCreate()
    // Receivers and services post to these channels without creating them first.
    SupportNotificationChannels.ensure(this)
  }
}
