/*
 * Robolectric tests for the VPN life cycle as JS drives it through the AzerimVpn and VpnBackground
 * modules. They cover consent, start, switch, reconnect, stop, the notification buttons,
 * battery-optimisation settings and per-app routing. Each test resets and opens the host app and
 * usually grants VPN consent, then connects with the built-in production config. Results are
 * compared as settled Call strings, so a rejection reads as "reject CODE message" and a success
 * reads as its JSON value. The tun getter reads the last tunnel that ShadowVpnServiceBuilder
 * established, and its routes, MTU and app lists show how the service built it.
 */
package vpn.nofrost.vpn

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.provider.Settings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import vpn.nofrost.AppHost
import vpn.nofrost.MainActivity
import vpndevice.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
  /**
   * This is the built-in config as a JSON string, passed to every start, switch and reconnect
   * below.
   */
  private val config = VlessXrayConfig.productionConfig()

  @Before fun setUp() {
    AppHost.reset()
    AppHost.open()
  }

  @After fun tearDown() = AppHost.reset()

  /**
   * Builds the JSON argument array that AppHost.call takes. Strings are quoted and escaped with
   * JSONObject.quote, and anything else is written with toString, so args("a", false, null) gives
   * ["a",false,null].
   */
  private fun args(vararg values: Any?) = values.joinToString(",", "[", "]") {
    if (it is String) JSONObject.quote(it) else it.toString()
  }

  /**
   * Connects to the given node key. The label is what the connected notification is later looked
   * up by.
   */
  private fun connect(nodeKey: String, label: String) =
    AppHost.call("AzerimVpn", "startWithConfig", args(config, nodeKey, label)).toString()

  /**
   * This is a getter, not a stored value, so each read gives the most recently established tunnel.
   * Comparing two reads with assertSame shows whether a step rebuilt the tun.
   */
  private val tun get() = ShadowVpnServiceBuilder.lastEstablished

  @Test
  fun consentIsAskedBeforeAnyStart() {
    val activity = AppHost.open()
    // Before consent, requestPermission resolves false and starts the system consent screen for a
    // result, and any start is rejected with VPN_PERMISSION_REQUIRED.
    assertEquals("false", AppHost.call("AzerimVpn", "isPermissionGranted").toString())
    assertEquals("false", AppHost.call("AzerimVpn", "requestPermission").toString())
    assertTrue(shadowOf(activity).nextStartedActivityForResult != null)
    assertEquals(
      "reject VPN_PERMISSION_REQUIRED Нужно подтвердить VPN-разрешение Android",
      connect("node-a", "Париж")
    )
    AppHost.grantVpnConsent()
    assertEquals("true", AppHost.call("AzerimVpn", "isPermissionGranted").toString())
    assertEquals("true", AppHost.call("AzerimVpn", "requestPermission").toString())
  }

  @Test
  fun connectBringsTheTunnelUp() {
    AppHost.grantVpnConsent()
    assertEquals("true", connect("node-a", "Париж"))
    assertEquals("true", AppHost.call("AzerimVpn", "isRunning").toString())
    assertEquals("\"node-a\"", AppHost.call("AzerimVpn", "getActiveNodeKey").toString())
    val buttons = AppHost.notification("Париж").actions.map { it.title.toString() }
    assertEquals(listOf("Отключить", "Подключить"), buttons)
    // A single default route sends all IPv4 traffic into the tunnel.
    assertEquals(listOf("0.0.0.0/0"), tun.routes)
    val core = ShadowLog.getLogsForTag("AzerimVpnService").map { it.msg }
    assertTrue(core.any { it.matches(Regex("core: tun2socks started fd=\\d+ mtu=${tun.mtu} socks=127.0.0.1:10808")) })
    // The connected time comes back as a Double; a positive value means a connection time was
    // recorded.
    assertTrue(AppHost.call("VpnBackground", "getConnectedSinceMs").value as Double > 0.0)
    // A second start while running is rejected rather than turned into a switch.
    assertEquals(
      "reject VPN_ALREADY_RUNNING VPN уже активен. Используйте reconnectWithConfig для смены сервера.",
      connect("node-b", "Берлин")
    )
  }

  @Test
  fun failedStartsRejectWithTheirReason() {
    AppHost.grantVpnConsent()
    // Adding a tun inbound gives a config that the runtime patch refuses. The start then rejects
    // with VPN_START_TIMEOUT and carries that refusal's message.
    val tunConfig = JSONObject(config).apply {
      getJSONArray("inbounds").put(JSONObject().put("tag", "tun-in").put("protocol", "tun"))
    }.toString()
    assertEquals(
      "reject VPN_START_TIMEOUT TUN inbound не поддерживается teapod bridge path",
      AppHost.call("AzerimVpn", "startWithConfig", args(tunConfig, "node-a", "Париж")).toString()
    )
    assertEquals(
      "reject VPN_NOT_RUNNING VPN не подключён",
      AppHost.call("AzerimVpn", "switchConfig", args(config, "node-b", "Берлин")).toString()
    )
    // A switch that reaches a stopped service fails there too.
    AppHost.app.startService(
      Intent(AppHost.app, AzerimVpnService::class.java).setAction("vpn.nofrost.vpn.SWITCH")
    )
    // The static flags are read only after idling, so that the queued SWITCH intent has been
    // handled.
    AppHost.idle()
    assertTrue(AzerimVpnService.getStartFailed())
    assertFalse(AzerimVpnService.isRunning())
    // An earlier failure does not fail the next start.
    assertEquals("true", connect("node-a", "Париж"))
  }

  @Test
  fun switchAndReconnectKeepOrRebuildTheTun() {
    AppHost.grantVpnConsent()
    connect("node-a", "Париж")
    // Kept so that later tunnels can be compared with it by identity.
    val first = tun
    assertEquals(
      "true",
      AppHost.call("AzerimVpn", "switchConfig", args(config, "node-b", "Берлин")).toString()
    )
    assertEquals("node-b", AzerimVpnService.getActiveNodeKey())
    // switchConfig keeps the same established tun and changes only the active node.
    assertSame(first, tun)
    // Looked up by the new label, so the notification must have followed the switch.
    AppHost.notification("Берлин")

    // With false as its last argument, reconnectWithConfig keeps the existing tun, as a switch
    // does.
    assertEquals(
      "true",
      AppHost.call("AzerimVpn", "reconnectWithConfig", args(config, "node-c", "Рим", false)).toString()
    )
    assertSame(first, tun)
    assertEquals(
      "true",
      AppHost.call("AzerimVpn", "reconnectWithConfig", args(config, "node-d", "Рим", true)).toString()
    )
    // With true, the tun is rebuilt, and the active node becomes node-d.
    assertNotSame(first, tun)
    assertEquals("node-d", AzerimVpnService.getActiveNodeKey())
  }

  @Test
  fun stopLeavesStandbyInBackgroundMode() {
    AppHost.grantVpnConsent()
    connect("node-a", "Париж")
    assertEquals("true", AppHost.call("VpnBackground", "setBackgroundModeEnabled", "[true]").toString())
    assertEquals("true", AppHost.call("VpnBackground", "isBackgroundModeEnabled").toString())
    // While connected, even with background mode on, there is no standby notification.
    assertEquals(null, AppHost.notifications.getNotification(VpnNotificationHelper.STANDBY_NOTIFICATION_ID))

    // After stop with background mode on, the running state, node key and connected time are
    // cleared, and a standby notification offers the last label.
    assertEquals("true", AppHost.call("AzerimVpn", "stop").toString())
    assertEquals("false", AppHost.call("AzerimVpn", "isRunning").toString())
    assertEquals("null", AppHost.call("AzerimVpn", "getActiveNodeKey").toString())
    assertEquals("0", AppHost.call("VpnBackground", "getConnectedSinceMs").toString())
    assertEquals(
      "Готов к подключению: Париж",
      AppHost.notification("NoFrost VPN").extras.getCharSequence("android.text")
    )
    AppHost.call("VpnBackground", "setBackgroundModeEnabled", "[false]")
    // Turning background mode off removes the standby notification.
    assertEquals(null, AppHost.notifications.getNotification(VpnNotificationHelper.STANDBY_NOTIFICATION_ID))
  }

  @Test
  fun batteryOptimisationStatusAndSettings() {
    // The status follows the PowerManager shadow for the package vpn.nofrost. Opening the settings
    // resolves true and launches the ignore-optimisation request for that package.
    assertEquals("false", AppHost.call("VpnBackground", "isIgnoringBatteryOptimizations").toString())
    shadowOf(AppHost.app.getSystemService(android.os.PowerManager::class.java))
      .setIgnoringBatteryOptimizations("vpn.nofrost", true)
    assertEquals("true", AppHost.call("VpnBackground", "isIgnoringBatteryOptimizations").toString())
    assertEquals("true", AppHost.call("VpnBackground", "openBatteryOptimizationSettings").toString())
    val opened = shadowOf(AppHost.app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.action)
    assertEquals(Uri.parse("package:vpn.nofrost"), opened.data)
  }

  @Test
  fun notificationButtonsDisconnectAndReconnect() {
    AppHost.grantVpnConsent()
    assertEquals("true", AppHost.call("AzerimVpn", "startSwiss").toString())
    AppHost.call("VpnBackground", "setBackgroundModeEnabled", "[true]")
    // The connected notification is titled NoFrostVPN and the standby one NoFrost VPN, so only the
    // space tells them apart.
    AppHost.tap(AppHost.notification("NoFrostVPN"), "Отключить")
    assertFalse(AzerimVpnService.isRunning())

    AppHost.tap(AppHost.notification("NoFrost VPN"), "Подключить")
    assertTrue(AzerimVpnService.isRunning())
    // Connecting from the standby notification removes that notification.
    assertEquals(null, AppHost.notifications.getNotification(VpnNotificationHelper.STANDBY_NOTIFICATION_ID))

    // Without consent, Connect opens the app's connect flow instead.
    AppHost.tap(AppHost.notification("NoFrostVPN"), "Отключить")
    // A non-null prepare intent means consent is missing again.
    ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
    AppHost.tap(AppHost.notification("NoFrost VPN"), "Подключить")
    val opened = shadowOf(AppHost.app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, opened.component?.className)
    assertTrue(opened.getBooleanExtra("vpn.nofrost.OPEN_VPN_CONNECT", false))
    assertFalse(AzerimVpnService.isRunning())
  }

  @Test
  fun selectedOnlyAllowsJustTheSavedInstalledApps() {
    AppHost.grantVpnConsent()
    AppHost.installApp("com.example.mail", "Mail")
    AppHost.installApp("com.example.video", "Video")
    // Saved names are trimmed and uninstalled ones dropped, so three saved names give two allowed
    // apps and no disallowed ones.
    AppHost.call(
      "VpnRoutingAssist", "syncPrefs",
      "[\"selected_only\", [\"com.example.mail\", \" com.example.video \", \"com.absent\"], false]"
    )
    connect("node-a", "Париж")
    assertEquals(setOf("com.example.mail", "com.example.video"), tun.allowedApps.toSet())
    assertEquals(emptyList<String>(), tun.disallowedApps)
  }

  @Test
  fun allExceptDisallowsDefaultBypassAndTheAppItself() {
    AppHost.grantVpnConsent()
    AppHost.installApp("ru.sberbankmobile", "Сбербанк")
    AppHost.installApp("com.example.game", "Game", ApplicationInfo.FLAG_SYSTEM, launcher = false)
    // With all_except and true, the chosen app, the installed ru.sberbankmobile and the app's own
    // package are all disallowed. The chosen app is disallowed although it is a non-launcher
    // system app.
    AppHost.call("AzerimVpn", "syncRoutingPrefs", "[\"all_except\", [\"com.example.game\"], true]")
    connect("node-a", "Париж")
    assertEquals(setOf("com.example.game", "ru.sberbankmobile", "vpn.nofrost"), tun.disallowedApps.toSet())
    assertEquals(emptyList<String>(), tun.allowedApps)
  }
}
