import android.app.Notification
import android.content.Intent
import com.facebook.react.JsRuntime
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import vpn.nofrost.AppHost
import vpn.nofrost.MainActivity
import vpndevice.ShadowVpnServiceBuilder

/**
 * The start: runs the app under Robolectric from its manifest, opens MainActivity, then does what
 * each line of the calls file (-Dcalls, default example/calls.txt) says and prints what came of it.
 *
 *   Module.method [json args]        a call from JS
 *   consent                          the user grants VPN consent
 *   allow-installs                   the user allows installs from this app
 *   install PACKAGE LABEL            another app is installed, with a launcher activity
 *   notify PACKAGE | TITLE | TEXT    another app posts a notification
 *   tap TITLE [| BUTTON]             the user taps a posted notification or its button
 *   broadcast ACTION                 the system sends a broadcast
 *   serve NAME SIZE                  a local HTTP server serves SIZE bytes as NAME; later lines
 *                                    may use $SERVER and $SHA256
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
  private lateinit var activity: ActivityController<MainActivity>
  private var shownNotifications = mapOf<Int, String>()
  private var printedLogs = 0
  private var lastTun: ShadowVpnServiceBuilder? = null
  private var server: HttpServer? = null
  private var sha256 = ""

  @Test
  fun run() {
    AppHost.reset()
    activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val calls = File(System.getProperty("calls") ?: "example/calls.txt")
    for (line in calls.readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      try {
        perform(line.replace("\$SERVER", "http://127.0.0.1:${server?.address?.port}").replace("\$SHA256", sha256))
      } catch (e: Exception) {
        println("  error: $e")
      }
      report()
    }
    server?.stop(0)
    AppHost.reset()
  }

  private fun perform(line: String) {
    val word = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "")
    val parts = rest.split('|').map { it.trim() }
    when (word) {
      "consent" -> AppHost.grantVpnConsent()
      "allow-installs" -> AppHost.allowInstalls()
      "install" -> AppHost.installApp(rest.substringBefore(' '), rest.substringAfter(' '))
      "notify" -> AppHost.postNotification(parts[0], parts[1], parts[2])
      "tap" -> AppHost.tap(AppHost.notification(parts[0]), parts.getOrNull(1))
      "broadcast" -> AppHost.app.sendBroadcast(Intent(rest).setPackage(AppHost.app.packageName))
      "serve" -> serve(rest.substringBefore(' '), rest.substringAfter(' ').toInt())
      else -> {
        val call = AppHost.call(word.substringBefore('.'), word.substringAfter('.'), rest)
        println("  = $call")
      }
    }
    AppHost.idle()
  }

  private fun serve(name: String, size: Int) {
    val body = ByteArray(size) { (it % 251).toByte() }
    sha256 = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
    server?.stop(0)
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/$name") { exchange ->
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }
    println("  serving http://127.0.0.1:${server!!.address.port}/$name, sha256 $sha256")
  }

  /** What the line changed: the service's log, notifications, activities started, the VPN device. */
  private fun report() {
    val logs = ShadowLog.getLogsForTag("AzerimVpnService")
    logs.drop(printedLogs).forEach { println("  log: ${it.msg}") }
    printedLogs = logs.size

    val now = AppHost.notifications.activeNotifications.associate { it.id to describe(it.notification) }
    now.filter { shownNotifications[it.key] != it.value }.forEach { println("  + notification ${it.key} ${it.value}") }
    (shownNotifications.keys - now.keys).forEach { println("  - notification $it") }
    shownNotifications = now

    while (true) {
      val started = shadowOf(AppHost.app).nextStartedActivity ?: break
      println("  activity ${started.action} ${started.data ?: ""} ${started.component?.shortClassName ?: ""} ${started.extras?.keySet()?.associateWith { started.extras?.get(it) } ?: ""}")
      // Android hands a started MainActivity the intent; JS hears of it.
      if (started.component?.className == MainActivity::class.java.name) activity.newIntent(started)
    }

    val tun = ShadowVpnServiceBuilder.lastEstablished
    if (tun != null && tun !== lastTun) println("  vpn device: $tun")
    lastTun = tun
  }

  private fun describe(notification: Notification): String {
    val extras = notification.extras
    val buttons = notification.actions?.map { it.title.toString() } ?: emptyList()
    return "${notification.channelId} \"${extras.getCharSequence(Notification.EXTRA_TITLE)}\" " +
      "\"${extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}\" $buttons"
  }
}
