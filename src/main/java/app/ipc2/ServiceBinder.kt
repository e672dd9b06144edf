/*
 * The process's one link to the main app: binds its service in the package that IPCProtocol resolves,
 * exposes that service while connected, and hands it this app's callback binder on each connection.
 * The callback codes read their context and state sink here, and cache the last detected number here.
 */
package app.ipc2

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import app.ipc.ConnectCallbackImpl
import com.qualenex.connect.ipc.IPCProtocol
import com.qualenex.ipc.IConnectService

class ServiceBinder private constructor(val context: Context) : ServiceConnection {

    /** The main app's service; null until connected, and again after a disconnect. */
    var service: IConnectService? = null
        private set

    /** Where code 1 sends the state back: the main app's same service. */
    val callbackHolder: IConnectService?
        get() = service

    var number: String = ""
    var numberType: String = ""
    var numberTimestamp: Long = 0L

    private val callback = ConnectCallbackImpl(this)
    private var bound = false

    fun bind() {
        if (bound) return
        val mainPackage = IPCProtocol.INSTANCE.resolveMainAppPackage(context) ?: return
        val intent = Intent().setComponent(ComponentName(mainPackage, MAIN_SERVICE_CLASS))
        bound = try {
            context.bindService(intent, this, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            Log.e(TAG, "Cannot bind to Main: ${e.message}")
            false
        }
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        val main = IConnectService(binder)
        try {
            main.registerCallback(callback)
        } catch (e: Exception) {
            Log.e(TAG, "Could not hand the callback to Main: ${e.message}")
        }
        service = main
    }

    override fun onServiceDisconnected(name: ComponentName) {
        service = null
    }

    companion object {
        private const val TAG = "ServiceConnector"
        const val MAIN_SERVICE_CLASS = "com.qualenex.ipc.ConnectService"

        @Volatile
        private var instance: ServiceBinder? = null

        fun getInstance(context: Context): ServiceBinder =
            instance ?: synchronized(this) {
                instance ?: ServiceBinder(context.applicationContext).also { instance = it }
            }
    }
}
