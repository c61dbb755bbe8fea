/*
 * Tests AppUpdate against a local HTTP server that serves a fixed 100 000-byte body whose SHA-256
 * is the expected hash. /app.apk counts requests so cache reuse can be checked. /slow.apk stalls
 * after 8192 bytes until the latch opens, which gives cancelDownload a download that is still
 * running. Downloads land in the cache's updates directory, named by release id; install and
 * delete are checked against those files and the intents they start.
 */
package vpn.nofrost.update

import android.content.Intent
import android.provider.Settings
import com.facebook.react.JsRuntime
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vpn.nofrost.AppHost
import vpn.nofrost.MainActivity
import vpn.nofrost.vpn.AzerimVpnService

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
  /**
   * The bytes follow a fixed pattern, so the body and its hash are the same on every run.
   */
  private val apk = ByteArray(100_000) { (it % 251).toByte() }
  private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
  private val requests = AtomicInteger()
  /**
   * tearDown also opens it, so a slow handler that is still waiting is let go.
   */
  private val release = CountDownLatch(1)
  private lateinit var server: HttpServer

  @Before fun setUp() {
    AppHost.reset()
    AppHost.open()
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/app.apk") { exchange ->
      requests.incrementAndGet()
      exchange.sendResponseHeaders(200, apk.size.toLong())
      exchange.responseBody.use { it.write(apk) }
    }
    // Sends a first part, then the rest once the test lets it.
    server.createContext("/slow.apk") { exchange ->
      exchange.sendResponseHeaders(200, apk.size.toLong())
      exchange.responseBody.use {
        it.write(apk, 0, 8192)
        it.flush()
        // Waits at most ten seconds, then sends the rest anyway.
        release.await(10, TimeUnit.SECONDS)
        it.write(apk, 8192, apk.size - 8192)
      }
    }
    server.start()
  }

  @After fun tearDown() {
    release.countDown()
    server.stop(0)
    AppHost.reset()
  }

  private fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

  /**
   * Goes through AppHost.call, which idles the looper until the promise settles. The args are URL,
   * expected hash and release id.
   */
  private fun download(path: String, hash: String, releaseId: String) =
    AppHost.call("AppUpdate", "downloadApk", "[\"${url(path)}\", \"$hash\", \"$releaseId\"]")

  @Test
  fun versionInfoIsTheManifests() {
    assertEquals(
      "{\"versionCode\":1,\"versionName\":\"1.0.0\"}",
      AppHost.call("AppUpdate", "getVersionInfo").toString()
    )
  }

  @Test
  fun installPermissionIsAskedInSettings() {
    assertEquals("false", AppHost.call("AppUpdate", "canInstallPackages").toString())
    assertEquals("true", AppHost.call("AppUpdate", "openInstallPermissionSettings").toString())
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(AppHost.app).nextStartedActivity.action)
    AppHost.allowInstalls()
    assertEquals("true", AppHost.call("AppUpdate", "canInstallPackages").toString())
  }

  @Test
  fun downloadChecksTheHashAndReusesTheCachedFile() {
    // An uppercase hash is accepted, so hex case does not matter in the comparison.
    val path = download("app.apk", sha256.uppercase(), "r1").value as String
    assertEquals(apk.size.toLong(), File(path).length())
    assertTrue(JsRuntime.events.last().startsWith("AppUpdateDownloadComplete {\"bytesWritten\":100000"))
    assertTrue(JsRuntime.events.any { it.startsWith("AppUpdateDownloadProgress") })

    assertEquals(path, download("app.apk", sha256, "r1").value)
    // The same release id and hash return the cached path without another request.
    assertEquals(1, requests.get())

    val mismatch = download("app.apk", "00".repeat(32), "r2")
    assertEquals("DOWNLOAD_HASH_MISMATCH", mismatch.code)
    // A file that fails the hash check is not left behind.
    assertFalse(File(AppHost.app.cacheDir, "updates/r2.apk").exists())
    // An empty hash with a blank release id is refused before any download; the cancel test shows
    // an empty hash alone is allowed.
    assertEquals("DOWNLOAD_INVALID", download("app.apk", "", " ").code)
  }

  @Test
  fun cancelStopsARunningDownload() {
    // Called through JsRuntime directly rather than AppHost.call, so this thread stays free to
    // cancel while the download runs.
    val call = JsRuntime.call(
      AppHost.app.reactNativeHost, "AppUpdate", "downloadApk", "[\"${url("slow.apk")}\", \"\", \"r3\"]"
    )
    // Gives the download time to start and receive the first part before the cancel.
    Thread.sleep(300)
    assertEquals("true", AppHost.call("AppUpdate", "cancelDownload").toString())
    release.countDown()
    assertTrue(call.await(10_000))
    assertEquals("DOWNLOAD_CANCELLED", call.code)
    assertFalse(File(AppHost.app.cacheDir, "updates/r3.apk").exists())
  }

  @Test
  fun installStopsTheVpnAndOpensTheInstaller() {
    val install = "[\"r1\", \"2.0.0\", 2]"
    // Install permission is checked first, then whether the file for that release id exists.
    assertEquals("INSTALL_NOT_ALLOWED", AppHost.call("AppUpdate", "installApk", install).code)
    AppHost.allowInstalls()
    assertEquals("INSTALL_FILE_MISSING", AppHost.call("AppUpdate", "installApk", install).code)
    download("app.apk", sha256, "r1")
    AppHost.grantVpnConsent()
    // Brings the tunnel up so the test can show that installApk stops it before the installer
    // opens.
    AppHost.call("AzerimVpn", "startSwiss")

    assertEquals("true", AppHost.call("AppUpdate", "installApk", install).toString())
    assertFalse(AzerimVpnService.isRunning())
    val installer = shadowOf(AppHost.app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    // The installer gets the APK through the app's FileProvider with read permission granted, not
    // as a file path.
    assertEquals("content://vpn.nofrost.fileprovider/updates/r1.apk", installer.data.toString())
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

    assertEquals("true", AppHost.call("AppUpdate", "deleteDownloadedApk", "[\"r1\"]").toString())
    assertEquals("false", AppHost.call("AppUpdate", "deleteDownloadedApk", "[\"r1\"]").toString())
  }

  @Test
  fun pendingSuccessWaitsForTheTargetVersion() {
    AppUpdatePrefs.setPendingSuccess(AppHost.app, "2.0.0", "r2", targetVersionCode = 2)
    // Target version 2 is above the installed 1, so nothing is reported yet.
    assertEquals("null", AppHost.call("AppUpdate", "consumePendingSuccessNotification").toString())
    AppUpdatePrefs.setPendingSuccess(AppHost.app, "1.0.0", "r1", targetVersionCode = 1)
    assertEquals(
      "{\"versionName\":\"1.0.0\",\"releaseId\":\"r1\"}",
      AppHost.call("AppUpdate", "consumePendingSuccessNotification").toString()
    )
    assertEquals("null", AppHost.call("AppUpdate", "consumePendingSuccessNotification").toString())
  }

  @Test
  fun packageReplacedShowsTheSuccessAndOpensTheApp() {
    AppUpdatePrefs.setPendingSuccess(AppHost.app, "1.0.0", "r1", targetVersionCode = 1)
    // Sent as the system would after an update; AppHost.idle then runs the receiver.
    AppHost.app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage("vpn.nofrost"))
    AppHost.idle()
    val shown = AppHost.notification("NoFrostVPN обновлён")
    assertEquals("nofrost_app", shown.channelId)
    assertEquals(MainActivity::class.java.name, shadowOf(AppHost.app).nextStartedActivity.component?.className)
  }
}
