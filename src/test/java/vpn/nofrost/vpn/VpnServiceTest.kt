package vpn.nofrost.vpn

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vpn.nofrost.AppHost
import vpndevice.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
  @Before fun setUp() {
    AppHost.reset()
    AppHost.open()
  }
  @After fun tearDown() = AppHost.reset()

  private fun quote(s: String) = JSONObject.quote(s)

  @Test
  fun connectsAndStops() {
    AppHost.grantVpnConsent()
    val config = VlessXrayConfig.productionConfig()
    val start = AppHost.call("AzerimVpn", "startWithConfig", "[${quote(config)}, \"node-a\", \"Париж\"]")
    assertEquals("true", start.toString())
    assertEquals("\"node-a\"", AppHost.call("AzerimVpn", "getActiveNodeKey").toString())
    println(ShadowVpnServiceBuilder.lastEstablished)
    println(AppHost.notifications.allNotifications.map { it.extras.getString("android.title") + " " + it.actions?.map { a -> a.title } })
    assertEquals("true", AppHost.call("AzerimVpn", "stop").toString())
    assertEquals("false", AppHost.call("AzerimVpn", "isRunning").toString())
  }
}
