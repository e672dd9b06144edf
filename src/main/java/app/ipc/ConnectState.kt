/*
 * State that the callback reports to the main app, and that SetupActivity shows.
 */
package app.ipc

import android.content.Context
import android.provider.Settings
import app.ipc2.ServiceBinder

object ConnectState {

    fun isAccessibilityEnabled(connector: ServiceBinder): Boolean = isAccessibilityEnabled(connector.context)

    /** True when the system lists this package's call-detection accessibility service as enabled. */
    fun isAccessibilityEnabled(context: Context): Boolean {
        // Returns false when the secure setting is null, which covers the case of no enabled
        // accessibility services.
        val enabledServices = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        // The setting is a list of package/class entries, and this checks for a substring match on
        // this app's detection service entry.
        val expected = "${context.packageName}/com.qualenex.connect.detection.CallRecordingAccessibilityService"
        return enabledServices.contains(expected)
    }
}
