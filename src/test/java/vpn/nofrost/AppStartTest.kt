package vpn.nofrost

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Before fun setUp() = AppHost.reset()
  @After fun tearDown() = AppHost.reset()

  @Test
  fun appStartsWithChannelsAndModules() {
    val channels = AppHost.notifications.notificationChannels.map { it.id }
    assertTrue(channels.containsAll(listOf("nofrost_app", "nofrost_vpn_tunnel")))
    AppHost.open()
    val call = AppHost.call("DevSecurity", "getDevRuntimeFlags")
    assertEquals("{\"debugBuild\":false,\"remoteJsDebug\":false,\"adbDebuggerConnected\":false}", call.toString())
  }
}
