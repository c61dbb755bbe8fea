/*
 * Checks start-up and the AuthAssist path under Robolectric through AppHost. It covers the
 * notification channels, module registration, the connect-flow launch option and event, OTP
 * delivery or holding, the rules for which codes count, and notification access read from the
 * secure setting. Each test resets AppHost before and after, so consent, install permission and JS
 * events do not carry over.
 */
package vpn.nofrost

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import com.facebook.react.JsRuntime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vpn.nofrost.auth.OtpNotificationListenerService

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Before fun setUp() = AppHost.reset()
  @After fun tearDown() = AppHost.reset()

  @Test
  fun appStartCreatesChannelsAndRegistersEveryModule() {
    // The status-bar icon must exist under this resource name.
    assertEquals("ic_stat_notify", AppHost.app.resources.getResourceEntryName(R.drawable.ic_stat_notify))
    val channels = AppHost.notifications.notificationChannels.map { it.id }
    assertTrue(channels.containsAll(listOf("nofrost_app", "nofrost_vpn_tunnel")))
    AppHost.open()
    // With no connect extra, the test runtime records the launch options as an empty object.
    assertEquals("{}", JsRuntime.launchOptions)
    for (name in listOf(
      "AzerimVpn", "VpnRoutingAssist", "InstalledApps", "VpnBackground",
      "AppUpdate", "PaymentAssist", "DevSecurity", "AuthAssist"
    )) {
      assertEquals(name, AppHost.app.reactNativeHost.getModule(name)?.name)
    }
  }

  @Test
  fun openVpnConnectExtraReachesJs() {
    val connect = Intent(AppHost.app, MainActivity::class.java)
      .putExtra("vpn.nofrost.OPEN_VPN_CONNECT", true)
    val activity = Robolectric.buildActivity(MainActivity::class.java, connect).setup()
    assertEquals("{\"openVpnConnect\":true}", JsRuntime.launchOptions)
    // A second intent to the live activity goes through onNewIntent and reaches JS as an event,
    // not a launch option.
    activity.newIntent(Intent(connect))
    assertEquals(listOf("openVpnConnect true"), JsRuntime.events)
  }

  @Test
  fun devRuntimeFlagsAreAllFalse() {
    AppHost.open()
    assertEquals(
      "{\"debugBuild\":false,\"remoteJsDebug\":false,\"adbDebuggerConnected\":false}",
      AppHost.call("DevSecurity", "getDevRuntimeFlags").toString()
    )
  }

  @Test
  fun otpReachesJsOrWaitsUntilConsumed() {
    AppHost.open()
    AppHost.postNotification("ru.mail.mailapp", "NoFrost", "код 4821, заказ 123456")
    // Only the four-digit 4821 is taken; 123456 is passed over. JS is running, so the code arrives
    // at once as an event.
    assertEquals(listOf("AuthAssistOtp {\"code\":\"4821\"}"), JsRuntime.events)

    // JS is gone: the code waits for the next start.
    AppHost.app.reactNativeHost.clear()
    AppHost.postNotification("ru.mail.mailapp", "NoFrost", "Ваш код 7310")
    AppHost.open()
    assertEquals("\"7310\"", AppHost.call("AuthAssist", "consumePendingOtp").toString())
    assertEquals("null", AppHost.call("AuthAssist", "consumePendingOtp").toString())
  }

  @Test
  fun otpRulesSkipOtherSendersAndLongerNumbers() {
    AppHost.open()
    AppHost.app.reactNativeHost.clear()
    // Same package but a different title, so nothing is held even though the text has a code.
    AppHost.postNotification("com.bank", "Банк", "код 1234")
    assertEquals(null, OtpNotificationListenerService.consumePendingOtp())
    AppHost.postNotification("com.bank", "NoFrost", "заказ 123456")
    assertEquals(null, OtpNotificationListenerService.consumePendingOtp())
    // The five-digit 20245 is skipped and the four-digit 7788 that follows is taken.
    AppHost.postNotification("com.bank", "NoFrost", "заказ 20245, код 7788")
    assertEquals("7788", OtpNotificationListenerService.consumePendingOtp())
  }

  @Test
  fun notificationAccessFollowsTheSetting() {
    AppHost.open()
    assertEquals("false", AppHost.call("AuthAssist", "isNotificationAccessEnabled").toString())
    val component = ComponentName(AppHost.app, OtpNotificationListenerService::class.java)
    Settings.Secure.putString(
      AppHost.app.contentResolver, "enabled_notification_listeners",
      "com.other/.Listener:" + component.flattenToString()
    )
    assertEquals("true", AppHost.call("AuthAssist", "isNotificationAccessEnabled").toString())
    assertEquals("true", AppHost.call("AuthAssist", "openNotificationAccessSettings").toString())
    val opened = shadowOf(AppHost.app).nextStartedActivity
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, opened.action)
  }
}
