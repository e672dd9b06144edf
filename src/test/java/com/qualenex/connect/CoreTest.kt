package com.qualenex.connect

import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import app.setup.PermissionRow
import app.setup.PermissionsProvider
import app.setup.StringRes
import com.qualenex.connect.ipc.IPCProtocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@RunWith(RobolectricTestRunner::class)
class CoreTest {

    // Main-app package

    private fun install(name: String, enabled: Boolean = true) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; this.enabled = enabled }
        })

    @Test
    fun theFirstInstalledAndEnabledCandidateIsTheMainApp() {
        assertNull(IPCProtocol.INSTANCE.resolveMainAppPackage(app))
        install("com.qualenex.oem")
        assertEquals("com.qualenex.oem", IPCProtocol.INSTANCE.resolveMainAppPackage(app))
        install("com.qualenex", enabled = false)
        install("com.qualenex.sgs")
        assertEquals("com.qualenex.sgs", IPCProtocol.INSTANCE.resolveMainAppPackage(app))
    }

    // Parcelables

    private fun <T> roundTrip(value: Parcelable, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun anActivityResultComesBackFromItsParcel() {
        val withData = roundTrip(ActivityResult(Intent("done").putExtra("k", 3), -1), ActivityResult.CREATOR)
        assertEquals(-1, withData.resultCode)
        assertEquals(3, withData.data.getIntExtra("k", 0))
        val empty = roundTrip(ActivityResult(null, 5), ActivityResult.CREATOR)
        assertEquals("ActivityResult{resultCode=5, data=null}", empty.toString())
        assertEquals(2, ActivityResult.CREATOR.newArray(2).size)
    }

    @Test
    fun anIntentSenderRequestComesBackFromItsParcel() {
        val sender = ReflectionHelpers.callConstructor(IntentSender::class.java, from(IBinder::class.java, Binder()))
        val read = roundTrip(IntentSenderRequest(sender, Intent("fill"), 4, 8), IntentSenderRequest.CREATOR)
        assertEquals(sender, read.intentSender)
        assertEquals("fill", read.fillInIntent.action)
        assertEquals(listOf(4, 8), listOf(read.flagsMask, read.flagsValues))
        assertNull(roundTrip(IntentSenderRequest(sender, null, 0, 0), IntentSenderRequest.CREATOR).fillInIntent)
    }

    // Permissions

    @Suppress("UNCHECKED_CAST")
    private fun rows() = PermissionsProvider.permissionRows.invoke() as List<PermissionRow>

    @Test
    fun notificationsAreAskedFromApi33On() {
        assertEquals(4, (PermissionsProvider.permissionNames.invoke() as Array<*>).size)
        assertEquals(listOf(true, true, true, false), rows().map { it.isRequired })
        assertEquals(StringRes.step_notifications_title, rows()[3].label)
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            assertArrayEquals(arrayOf("android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_CALL_LOG"), PermissionsProvider.permissionNames.invoke() as Array<*>)
            assertEquals(3, rows().size)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun rowsDifferingInLabelOrRequirementAreNotEqual() {
        val permissions = arrayOf("android.permission.RECORD_AUDIO")
        val row = PermissionRow(StringRes.step_microphone_title, permissions, true)
        assertEquals(row.hashCode(), PermissionRow(StringRes.step_microphone_title, permissions, true).hashCode())
        assertNotEquals(row, PermissionRow(StringRes.step_phone_title, permissions, true))
        assertFalse(row == PermissionRow(StringRes.step_microphone_title, permissions, false))
    }
}
