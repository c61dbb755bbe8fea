package vpn.nofrost.pay

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import vpn.nofrost.vpn.PackageVisibility

class PaymentAssistModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "PaymentAssist"

    @ReactMethod
    fun isOzonAppInstalled(promise: Promise) {
        try {
            val pm = reactContext.packageManager
            val installed = OZON_PACKAGES.any { PackageVisibility.isInstalled(pm, it) }
            promise.resolve(installed)
        } catch (_: Exception) {
            // Any failure during the package check is reported as not installed rather than as a
            // rejection.
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun openExternalUrl(url: String, promise: Promise) {
        try {
            if (url.startsWith("intent://", ignoreCase = true)) {
                promise.resolve(openIntentUrl(url))
                return
            }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: ActivityNotFoundException) {
            // A URL that no activity can handle resolves to false, and any other error rejects
            // with OPEN_URL_ERROR.
            promise.resolve(false)
        } catch (e: Exception) {
            promise.reject("OPEN_URL_ERROR", e.message, e)
        }
    }

    private fun openIntentUrl(url: String): Boolean {
        return try {
            // Strip explicit targets so the parsed intent can only reach browsable activities.
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Resolving first lets the method move on to the fallbacks instead of throwing when no
            // app handles the intent.
            val resolved = intent.resolveActivity(reactContext.packageManager)
            if (resolved != null) {
                reactContext.startActivity(intent)
                return true
            }

            val fallback = intent.getStringExtra("browser_fallback_url")
            if (!fallback.isNullOrBlank()) {
                return openHttpUrl(fallback)
            }

            // The store intent is started without a resolution check, so a device with no store
            // throws and the outer catch returns false.
            val pkg = intent.`package`
            if (!pkg.isNullOrBlank()) {
                val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactContext.startActivity(marketIntent)
                return true
            }

            // Reaching this point means there was no handler, no usable fallback and no package,
            // so nothing was opened.
            false
        } catch (_: Exception) {
            false
        }
    }

    private fun openHttpUrl(url: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactContext.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        private val OZON_PACKAGES = listOf(
            "ru.ozon.app.android",
            "ru.ozon.fintech.finance",
        )
    }
}
