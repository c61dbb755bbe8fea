/*
 * Start intents run in a fixed order: stop the old engines, resolve the uplink, patch the config
 * with the uplink's IPv4, reuse or build the TUN, then start Xray and tun2socks on the TUN's
 * descriptor. On success the node key, running flag and session are published. On any failure the
 * engines stop, the TUN closes, and the reason and a failure count are recorded. Modules in the
 * same process see the tunnel only through these volatile companion fields.
 */
package vpn.nofrost.vpn

import android.content.Intent
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log

import elmetra.Elmetra
import elmetra.LogListener
import elmetra.VpnProtector
import elmetra.XrayCallback

import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the tunnel: a TUN from VpnService.Builder, Xray with the patched config, and tun2socks
 * between the two. Commands arrive as intents; the companion is what the modules poll.
 */
class AzerimVpnService : VpnService() {
  /**
   * Kept across starts unless forceTunRebuild or a failure closes it, so a reconnect or switch
   * keeps the same interface and restarts only the engines.
   */
  private var tun: ParcelFileDescriptor? = null
  /**
   * The MTU the current TUN was built with; tun2socks gets it even when the TUN is reused.
   */
  private var tunMtu = 0

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_START, ACTION_RECONNECT ->
        start(intent, intent.getBooleanExtra(EXTRA_FORCE_TUN_REBUILD, false))
      // Switching keeps the TUN and needs one that is up.
      ACTION_SWITCH -> start(intent, forceTunRebuild = false, switching = true)
      ACTION_STOP -> stopTunnel()
    }
    return START_NOT_STICKY
  }

  override fun onRevoke() {
    stopTunnel()
  }

  override fun onDestroy() {
    // After fail or stopTunnel both checks are false, so a later destroy does not post the standby
    // notification a second time.
    if (running || tun != null) stopTunnel()
    super.onDestroy()
  }

  private fun start(intent: Intent, forceTunRebuild: Boolean, switching: Boolean = false) {
    val config = intent.getStringExtra(EXTRA_CONFIG).orEmpty()
    val nodeKey = intent.getStringExtra(EXTRA_NODE_KEY)
    val label = intent.getStringExtra(EXTRA_LABEL) ?: DEFAULT_LABEL
    lastStartError = null
    // Android stops an app whose foreground service does not call this within seconds.
    startForeground(NOTIFICATION_ID, VpnNotificationHelper.buildVpnNotification(this, label, 0L))
    // A switch while down goes straight to fail, which bumps failureCount so a waiting caller gets
    // false at once.
    if (switching && !running) {
      fail("VPN не подключён")
      return
    }

    try {
      // Engines from the previous start are stopped before any are started again; the TUN stays
      // unless a rebuild is forced.
      stopCore()
      if (forceTunRebuild) closeTun()
      GeoAssetManager.ensureAssets(this)
      Elmetra.registerLogListener(LogListener { msg -> Log.i(TAG, "core: $msg") })
      Elmetra.initCoreEnv(cacheDir.absolutePath, filesDir.absolutePath)
      // Sockets the core opens are protected so their traffic leaves on the uplink instead of
      // looping back into the TUN.
      Elmetra.registerVpnProtector(VpnProtector { fd -> protect(fd.toInt()) })

      val uplink = VpnUplink.resolve(this)
      val patched = VpnXrayConfig.applyRuntimePatch(config, uplink.ipv4)
      // A reused TUN keeps the app rules and MTU of the start that built it, so routing changes
      // only apply after a rebuild.
      val tunFd = tun ?: establishTun(label, uplink.network)

      var xrayError: String? = null
      Elmetra.startXray(patched, XrayCallback { code, msg ->
        if (code != 0L) xrayError = msg
        Log.i(TAG, "xray status $code: $msg")
      })
      xrayError?.let { throw IllegalStateException(it) }

      // tun2socks reads the TUN through its raw descriptor and forwards to the SOCKS inbound read
      // from the patched config. A non-empty returned string is treated as an error.
      val tunError = Elmetra.startTun2Socks(
        tunFd.fd.toLong(),
        tunMtu.toLong(),
        GEO_ENTRY_CACHE_SIZE,
        socksAddress(patched),
        DNS_MODE,
        true,
        false,
        null
      )
      if (!tunError.isNullOrEmpty()) throw IllegalStateException(tunError)
    } catch (e: Exception) {
      fail(e.message ?: e.toString())
      return
    }

    // The key is set before running, so a poller that sees running also sees this start's key.
    activeNodeKey = nodeKey
    running = true
    VpnSessionStore.saveLastSession(this, config, nodeKey, label)
    val connectedAt = System.currentTimeMillis()
    VpnSessionStore.setConnectedAtMs(this, connectedAt)
    startForeground(NOTIFICATION_ID, VpnNotificationHelper.buildVpnNotification(this, label, connectedAt))
    VpnNotificationHelper.cancelStandby(this)
  }

  private fun establishTun(label: String, uplinkNetwork: Network?): ParcelFileDescriptor {
    val mtu = VpnLinkMtu.resolve(this)
    val builder = Builder()
      .setSession(label)
      .setMtu(mtu)
      .addAddress(TUN_ADDRESS, TUN_PREFIX)
      .addRoute("0.0.0.0", 0)
      .addDnsServer(TUN_DNS)
    uplinkNetwork?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
    applyAppRules(builder)
    // establish returns null when the app is not prepared for VPN or consent was revoked, and that
    // becomes a start failure.
    val established = builder.establish()
      ?: throw IllegalStateException("Не удалось создать VPN-интерфейс")
    tun = established
    tunMtu = mtu
    return established
  }

  /**
   * The saved routing prefs decide which apps the tunnel carries; this app never enters it.
   */
  private fun applyAppRules(builder: Builder) {
    val prefs = VpnRoutingStore.load(this)
    val pm = packageManager
    if (prefs.mode == VpnRoutingStore.MODE_SELECTED_ONLY) {
      // The app's own package is removed before filtering so it can never be allowed. Packages
      // that are not installed are dropped, because the builder rejects unknown names.
      val allowed = PackageVisibility.filterInstalled(pm, prefs.packages - packageName)
      allowed.forEach { builder.addAllowedApplication(it) }
      // With nothing allowed Android would route every app, this one included.
      if (allowed.isEmpty()) builder.addDisallowedApplication(packageName)
      return
    }
    // In bypass mode the user's list, plus the built-in banking and government list when that is
    // on, stays outside the tunnel. For example, with packages {a, b} and the default list on, a,
    // b, each installed default entry and this app are disallowed.
    val bypass = if (prefs.includeDefaultBypass) {
      prefs.packages + BypassPackages.bankingAndGov
    } else {
      prefs.packages
    }
    (PackageVisibility.filterInstalled(pm, bypass - packageName) + packageName)
      .forEach { builder.addDisallowedApplication(it) }
  }

  private fun socksAddress(configJson: String): String {
    val inbounds = JSONObject(configJson).optJSONArray("inbounds") ?: JSONArray()
    for (i in 0 until inbounds.length()) {
      val inbound = inbounds.getJSONObject(i)
      if (inbound.optString("protocol") == "socks") {
        return "${inbound.optString("listen", "127.0.0.1")}:${inbound.getInt("port")}"
      }
    }
    throw IllegalStateException("В конфиге нет SOCKS inbound")
  }

  /**
   * Unlike stopTunnel, it leaves the stored connect time and posts no standby notification.
   */
  private fun fail(reason: String) {
    Log.e(TAG, "VPN start failed: $reason")
    stopCore()
    closeTun()
    running = false
    activeNodeKey = null
    lastStartError = reason
    // A counter rather than a flag, so a waiter can compare it with the value it read when its
    // wait began.
    failureCount++
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun stopTunnel() {
    stopCore()
    closeTun()
    VpnSessionStore.clearConnectedAt(this)
    running = false
    activeNodeKey = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
    VpnNotificationHelper.showStandbyNotification(this)
  }

  private fun stopCore() {
    Elmetra.stopTun2Socks()
    Elmetra.stopXray()
  }

  private fun closeTun() {
    // Close errors are ignored, and the field is cleared anyway so the next start builds a new
    // TUN.
    runCatching { tun?.close() }
    tun = null
  }

  companion object {
    private const val TAG = "AzerimVpnService"
    const val ACTION_START = "vpn.nofrost.vpn.START"
    const val ACTION_RECONNECT = "vpn.nofrost.vpn.RECONNECT"
    const val ACTION_SWITCH = "vpn.nofrost.vpn.SWITCH"
    const val ACTION_STOP = "vpn.nofrost.vpn.STOP"
    const val EXTRA_CONFIG = "config"
    const val EXTRA_NODE_KEY = "nodeKey"
    const val EXTRA_LABEL = "notificationLabel"
    const val EXTRA_FORCE_TUN_REBUILD = "forceTunRebuild"

    /**
     * The label VpnSessionStore falls back to.
     */
    private const val DEFAULT_LABEL = "NoFrostVPN"
    private const val NOTIFICATION_ID = 42020
    private const val TUN_ADDRESS = "10.111.222.1"
    private const val TUN_PREFIX = 30
    private const val TUN_DNS = "1.1.1.1"
    private const val GEO_ENTRY_CACHE_SIZE = 1024L
    private const val DNS_MODE = "udp"
    private const val POLL_MS = 50L
    private const val STOP_TIMEOUT_MS = 10_000L

    /**
     * Written by the service and read by module threads that poll; volatile makes each write
     * visible to them.
     */
    @Volatile private var running = false
    @Volatile private var activeNodeKey: String? = null
    @Volatile private var lastStartError: String? = null
    @Volatile private var failureCount = 0

    fun isRunning(): Boolean = running

    fun getActiveNodeKey(): String? = activeNodeKey

    /**
     * A failed start always records its reason.
     */
    fun getStartFailed(): Boolean = lastStartError != null

    fun getLastStartError(): String? = lastStartError

    /**
     * True once the tunnel is up with expectedNodeKey (any key when it is null or blank); false on
     * timeout or as soon as a start fails after the wait began.
     */
    fun waitUntilActive(expectedNodeKey: String?, timeoutMs: Long): Boolean {
      val failuresBefore = failureCount
      // Checks timeoutMs / POLL_MS + 1 times. For example, 1000 ms gives 21 checks, and the last
      // comes after about 1000 ms of sleep.
      repeat((timeoutMs / POLL_MS).toInt() + 1) {
        if (running && (expectedNodeKey.isNullOrBlank() || activeNodeKey == expectedNodeKey)) {
          return true
        }
        if (failureCount != failuresBefore) return false
        Thread.sleep(POLL_MS)
      }
      return false
    }

    /**
     * Waits, at most STOP_TIMEOUT_MS, until the tunnel is down.
     */
    fun waitUntilStopped(): Boolean {
      // 200 checks at 50 ms intervals, then one final read of running.
      repeat((STOP_TIMEOUT_MS / POLL_MS).toInt()) {
        if (!running) return true
        Thread.sleep(POLL_MS)
      }
      return !running
    }
  }
}
