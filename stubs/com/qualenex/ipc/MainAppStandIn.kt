/*
 * Stand-in for the main app, another program that is not in this repository: its bound service on the
 * com.qualenex.ipc.IConnectService descriptor and codes. It keeps what this app sends it (the callback
 * binder, each consent with its time, the last state reported) and calls the callback's codes with the
 * data it is given. install() registers it under Robolectric as the installed main app and its service.
 */
package com.qualenex.ipc

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import app.ipc2.ServiceBinder
import org.robolectric.Shadows.shadowOf

class MainAppStandIn : Binder() {

    /** The consents reported, in order, each with its time. */
    val consents = mutableListOf<Pair<String, Long>>()

    /** The last state reported: recording, accessibility enabled, battery optimization ignored. */
    var state: List<Boolean>? = null

    /** This app's callback binder, once it is handed over. */
    var callback: IBinder? = null

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in 1..3) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(IConnectService.DESCRIPTOR)
        when (code) {
            IConnectService.TRANSACTION_registerCallback -> callback = data.readStrongBinder()
            IConnectService.TRANSACTION_reportConsent -> consents += data.readString()!! to data.readLong()
            else -> state = List(3) { data.readInt() != 0 }
        }
        reply?.writeNoException()
        return true
    }

    /** Calls the callback's [code] with what [write] puts after the interface token. */
    fun call(code: Int, write: Parcel.() -> Unit = {}) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken("com.qualenex.ipc.IConnectCallback")
            data.write()
            callback!!.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    /** Installs [mainPackage] as an enabled app with a launcher activity, and this binder as its service. */
    fun install(app: Application, mainPackage: String = "com.qualenex"): MainAppStandIn {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = mainPackage
            applicationInfo = ApplicationInfo().apply { packageName = mainPackage }
        })
        val launcher = ComponentName(mainPackage, "$mainPackage.MainActivity")
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(mainPackage, ServiceBinder.MAIN_SERVICE_CLASS), this
        )
        return this
    }
}
