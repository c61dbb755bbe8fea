/*
 * Robolectric tests that check the routing and app-list answers that the native modules AzerimVpn,
 * VpnRoutingAssist and InstalledApps give when JS calls them through AppHost.call. Each test
 * installs fake apps with AppHost.installApp, then calls a module method by name with JSON
 * arguments. It compares the string form of the settled result with exact JSON text, so key order
 * and list order are part of what is checked. Where modules share a method, the tests loop over
 * them and require identical output from each.
 */
package vpn.nofrost.vpn

import android.content.pm.ApplicationInfo
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vpn.nofrost.AppHost

@RunWith(RobolectricTestRunner::class)
class RoutingAndAppsTest {
  @Before fun setUp() {
    AppHost.reset()
    AppHost.open()
  }

  @After fun tearDown() = AppHost.reset()

  @Test
  fun capabilitiesAndDefaultBypassAreTheSameInBothModules() {
    AppHost.installApp("com.avito.android", "Авито")
    AppHost.installApp("ru.sberbankmobile", "Сбербанк")
    for (module in listOf("AzerimVpn", "VpnRoutingAssist")) {
      // AzerimVpn and VpnRoutingAssist give the same capability object under different method
      // names, so the name is picked per module.
      val method = if (module == "AzerimVpn") "getRoutingCapabilities" else "getCapabilities"
      assertEquals(
        "{\"perAppSupported\":true,\"platform\":\"android\",\"domainRoutingSupported\":true}",
        AppHost.call(module, method).toString()
      )
      // The expected order puts ru.sberbankmobile before com.avito.android, although Avito was
      // installed first.
      assertEquals(
        "[\"ru.sberbankmobile\",\"com.avito.android\"]",
        AppHost.call(module, "getDefaultBypassPackages").toString()
      )
    }
  }

  @Test
  fun installedAppsLeaveOutThisAppAndUnupdatedSystemApps() {
    AppHost.installApp("com.example.zeta", "Zeta")
    AppHost.installApp("com.example.alpha", "alpha")
    AppHost.installApp("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM)
    AppHost.installApp(
      "com.google.maps", "Maps",
      ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
    )
    AppHost.installApp("com.example.service", "Service", launcher = false)
    // Settings, a plain system app, and the non-launcher service are left out, while Maps, an
    // updated system app, stays. The list is sorted by label without regard to case: alpha, Maps,
    // Zeta. Plain code-point order would instead put Maps and Zeta before alpha.
    val expected = "[{\"packageName\":\"com.example.alpha\",\"label\":\"alpha\"}," +
      "{\"packageName\":\"com.google.maps\",\"label\":\"Maps\"}," +
      "{\"packageName\":\"com.example.zeta\",\"label\":\"Zeta\"}]"
    for (module in listOf("AzerimVpn", "VpnRoutingAssist", "InstalledApps")) {
      assertEquals(expected, AppHost.call(module, "getInstalledApps").toString())
    }
  }

  @Test
  fun appIconsAreDataUrisForKnownPackagesOnly() {
    AppHost.installApp("com.example.alpha", "Alpha")
    // The one argument is a JSON array nested inside the args array. The blank entry and the
    // uninstalled package give no entry, so three names yield one icon.
    val icons = JSONArray(
      AppHost.call("InstalledApps", "getAppIcons", "[[\"com.example.alpha\", \" \", \"com.absent\"]]").toString()
    )
    assertEquals(1, icons.length())
    assertEquals("com.example.alpha", icons.getJSONObject(0).getString("packageName"))
    assertTrue(icons.getJSONObject(0).getString("iconUri").startsWith("data:image/png;base64,iVBOR"))
  }
}
