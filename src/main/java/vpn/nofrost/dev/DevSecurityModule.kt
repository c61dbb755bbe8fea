/*
 * Exposes a React Native module named DevSecurity whose getDevRuntimeFlags resolves a map of three
 * runtime flags, each fixed to false. A private helper scans several shared preference files for a
 * remote JS debug setting.
 */
package vpn.nofrost.dev

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap

/**
 * Dev runtime flags for the JS side.
 * Always reports a non-debuggable runtime.
 */
class DevSecurityModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "DevSecurity"

    @ReactMethod
    fun getDevRuntimeFlags(promise: Promise) {
        promise.resolve(
            WritableNativeMap().apply {
                putBoolean("debugBuild", false)
                putBoolean("remoteJsDebug", false)
                putBoolean("adbDebuggerConnected", false)
            },
        )
    }

    // Checks several known dev preference files and keys for the remote JS debug flag.
    private fun readRemoteJsDebugFlag(context: Context): Boolean {
        val preferenceNames = listOf(
            "ReactNativeDevPreferences",
            "react_native_dev_preferences",
            "dev_preferences",
        )
        val keys = listOf("remote_js_debug", "remoteJSDebug", "js_remote_debug")

        for (name in preferenceNames) {
            val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
            for (key in keys) {
                // The first file and key pair that holds true ends the search, and three files by
                // three keys means at most nine lookups. A key that is absent or stored as false
                // keeps the loop going.
                if (prefs.contains(key) && prefs.getBoolean(key, false)) {
                    return true
                }
            }
        }

        return false
    }
}
