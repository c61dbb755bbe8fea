/*
 * Holds a fixed list of Android package IDs. AzerimVpnModule.getDefaultBypassPackages filters this
 * list through PackageVisibility and returns the result as the default bypass packages.
 */
package vpn.nofrost.vpn

object BypassPackages {
  /**
   * Entries must be exact package IDs, so an app published under another ID is not matched unless
   * that ID is added here.
   */
  val bankingAndGov: List<String> = listOf(
    "ru.sberbankmobile",
    "com.idamob.tinkoff.android",
    "ru.vtb24.mobilebanking.android",
    "ru.alfabank.mobile.android",
    "ru.rosbank.android",
    "ru.gosuslugi.gosuslugiplus",
    "ru.rostel",
    "com.vkontakte.android",
    "ru.ozon.app.android",
    "ru.mail.mailapp",
    "com.yandex.browser",
    "ru.yandex.searchplugin",
    "ru.yandex.yandexnavi",
    "ru.yandex.taxi",
    "com.avito.android",
    "com.wildberries.ru",
    "ru.dzen",
    "ru.rutube.app"
  )
}
