/*
 * Holds the bypass lists and renders them as comma-joined quoted strings, which VlessXrayConfig
 * places between the brackets of JSON arrays. Routing gets the geosite tags plus the explicit
 * domains. DNS gets only the explicit domains.
 */
package vpn.nofrost.vpn

/**
 * Domains that are routed directly instead of through the VLESS tunnel.
 */
object RuBypassDomains {
  /**
   * Category tags that Xray resolves from its geosite data at runtime; the domains they cover are
   * not listed in this code.
   */
  val geositeTags = listOf(
    "geosite:CATEGORY-RU",
    "geosite:CATEGORY-GOV-RU",
    "geosite:CATEGORY-BANK-RU",
    "geosite:CATEGORY-ECOMMERCE-RU",
    "geosite:CATEGORY-MEDIA-RU",
  )

  /**
   * In Xray the domain: prefix matches the name and all of its subdomains, so domain:vk.com also
   * matches m.vk.com.
   */
  val explicitDomains = listOf(
    "domain:api.tunnel-provider.example",
    "domain:provider-site.example",
    "domain:gosuslugi.ru",
    "domain:esia.gosuslugi.ru",
    "domain:lk.gosuslugi.ru",
    "domain:nalog.ru",
    "domain:nalog.gov.ru",
    "domain:sberbank.ru",
    "domain:sberbank.com",
    "domain:online.sberbank.ru",
    "domain:tbank.ru",
    "domain:tinkoff.ru",
    "domain:vtb.ru",
    "domain:alfabank.ru",
    "domain:raiffeisen.ru",
    "domain:open.ru",
    "domain:psbank.ru",
    "domain:gazprombank.ru",
    "domain:rosbank.ru",
    "domain:ozon.ru",
    "domain:ozone.ru",
    "domain:vk.com",
    "domain:vk.ru",
    "domain:vkvideo.ru",
    "domain:ok.ru",
    "domain:mail.ru",
    "domain:max.ru",
    "domain:yandex.ru",
    "domain:ya.ru",
    "domain:yandex.net",
    "domain:yandex.com",
    "domain:yastatic.net",
    "domain:avito.ru",
    "domain:wildberries.ru",
    "domain:2gis.ru",
    "domain:2gis.com",
    "domain:rutube.ru",
    "domain:dzen.ru",
    "domain:hh.ru",
    "domain:mos.ru",
    "domain:mosreg.ru",
    "domain:mts.ru",
    "domain:megafon.ru",
    "domain:beeline.ru",
    "domain:tele2.ru",
    "domain:rostelecom.ru",
    "domain:rbc.ru",
    "domain:lenta.ru",
    "domain:ria.ru",
    "domain:rambler.ru",
    "domain:rambler-co.ru",
    "domain:reg.ru",
    "domain:selectel.ru",
    "domain:cloud.ru",
    "domain:sbercloud.ru",
    "domain:onliner.by",
    "domain:tut.by",
    "domain:21.by",
    "domain:beltelecom.by",
    "domain:belarus.by",
    "domain:pravo.by",
    "domain:erip.raschet.by",
  )

  fun routingDomains(): List<String> = geositeTags + explicitDomains

  fun dnsBypassDomains(): List<String> = explicitDomains

  /**
   * Adds quotes but no brackets or escaping, so ["domain:a", "domain:b"] becomes
   * "domain:a","domain:b", and entries must not contain quotes or backslashes.
   */
  fun toRoutingJsonArray(): String =
    routingDomains().joinToString(",") { "\"$it\"" }

  fun toDnsJsonArray(): String =
    dnsBypassDomains().joinToString(",") { "\"$it\"" }
}
