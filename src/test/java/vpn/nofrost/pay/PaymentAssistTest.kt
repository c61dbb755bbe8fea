/*
 * Tests PaymentAssist's check for one installed payment app and its openExternalUrl. Web links
 * open as browsable views. Intent links are tried in order: first as a data view that an installed
 * app resolves, then the browser fallback URL, then the store page for the package. A link with
 * neither a package nor a fallback is refused.
 */
package vpn.nofrost.pay

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vpn.nofrost.AppHost

@RunWith(RobolectricTestRunner::class)
class PaymentAssistTest {
  @Before fun setUp() {
    AppHost.reset()
    AppHost.open()
  }

  @After fun tearDown() = AppHost.reset()

  private fun open(url: String) = AppHost.call("PaymentAssist", "openExternalUrl", "[\"$url\"]").toString()

  /**
   * Pops the next started activity; each successful open adds one, so each open must be checked in
   * turn.
   */
  private fun opened(): Intent = shadowOf(AppHost.app).nextStartedActivity

  @Test
  fun ozonAppIsSeenOnceInstalled() {
    assertEquals("false", AppHost.call("PaymentAssist", "isOzonAppInstalled").toString())
    AppHost.installApp("ru.ozon.fintech.finance", "Ozon Банк")
    assertEquals("true", AppHost.call("PaymentAssist", "isOzonAppInstalled").toString())
  }

  @Test
  fun httpLinksOpenInABrowser() {
    assertEquals("true", open("https://pay.example/order/1"))
    val intent = opened()
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(Uri.parse("https://pay.example/order/1"), intent.data)
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
  }

  @Test
  fun intentLinksFallBackInOrder() {
    val pkg = "ru.ozon.app.android"
    val link = "intent://pay/1#Intent;scheme=ozon;package=$pkg;component=$pkg/.Secret"
    AppHost.installApp(pkg, "Ozon")
    val component = ComponentName(pkg, "$pkg.PayActivity")
    shadowOf(AppHost.app.packageManager).addActivityIfNotPresent(component)
    shadowOf(AppHost.app.packageManager).addIntentFilterForActivity(
      component,
      IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("ozon")
      }
    )
    // The component named in the link is not used: the started intent has no explicit component
    // and relies on the custom-scheme filter added above.
    assertEquals("true", open("$link;end"))
    val resolved = opened()
    assertEquals(Uri.parse("ozon://pay/1"), resolved.data)
    assertEquals(null, resolved.component)

    val missing = "intent://pay/1#Intent;scheme=sbp;package=ru.absent.bank"
    // The fallback is percent-encoded in the link and arrives decoded.
    assertEquals("true", open("$missing;S.browser_fallback_url=https%3A%2F%2Fpay.example%2F1;end"))
    assertEquals(Uri.parse("https://pay.example/1"), opened().data)
    assertEquals("true", open("$missing;end"))
    assertEquals(Uri.parse("market://details?id=ru.absent.bank"), opened().data)
    // With no package and no fallback there is nothing to open, so the call returns false.
    assertEquals("false", open("intent://pay/1#Intent;scheme=sbp;end"))
  }
}
