package com.qualenex.connect

import android.Manifest
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.os.Process
import android.widget.ImageView
import android.widget.Switch
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.qualenex.connect.recording.RecordingEngine
import com.qualenex.ipc.MainAppStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SetupWizardTest {

    private val consentPrefs get() = prefs("callrecap_consent")

    private fun ignoreBatteryOptimization() =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    // Start

    @Test
    fun appStartsAndTheLauncherOpensTheWelcomeStep() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SetupActivity::class.java.name, launch.component!!.className)
        val activity = launch()
        assertSame(app, ConnectApplication.Companion.instance)
        assertFalse(RecordingEngine.getInstance()!!.isRecording())
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("upgrade_channel"))
        assertEquals(0, activity.step())
        assertFalse(consentPrefs.getBoolean("consent_accepted", true))
    }

    // Welcome and consent

    @Test
    fun bothBoxesTickedNextSavesTheConsentAndReportsItToTheMainApp() {
        val main = MainAppStandIn().install(app)
        val activity = launch()
        val terms = activity.view<TextView>(R.id.consent_terms_text).text as Spanned
        assertEquals(2, terms.getSpans(0, terms.length, URLSpan::class.java).size)
        activity.advanceTo(1)
        assertEquals(1, activity.step())
        assertTrue(consentPrefs.getBoolean("consent_accepted", false))
        assertTrue(consentPrefs.getBoolean("tos_accepted", false))
        assertEquals("2026-03-17", consentPrefs.getString("consent_legal_version", null))
        val time = consentPrefs.getLong("consent_timestamp", 0)
        assertEquals(listOf("connect_terms_and_privacy" to time, "connect_recording_laws" to time), main.consents)
    }

    @Test
    fun aBoxLeftUntickedKeepsTheWelcomeStepAndReportsNothing() {
        val main = MainAppStandIn().install(app)
        val activity = launch()
        activity.view<CheckBox>(R.id.checkbox_terms).isChecked = true
        activity.click(R.id.btn_next)
        assertEquals(0, activity.step())
        assertFalse(consentPrefs.contains("tos_accepted"))
        assertTrue(main.consents.isEmpty())
    }

    @Test
    fun savedConsentIsAskedAgainOnlyWhileTheMainAppIsMissing() {
        consentPrefs.edit().putBoolean("tos_accepted", true).apply()
        assertEquals(View.VISIBLE, launch().view<View>(R.id.consent_container).visibility)
        val main = MainAppStandIn().install(app)
        val activity = launch()
        assertEquals(View.GONE, activity.view<View>(R.id.consent_container).visibility)
        activity.click(R.id.btn_next)
        assertEquals(1, activity.step())
        assertTrue(main.consents.isEmpty())
    }

    // Permissions

    @Test
    fun grantAllRequestsTheMissingPermissionsAndTheResultRefreshesTheRows() {
        val activity = launch().advanceTo(1)
        val rows = activity.view<LinearLayout>(R.id.permissions_battery_list)
        assertEquals(listOf("Required", "Optional", "Required"), (0 until rows.childCount).map { statusOf(rows, it) })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.click(R.id.btn_grant_all_perms)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(100, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE),
            request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(100, request.requestedPermissions, intArrayOf(0, 0))
        val refreshed = activity.view<LinearLayout>(R.id.permissions_battery_list)
        assertEquals(List(3) { "Granted" }, (0 until refreshed.childCount).map { statusOf(refreshed, it) })
        assertEquals(View.GONE, activity.view<View>(R.id.btn_grant_all_perms).visibility)
    }

    private fun statusOf(rows: LinearLayout, index: Int) =
        ((rows.getChildAt(index) as LinearLayout).getChildAt(1) as TextView).text.toString()

    // Keep-alive

    @Test
    fun keepAliveOpensTheBatteryAndAppSettingsAndSavesTheCallVolumeSwitch() {
        val activity = launch().advanceTo(2)
        val rows = activity.view<LinearLayout>(R.id.keepalive_list)
        assertEquals(listOf("Required", "Required"), (0 until rows.childCount).map { statusOf(rows, it) })
        assertEquals(View.GONE, activity.view<View>(R.id.btn_autostart).visibility)
        activity.click(R.id.btn_battery)
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:${app.packageName}", battery.dataString)
        activity.click(R.id.btn_hibernation)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val switch = activity.view<Switch>(R.id.switch_call_volume_boost)
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(prefs("connect_settings").getBoolean("subir_volumen_llamada", true))
        assertEquals(activity.getColor(R.color.text_primary), activity.view<TextView>(R.id.tv_volume_off).currentTextColor)
    }

    @Test
    fun onAMakerWithAutostartItsScreenOpensElseTheGuideShows() {
        ShadowBuild.setManufacturer("Xiaomi")
        val guide = launch().advanceTo(2)
        assertEquals(View.VISIBLE, guide.view<View>(R.id.ll_guide).visibility)
        assertEquals(View.GONE, guide.view<View>(R.id.btn_battery).visibility)
        assertEquals("guide", prefs("connect_settings").getString("autostart_route", null))
        val screen = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = screen.packageName
            name = screen.className
            exported = true
        })
        val activity = launch().advanceTo(2)
        assertEquals(View.GONE, activity.view<View>(R.id.ll_guide).visibility)
        activity.click(R.id.btn_autostart)
        assertEquals(screen, shadowOf(activity).nextStartedActivity.component)
        assertEquals("autostartmanagement", prefs("connect_settings").getString("autostart_route", null))
    }

    // Accessibility disclosure

    @Test
    fun tickAndNextSavesTheDisclosureAndUntickingLaterWithdrawsIt() {
        val main = MainAppStandIn().install(app)
        val activity = launch().advanceTo(3)
        assertFalse(activity.view<View>(R.id.btn_next).isEnabled)
        activity.advanceTo(4)
        assertTrue(consentPrefs.getBoolean("accessibility_disclosure_accepted", false))
        assertEquals("connect_accessibility_disclosure", main.consents.last().first)
        activity.click(R.id.btn_back)
        val box = activity.view<CheckBox>(R.id.checkbox_disclosure)
        assertTrue(box.isChecked)
        box.performClick()
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(consentPrefs.getBoolean("accessibility_disclosure_accepted", true))
        assertFalse(consentPrefs.getBoolean("consent_accepted", true))
        assertTrue(consentPrefs.getBoolean("tos_accepted", false))
        assertEquals("connect_consent_withdrawn", main.consents.last().first)
        assertFalse(activity.view<View>(R.id.btn_next).isEnabled)
    }

    @Test
    fun cancellingTheWithdrawalKeepsTheDisclosure() {
        val main = MainAppStandIn().install(app)
        val activity = launch().advanceTo(4)
        activity.click(R.id.btn_back)
        val box = activity.view<CheckBox>(R.id.checkbox_disclosure)
        box.performClick()
        latestDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(box.isChecked)
        assertTrue(consentPrefs.getBoolean("accessibility_disclosure_accepted", false))
        assertEquals("connect_accessibility_disclosure", main.consents.last().first)
        assertTrue(activity.view<View>(R.id.btn_next).isEnabled)
    }

    // Accessibility steps

    @Test
    fun eachCardOpensItsSettingsAndIsConfirmedOnReturn() {
        app.getSystemService(AppOpsManager::class.java).setMode("android:access_restricted_settings",
            Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val controller = launchController()
        val activity = controller.get().advanceTo(4)
        assertNotNull(activity.view<ImageView>(R.id.gif_image).drawable)
        assertEquals(listOf("1", "2", "3"), indicators(activity))
        assertEquals(View.VISIBLE, activity.view<View>(R.id.btn_step1).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.btn_step2).visibility)
        activity.click(R.id.btn_step1)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        controller.pause().resume()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.step1_confirm_zone).visibility)
        activity.click(R.id.btn_step1_yes)
        assertEquals(listOf("✓", "2", "3"), indicators(activity))
        activity.click(R.id.btn_step2)
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        controller.pause().resume()
        activity.click(R.id.btn_step2_yes)
        assertEquals(listOf("✓", "✓", "3"), indicators(activity))
        assertEquals(View.VISIBLE, activity.view<View>(R.id.btn_step3).visibility)
        activity.click(R.id.card_step1)
        assertEquals(listOf("1", "✓", "3"), indicators(activity))
    }

    @Test
    fun restrictedSettingsAllowedLeavesOnlyTheServiceStep() {
        val activity = launch().advanceTo(4)
        assertEquals(listOf("✓", "✓", "3"), indicators(activity))
    }

    @Test
    fun aStoreInstallShowsTheServiceAsASingleCard() {
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "cm.aptoide.pt", "cm.aptoide.pt")
        val activity = launch().advanceTo(4)
        assertEquals(View.GONE, activity.view<View>(R.id.card_step1).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.card_step2).visibility)
        assertEquals("1", activity.text(R.id.step3_indicator))
        assertEquals(activity.getString(R.string.acc_ts_title), activity.text(R.id.step3_title))
    }

    private fun indicators(activity: SetupActivity) =
        listOf(R.id.step1_indicator, R.id.step2_indicator, R.id.step3_indicator).map { activity.text(it) }

    // Navigation

    @Test
    fun nextAndBackMoveBetweenTheStepsAndTheDotsFollow() {
        val activity = launch()
        assertEquals(View.GONE, activity.view<View>(R.id.btn_back).visibility)
        assertEquals("Start", activity.text(R.id.btn_next))
        activity.advanceTo(2)
        val dots = activity.view<LinearLayout>(R.id.dots_container)
        val density = activity.resources.displayMetrics.density
        assertEquals(listOf(8, 8, 24, 8, 8, 8).map { (it * density).toInt() },
            (0 until dots.childCount).map { dots.getChildAt(it).layoutParams.width })
        activity.click(R.id.btn_back)
        assertEquals(1, activity.step())
        assertEquals(View.VISIBLE, activity.view<View>(R.id.btn_back).visibility)
        assertEquals("Next", activity.text(R.id.btn_next))
        activity.advanceTo(5)
        assertEquals("Open the main app", activity.text(R.id.btn_next))
    }

    // Done

    @Test
    fun doneSummarisesEachCheckAndARowJumpsBackToItsStep() {
        val activity = launch().advanceTo(5)
        assertEquals("Almost there", activity.text(R.id.done_title))
        val summary = activity.view<LinearLayout>(R.id.summary_card)
        assertEquals(5, summary.childCount)
        summary.getChildAt(3).performClick()
        assertEquals(2, activity.step())
        activity.advanceTo(5)
        activity.view<LinearLayout>(R.id.summary_card).getChildAt(4).performClick()
        assertEquals(4, activity.step())
    }

    @Test
    fun doneIsCompleteWhenEveryCheckPasses() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.POST_NOTIFICATIONS)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/com.qualenex.connect.detection.CallRecordingAccessibilityService")
        ignoreBatteryOptimization()
        val activity = launch().advanceTo(5)
        assertEquals("All set", activity.text(R.id.done_title))
        assertEquals("✓", activity.text(R.id.status_icon))
    }

    @Test
    fun openingTheMainAppStartsItsLaunchIntentAndClosesTheWizard() {
        MainAppStandIn().install(app)
        ignoreBatteryOptimization()
        val activity = launch().advanceTo(5)
        activity.click(R.id.btn_next)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.qualenex", started.component!!.packageName)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutTheBatteryExemptionAWarningComesFirst() {
        MainAppStandIn().install(app)
        val activity = launch().advanceTo(5)
        activity.click(R.id.btn_next)
        assertNull(shadowOf(activity).nextStartedActivity)
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        activity.click(R.id.btn_next)
        latestDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("com.qualenex", shadowOf(activity).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun withoutTheMainAppTheDownloadPageOpensElseTheSetupCompleteDialog() {
        ignoreBatteryOptimization()
        val activity = launch().advanceTo(5)
        activity.click(R.id.btn_next)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Setup complete", latestDialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertFalse(activity.isFinishing)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        activity.click(R.id.btn_next)
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(Uri.parse("https://downloads.example"), page.data)
    }
}
