package com.qualenex.connect

import android.content.ComponentName
import android.os.IBinder
import android.os.Parcel
import android.os.PowerManager
import android.provider.Settings
import app.ipc.ConnectCallbackImpl
import app.ipc2.ServiceBinder
import com.qualenex.ipc.MainAppStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainAppLinkTest {

    private val settings get() = prefs("connect_settings")

    /** The main app installed and bound as SetupActivity binds it on launch. */
    private fun linked(mainPackage: String = "com.qualenex"): MainAppStandIn =
        MainAppStandIn().install(app, mainPackage).also { launch() }

    // Link to the main app

    @Test
    fun bindReachesTheResolvedMainPackageAndHandsItTheCallback() {
        val main = linked("com.qualenex.oem")
        val binder = ServiceBinder.getInstance(app)
        assertNotNull(binder.service)
        assertTrue(main.callback is ConnectCallbackImpl)
        val reply = Parcel.obtain()
        main.callback!!.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0)
        assertEquals("com.qualenex.ipc.IConnectCallback", reply.readString())
        binder.service!!.reportConsent("connect_recording_laws", 7L)
        assertEquals("connect_recording_laws" to 7L, main.consents.last())
        binder.onServiceDisconnected(ComponentName("com.qualenex.oem", ServiceBinder.MAIN_SERVICE_CLASS))
        assertNull(binder.service)
    }

    @Test
    fun withoutAMainAppNothingIsBound() {
        launch()
        assertNull(ServiceBinder.getInstance(app).service)
    }

    // Calls from the main app

    @Test
    fun queryStateIsAnsweredAsAStateReport() {
        val main = linked()
        main.call(1)
        assertEquals(listOf(false, false, false), main.state)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/com.qualenex.connect.detection.CallRecordingAccessibilityService")
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        main.call(1)
        assertEquals(listOf(false, true, true), main.state)
    }

    @Test
    fun aConsentUpdateGoesToTheConsentFileAndNotToTheSettings() {
        val main = linked()
        main.call(2) { writeString("""{"command":"CONSENT_UPDATE","consentAccepted":true,"legalVersion":"v9"}""") }
        val consent = prefs("callrecap_consent")
        assertTrue(consent.getBoolean("consent_accepted", false))
        assertEquals("v9", consent.getString("consent_legal_version", null))
        assertFalse(settings.contains("settings_json"))
    }

    @Test
    fun settingsAreStoredRawAndParsed() {
        val main = linked()
        settings.edit().putString("subscription_tier", "pro").apply()
        val json = """{"subscriptionTier":"free","excludedNumbers":["123"," ","123","456"],"minutesUsed":12.5,
            |"trialActive":true}""".trimMargin()
        main.call(2) { writeString(json) }
        assertEquals(json, settings.getString("settings_json", null))
        assertEquals("pro", settings.getString("previous_tier", null))
        assertEquals("free", settings.getString("subscription_tier", null))
        assertEquals(setOf("123", "456"), settings.getStringSet("excluded_numbers", null))
        assertEquals(12.5f, settings.getFloat("minutes_used", 0f))
        assertTrue(settings.getBoolean("was_trial_active", false))
        main.call(2) { writeString("{not json") }
        assertEquals("{not json", settings.getString("settings_json", null))
        assertEquals("free", settings.getString("subscription_tier", null))
    }

    @Test
    fun excludedContactsReplaceTheSetKeepingBlanksAndDroppingRepeats() {
        val main = linked()
        settings.edit().putStringSet("excluded_numbers", setOf("999")).apply()
        main.call(3) { writeStringList(listOf("123", " ", "123")) }
        assertEquals(setOf("123", " "), settings.getStringSet("excluded_numbers", null))
    }

    @Test
    fun deleteRemovesARecordingAndRefusesPathsOutsideTheRecordings() {
        val main = linked()
        val recordings = File(app.cacheDir, "recordings").apply { mkdirs() }
        val recording = File(recordings, "call.m4a").apply { writeText("a") }
        val outside = File(app.cacheDir, "x").apply { writeText("b") }
        val sibling = File(app.cacheDir, "recordings2/y").apply { parentFile!!.mkdirs(); writeText("c") }
        for (path in listOf(outside.path, "${recordings.path}/../x", sibling.path, recordings.path)) {
            main.call(4) { writeString(path) }
        }
        assertTrue(outside.exists() && sibling.exists() && recordings.exists())
        main.call(4) { writeString(recording.path) }
        assertFalse(recording.exists())
    }

    @Test
    fun aDetectedNumberIsCachedWithTypeAndTimeAndABlankNumberIsIgnored() {
        val main = linked()
        val connector = ServiceBinder.getInstance(app)
        main.call(5) { writeString("+34600000000"); writeString("mobile"); writeLong(1L) }
        main.call(5) { writeString(" "); writeString("landline"); writeLong(2L) }
        assertEquals(listOf("+34600000000", "mobile", 1L), listOf(connector.number, connector.numberType, connector.numberTimestamp))
    }
}
