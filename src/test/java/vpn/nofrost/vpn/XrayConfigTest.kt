/*
 * Robolectric tests for VpnXrayConfig.applyRuntimePatch, the built-in production config and the
 * choice of tun MTU. The patch helper turns a JSONObject into a string, runs the patch and parses
 * the result. Each test therefore builds a minimal config and reads back only the part it targets.
 * The cases trace how env values, the level-0 connection buffer, per-outbound sendThrough and
 * direct DNS rules are set, and show that a tun inbound is refused.
 */
package vpn.nofrost.vpn

import android.net.LinkProperties
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XrayConfigTest {
  private fun patch(config: JSONObject, sendThrough: String? = null) =
    JSONObject(VpnXrayConfig.applyRuntimePatch(config.toString(), sendThrough))

  /**
   * Builds a config holding only policy.levels."0", with or without a bufferSize.
   */
  private fun level0(bufferSize: Int?) = JSONObject().put(
    "policy",
    JSONObject().put("levels", JSONObject().put("0", JSONObject().apply {
      if (bufferSize != null) put("bufferSize", bufferSize)
    }))
  )

  private fun patchedBuffer(bufferSize: Int?) =
    patch(level0(bufferSize)).getJSONObject("policy").getJSONObject("levels").getJSONObject("0").getInt("bufferSize")

  @Test
  fun envRaisesTheRayBufferAndDropsTheTunFd() {
    val env = patch(
      JSONObject().put("env", JSONObject().put("xray.ray.buffer.size", "8").put("xray.tun.fd", "5"))
    ).getJSONObject("env")
    // A ray buffer of 8 is raised to 12, splice is turned on and the tun fd key is removed. A
    // value of 16 is kept, and a config with no env gains one holding 12.
    assertEquals("12", env.getString("xray.ray.buffer.size"))
    assertEquals("true", env.getString("xray.buf.splice"))
    assertFalse(env.has("xray.tun.fd"))
    val kept = patch(JSONObject().put("env", JSONObject().put("xray.ray.buffer.size", "16")))
    assertEquals("16", kept.getJSONObject("env").getString("xray.ray.buffer.size"))
    assertEquals("12", patch(JSONObject()).getJSONObject("env").getString("xray.ray.buffer.size"))
  }

  @Test
  fun connectionBufferIsClampedTo2048Through4096() {
    // 512 rises to 2048, 8192 falls to 4096 and 3000 is kept. A missing bufferSize becomes 4096,
    // but a config with no policy gains none.
    assertEquals(2048, patchedBuffer(512))
    assertEquals(4096, patchedBuffer(8192))
    assertEquals(3000, patchedBuffer(3000))
    assertEquals(4096, patchedBuffer(null))
    assertFalse(patch(JSONObject()).has("policy"))
  }

  @Test
  fun sendThroughBindsOnlyTheThreeTags() {
    val outbounds = JSONArray()
    listOf("direct", "proxy", "dns-out", "block").forEach { outbounds.put(JSONObject().put("tag", it)) }
    val config = JSONObject().put("outbounds", outbounds)
    // Of the four outbounds, only direct, proxy and dns-out get the address. block gets none,
    // which optString reads as an empty string. A blank address binds nothing.
    val bound = patch(config, "192.0.2.10").getJSONArray("outbounds")
    assertEquals(
      listOf("192.0.2.10", "192.0.2.10", "192.0.2.10", ""),
      (0 until 4).map { bound.getJSONObject(it).optString("sendThrough") }
    )
    assertFalse(patch(config, " ").getJSONArray("outbounds").getJSONObject(0).has("sendThrough"))
  }

  @Test
  fun directDnsRulesAreInsertedOnceAheadOfTheOthers() {
    val own = JSONObject().put("type", "field").put("ip", JSONArray().put("8.8.8.8")).put("outboundTag", "direct")
    val proxy = JSONObject().put("type", "field").put("port", "53").put("outboundTag", "dns-out")
    val config = JSONObject().put("routing", JSONObject().put("rules", JSONArray().put(proxy).put(own)))
    val twice = patch(patch(config))
    val rules = twice.getJSONObject("routing").getJSONArray("rules")
    val ips = (0 until rules.length()).map { rules.getJSONObject(it).optJSONArray("ip")?.getString(0) }
    assertEquals(listOf("8.8.4.4", "1.0.0.1", "1.1.1.1", null, "8.8.8.8"), ips)
  }

  @Test(expected = IllegalStateException::class)
  fun tunInboundIsRefused() {
    patch(JSONObject().put("inbounds", JSONArray().put(JSONObject().put("protocol", "tun"))))
  }

  @Test
  fun builtInConfigIsJsonWithTheBypassLists() {
    val config = JSONObject(VlessXrayConfig.productionConfig())
    assertEquals("socks", config.getJSONArray("inbounds").getJSONObject(0).getString("protocol"))
    val text = config.toString()
    // Every bypass domain appears as a quoted string. The DNS servers name domains with domain:
    // and use no geosite: lists.
    assertTrue(RuBypassDomains.routingDomains().all { text.contains("\"$it\"") })
    val dns = config.getJSONObject("dns").getJSONArray("servers").toString()
    assertFalse(dns.contains("geosite:"))
    assertTrue(dns.contains("domain:gosuslugi.ru"))
  }

  @Test
  fun tunMtuFollowsTheLinkWithinBounds() {
    fun mtu(link: Int) = VpnLinkMtu.resolveFromLinkProperties(LinkProperties().apply { mtu = link })
    // A link MTU of 1500 gives 1388, 1350 gives 1280, 9000 is capped at 1500 and 0 falls back to
    // 1420.
    assertEquals(1388, mtu(1500))
    assertEquals(1280, mtu(1350))
    assertEquals(1500, mtu(9000))
    assertEquals(1420, mtu(0))
  }
}
