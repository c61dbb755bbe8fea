package vpn.nofrost

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.VpnService
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import com.facebook.react.JsRuntime
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import vpn.nofrost.auth.OtpNotificationListenerService
import vpn.nofrost.vpn.AzerimVpnService

/**
 * Plays the hosts' part under Robolectric: Android's (delivering service intents, consent, installs,
 * notifications from other apps, taps, broadcasts) and the JS side's (calling modules by name).
 */
object AppHost {
  private var vpnService: ServiceController<AzerimVpnService>? = null
  private var startId = 0

  val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

  val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

  /** A fresh host for a fresh application: the last test's tunnel is torn down as a process death would. */
  fun reset() {
    vpnService?.destroy()
    vpnService = null
    startId = 0
    JsRuntime.events.clear()
    JsRuntime.launchOptions = null
    // Robolectric keeps these between tests; a new user has granted neither.
    ShadowVpnService.setPrepareResult(Intent(VpnService.SERVICE_INTERFACE))
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
  }

  fun open(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

  /** A JS call; service intents are delivered until it settles. */
  fun call(module: String, method: String, args: String = "[]", timeoutMs: Long = 20_000): JsRuntime.Call {
    val call = JsRuntime.call(app.reactNativeHost, module, method, args)
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!call.await(20) && System.currentTimeMillis() < deadline) idle()
    return call
  }

  /** Runs the main looper and hands each started service its intent, as Android would. */
  fun idle() {
    shadowOf(Looper.getMainLooper()).idle()
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      if (intent.component?.className != AzerimVpnService::class.java.name) continue
      val controller = vpnService ?: Robolectric.buildService(AzerimVpnService::class.java, intent).create()
      vpnService = controller
      controller.withIntent(intent).startCommand(0, ++startId)
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  fun grantVpnConsent() = ShadowVpnService.setPrepareResult(null)

  fun allowInstalls() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

  fun installApp(packageName: String, label: String, flags: Int = 0, launcher: Boolean = true) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
      this.packageName = packageName
      applicationInfo = ApplicationInfo().apply {
        this.packageName = packageName
        this.flags = flags
        nonLocalizedLabel = label
      }
    })
    if (launcher) {
      val component = ComponentName(packageName, "$packageName.MainActivity")
      pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
      pm.addIntentFilterForActivity(
        component,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
      )
    }
  }

  /** Another app posts a notification that the app's listener receives. */
  fun postNotification(packageName: String, title: String, text: String) {
    val listener = Robolectric.buildService(OtpNotificationListenerService::class.java).create().get()
    listener.onListenerConnected()
    val notification = Notification.Builder(app, "other")
      .setContentTitle(title)
      .setContentText(text)
      .build()
    listener.onNotificationPosted(
      StatusBarNotification(
        packageName, packageName, 1, null, Process.myUid(), 0, notification,
        Process.myUserHandle(), null, System.currentTimeMillis()
      )
    )
  }

  /** The posted notification with that title. */
  fun notification(title: String): Notification =
    notifications.allNotifications.first { it.extras.getCharSequence(Notification.EXTRA_TITLE) == title }

  /** The user taps a posted notification (action null) or its button with that title. */
  fun tap(notification: Notification, action: String? = null) {
    val pending = if (action == null) {
      notification.contentIntent
    } else {
      notification.actions.first { it.title == action }.actionIntent
    }
    pending.send()
    idle()
  }
}
