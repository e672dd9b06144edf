/*
 * State that the callback reports to the main app.
 */
package app.ipc

import android.provider.Settings
import app.ipc2.ServiceBinder

object ConnectState {

    /** True when the system lists this package's call-detection accessibility service as enabled. */
    fun isAccessibilityEnabled(connector: ServiceBinder): Boolean {
        val context = connector.context
        val enabledServices = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        return enabledServices.contains("${context.packageName}/com.qualenex.connect.detection.CallRecordingAccessibilityService")
    }
}
