/*
 * The main app's bound service as this app sees it: a hand-written proxy over its binder. Codes 1 to 3
 * hand over this app's callback binder, report a consent with its time, and send this app's state.
 */
package com.qualenex.ipc

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

class IConnectService(private val remote: IBinder) : IInterface {

    override fun asBinder(): IBinder = remote

    fun registerCallback(callback: IBinder) = call(TRANSACTION_registerCallback) { writeStrongBinder(callback) }

    fun reportConsent(consentType: String, timestamp: Long) = call(TRANSACTION_reportConsent) {
        writeString(consentType)
        writeLong(timestamp)
    }

    fun onStateChanged(isRecording: Boolean, accessibilityEnabled: Boolean, batteryOptIgnored: Boolean) =
        call(TRANSACTION_onStateChanged) {
            writeInt(if (isRecording) 1 else 0)
            writeInt(if (accessibilityEnabled) 1 else 0)
            writeInt(if (batteryOptIgnored) 1 else 0)
        }

    private fun call(code: Int, write: Parcel.() -> Unit) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(DESCRIPTOR)
            data.write()
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    companion object {
        const val DESCRIPTOR = "com.qualenex.ipc.IConnectService"
        const val TRANSACTION_registerCallback = 1
        const val TRANSACTION_reportConsent = 2
        const val TRANSACTION_onStateChanged = 3
    }
}
