/*
 * Parses a config and changes it in a fixed order: env buffers, the level 0 policy buffer,
 * outbound bind address, direct DNS routes, then a check of the inbounds. The result is the
 * changed JSON serialized again. Malformed input throws JSONException, and any inbound with
 * protocol "tun" throws IllegalStateException.
 */
package vpn.nofrost.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Единое применение runtime-патчей к Xray JSON конфигу.
 */
object VpnXrayConfig {
    private val PUBLIC_DNS_IPS = arrayOf("1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4")
    private const val MIN_RAY_BUFFER_MB = 12
    private const val MIN_CONN_BUFFER_KB = 2048
    private const val TARGET_CONN_BUFFER_KB = 4096

    fun applyRuntimePatch(baseConfigJson: String, sendThrough: String? = null): String {
        val root = JSONObject(baseConfigJson)
        applyEnv(root)
        applyPolicy(root)
        applySendThrough(root, sendThrough)
        ensureDirectDnsRules(root)
        ensureSocksInbound(root)
        return root.toString()
    }

    private fun applyEnv(root: JSONObject) {
        val env = root.optJSONObject("env") ?: JSONObject().also { root.put("env", it) }
        // Включаем readv и splice.
        env.put("xray.buf.readv", "true")
        env.put("xray.buf.splice", "true")
        // A missing or non-numeric value counts as 4. Any value below 12 is raised, so "8" becomes
        // "12", while "16" is kept.
        val bufferMb = env.optString("xray.ray.buffer.size", "4").toIntOrNull() ?: 4
        if (bufferMb < MIN_RAY_BUFFER_MB) {
            env.put("xray.ray.buffer.size", MIN_RAY_BUFFER_MB.toString())
        }
        env.remove("xray.tun.fd")
    }

    private fun applyPolicy(root: JSONObject) {
        // Ограничиваем буфер соединения диапазоном 2048..4096 KB.
        val policy = root.optJSONObject("policy") ?: return
        val levels = policy.optJSONObject("levels") ?: return
        val level0 = levels.optJSONObject("0") ?: return
        // This only runs when policy.levels."0" exists. A missing bufferSize becomes 4096, 1024
        // becomes 2048, and 8192 becomes 4096.
        val connBuffer = level0.optInt("bufferSize", TARGET_CONN_BUFFER_KB)
        level0.put("bufferSize", connBuffer.coerceIn(MIN_CONN_BUFFER_KB, TARGET_CONN_BUFFER_KB))
    }

    private fun ensureSocksInbound(root: JSONObject) {
        val inbounds = root.optJSONArray("inbounds") ?: return
        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.getJSONObject(i)
            // Only the protocol is checked. All other inbounds pass unchanged.
            if (inbound.optString("protocol") == "tun") {
                throw IllegalStateException("TUN inbound не поддерживается teapod bridge path")
            }
        }
    }

    private fun applySendThrough(root: JSONObject, sendThrough: String?) {
        // A null or blank address leaves every outbound untouched.
        val bindIp = sendThrough?.takeIf { it.isNotBlank() } ?: return
        val outbounds = root.optJSONArray("outbounds") ?: return
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.getJSONObject(i)
            // Only these three tags are bound, and outbounds with other tags keep their own
            // settings.
            when (outbound.optString("tag")) {
                "direct", "proxy", "dns-out" -> {
                    // Привязываем исходящие сокеты к IP выбранной сети.
                    outbound.put("sendThrough", bindIp)
                }
            }
        }
    }

    private fun ensureDirectDnsRules(root: JSONObject) {
        val routing = root.optJSONObject("routing") ?: JSONObject().also { root.put("routing", it) }
        val rules = routing.optJSONArray("rules") ?: JSONArray().also { routing.put("rules", it) }
        for (dnsIp in PUBLIC_DNS_IPS) {
            if (hasDirectIpRule(rules, dnsIp)) continue
            // Сдвигаем существующие правила, чтобы вставить новое в начало.
            for (k in rules.length() downTo 1) {
                // Going from the end downward means each rule is copied before its slot is
                // overwritten. put at index length appends a slot.
                rules.put(k, rules.opt(k - 1))
            }
            rules.put(
                0,
                JSONObject()
                    .put("type", "field")
                    .put("ip", JSONArray().put(dnsIp))
                    .put("outboundTag", "direct")
            )
        }
    }

    private fun hasDirectIpRule(rules: JSONArray, ip: String): Boolean {
        for (i in 0 until rules.length()) {
            val rule = rules.optJSONObject(i) ?: continue
            if (rule.optString("outboundTag") != "direct") continue
            val ruleIps = rule.optJSONArray("ip") ?: continue
            for (j in 0 until ruleIps.length()) {
                if (ruleIps.optString(j) == ip) return true
            }
        }
        return false
    }
}
