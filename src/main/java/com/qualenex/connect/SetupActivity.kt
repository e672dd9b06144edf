/*
 * Runs a six-screen onboarding wizard that collects legal consent, runtime permissions, battery
 * and hibernation exemptions, an accessibility disclosure and the enabling of an accessibility
 * service. showStep is the one place that changes screens: it clamps the index, clears
 * stepContent, inflates the screen for currentStep, then repaints the progress dots and the
 * Next/Back buttons. onResume and the permission result callback both re-run the current screen,
 * so every status is read fresh from the system after the user comes back from Settings. Consent
 * flags are kept in the PREFS_DISCLOSURE preference file and are also reported to the bound
 * service when it is connected.
 */
package com.qualenex.connect

import android.Manifest
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageDecoder
import android.graphics.Typeface
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.qualenex.connect.ipc.IPCProtocol
import app.ipc.ConnectState
import app.ipc2.ServiceBinder
import java.util.regex.Pattern

/**
 * Wizard position and the manual-confirmation flags are plain fields of this instance. Nothing
 * here saves them to the state bundle or to preferences, so recreating the activity goes through
 * onCreate and starts again at STEP_WELCOME.
 */
class SetupActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "SetupActivity"
        /**
         * Must match the number of STEP_ constants below: showStep clamps to 0..TOTAL_STEPS-1 and
         * buildDots draws exactly this many dots.
         */
        private const val TOTAL_STEPS = 6

        /**
         * The step values are contiguous indices. They are used as currentStep, as the dot index
         * in updateDots, and as literal jump targets in showDone's summary rows (1, 2 and 4), so
         * renumbering them means updating those literals too.
         */
        private const val STEP_WELCOME = 0
        private const val STEP_PERMISSIONS = 1
        private const val STEP_KEEPALIVE = 2
        private const val STEP_ACCESSIBILITY_DISCLOSURE = 3
        private const val STEP_ACCESSIBILITY = 4
        private const val STEP_DONE = 5

        /**
         * One preference file holds the welcome consent keys ("consent_accepted", "tos_accepted",
         * version and timestamp) and the accessibility disclosure keys, so withdrawConsent and the
         * welcome check read and write the same place.
         */
        private const val PREFS_DISCLOSURE = "callrecap_consent"
        private const val KEY_ACCESSIBILITY_DISCLOSURE = "accessibility_disclosure_accepted"

        /**
         * Passed to requestPermissions. onRequestPermissionsResult does not compare against it;
         * any result simply re-renders the current step.
         */
        private const val PERMISSIONS_REQUEST_CODE = 100
    }

    // -- Data class para permisos --
    private data class PermissionRow(
        val labelRes: Int,
        val permissions: Array<String>,
        val required: Boolean
    )

    // -- Estado --
    private var currentStep = 0
    /**
     * Set by the "Yes" button in the accordion's first confirm zone. It marks step 1 as done even
     * when the AppOps query cannot confirm it.
     */
    private var step1Confirmed = false // confirmación manual paso 1
    /**
     * Set when the user opens accessibility settings from accordion step 1. After returning, a
     * still-incomplete step then shows the yes/retry confirm zone instead of the plain button.
     */
    private var step1VisitedAccessibility = false // Ha tocado "ir a ajustes de accesibilidad"
    /**
     * Manual counterpart of step1Confirmed for accordion step 2; it is set only by that step's
     * "Yes" button and cleared by tapping the completed card.
     */
    private var step2Confirmed = false // confirmación manual paso 2
    /**
     * Set when the user opens application settings from accordion step 2; it drives the step 2
     * confirm zone in the same way as step1VisitedAccessibility.
     */
    private var step2VisitedApps = false // Ha tocado "ir a info de app"
    /**
     * Written by showWelcome on every render. onNextClicked reads it to decide whether the two
     * consent checkboxes have to be ticked before leaving the welcome step.
     */
    private var consentVisible = false

    /**
     * The flat list used by the "grant all" button. It must list the same permissions as
     * permissionRows, because the rows show status while this array is what actually gets
     * requested.
     */
    private val allPermissions by lazy {
        buildList {
            add(Manifest.permission.RECORD_AUDIO)
            // Notification permission only exists at runtime from API 33, so it is requested and
            // listed only there.
            @Suppress("InlinedApi")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            add(Manifest.permission.READ_PHONE_STATE)
        }.toTypedArray()
    }

    /**
     * One row per displayed permission. The microphone and phone-state rows are required;
     * notifications is optional, which only changes the label shown when it is not granted.
     */
    private val permissionRows by lazy {
        buildList {
            add(PermissionRow(
                labelRes = R.string.step_label_mic,
                permissions = arrayOf(Manifest.permission.RECORD_AUDIO),
                required = true
            ))
            // Rows are added in the same order as allPermissions, so the list on screen matches
            // the request order.
            @Suppress("InlinedApi")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(PermissionRow(
                    labelRes = R.string.step_label_notif,
                    permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    required = false
                ))
            }
            add(PermissionRow(
                labelRes = R.string.step_label_phone,
                permissions = arrayOf(Manifest.permission.READ_PHONE_STATE),
                required = true
            ))
        }
    }

    // -- Vistas --
    private lateinit var stepContent: FrameLayout
    private lateinit var dotsContainer: LinearLayout
    private lateinit var btnBack: TextView
    private lateinit var btnNext: TextView
    private lateinit var buttonsRow: LinearLayout

    /**
     * Binding starts first so the service has time to connect before any consent is reported.
     * Reports made before the connection exists are skipped, and the preference writes still
     * happen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        // Iniciar la conexión con Main
        ServiceBinder.getInstance(this).bind()

        // Inicializar consentimiento si no existe
        val prefs = getSharedPreferences(PREFS_DISCLOSURE, Context.MODE_PRIVATE)
        // Seeds the key with false only when it is absent, so an existing value is never
        // overwritten here. After this the fallback default in showWelcome's read of
        // "consent_accepted" is never used.
        if (!prefs.contains("consent_accepted")) {
            prefs.edit().putBoolean("consent_accepted", false).apply()
        }

        stepContent = findViewById(R.id.step_content)
        dotsContainer = findViewById(R.id.dots_container)
        btnBack = findViewById(R.id.btn_back)
        btnNext = findViewById(R.id.btn_next)
        buttonsRow = findViewById(R.id.buttons_row)

        // Both buttons are shared by every step; what they do depends on currentStep at click
        // time.
        btnNext.setOnClickListener { onNextClicked() }
        btnBack.setOnClickListener { onBackClicked() }

        buildDots()
        // onResume runs right after this and calls showStep again, so the welcome screen is built
        // twice on launch; showStep clears stepContent each time.
        showStep(STEP_WELCOME)
    }

    /**
     * Re-rendering picks up permissions, battery exemption or accessibility state that the user
     * changed in Settings while this activity was paused.
     */
    override fun onResume() {
        super.onResume()
        // Re-renderizar paso actual para reflejar cambios al volver de ajustes
        refreshCurrentStep()
    }

    // =========================================================
    // Navegación
    // =========================================================

    private fun onNextClicked() {
        // Each branch advances with showStep(currentStep + 1). The welcome and disclosure branches
        // can return early and keep the user on the same screen.
        when (currentStep) {
            STEP_WELCOME -> {
                // The checkboxes are looked up in the currently inflated step. If the layout has
                // no such views, the step advances without saving consent.
                if (consentVisible) {
                    val checkTerms = stepContent.findViewById<CheckBox>(R.id.checkbox_terms)
                    val checkRecording = stepContent.findViewById<CheckBox>(R.id.checkbox_recording)
                    if (checkTerms != null && checkRecording != null) {
                        // Next stays enabled on this step (see updateButtons), so this return is
                        // what blocks progress until both boxes are ticked.
                        if (!checkTerms.isChecked || !checkRecording.isChecked) return
                        saveConsent()
                    }
                }
                showStep(currentStep + 1)
            }
            STEP_PERMISSIONS -> {
                showStep(currentStep + 1)
            }
            STEP_KEEPALIVE -> {
                showStep(currentStep + 1)
            }
            // Next is also disabled in updateButtons when the box is unchecked. This check repeats
            // that rule in case a click arrives anyway.
            STEP_ACCESSIBILITY_DISCLOSURE -> {
                val checkDisclosure = stepContent.findViewById<CheckBox>(R.id.checkbox_disclosure)
                if (checkDisclosure == null || !checkDisclosure.isChecked) return
                val disclosureTime = System.currentTimeMillis()
                // Accepting the disclosure also sets the general "consent_accepted" flag.
                // withdrawConsent clears both, so the two flags move together.
                getSharedPreferences(PREFS_DISCLOSURE, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_ACCESSIBILITY_DISCLOSURE, true)
                    .putBoolean("consent_accepted", true)
                    .putLong("accessibility_disclosure_timestamp", disclosureTime)
                    .apply()
                // Avisar a Main por AIDL
                val mainAidl = ServiceBinder.getInstance(this).service
                // service is null while the binding is not yet connected. In that case the
                // preferences are still written and the report is simply skipped.
                if (mainAidl != null) {
                    try {
                        mainAidl.reportConsent("connect_accessibility_disclosure", disclosureTime)
                    } catch (e: Exception) {
                        Log.e(TAG, "Could not report accessibility disclosure to Main: ${e.message}")
                    }
                }
                // The disclosure time is recorded even when the report fails, because the
                // preference write happens before the remote call.
                showStep(currentStep + 1)
            }
            STEP_ACCESSIBILITY -> {
                showStep(currentStep + 1)
            }
            STEP_DONE -> {
                // Without the battery exemption the user gets a dialog offering to grant it or
                // continue; both dialog paths end in either the exemption request or openMainApp.
                if (!isBatteryOptimizationIgnored()) {
                    showBatteryWarningDialog()
                } else {
                    openMainApp()
                }
            }
        }
    }

    private fun onBackClicked() {
        // No-op on the first step, which also has its Back button hidden by updateButtons.
        if (currentStep > 0) {
            showStep(currentStep - 1)
        }
    }

    private fun showStep(step: Int) {
        // Clamping keeps out-of-range requests inside the wizard; for example showStep(7) lands on
        // STEP_DONE (5) and showStep(-1) on STEP_WELCOME.
        currentStep = step.coerceIn(0, TOTAL_STEPS - 1)
        // Every screen builder inflates a fresh view and adds it here, so old views, listeners and
        // checkbox states are dropped on each render.
        stepContent.removeAllViews()

        when (currentStep) {
            STEP_WELCOME -> showWelcome()
            STEP_PERMISSIONS -> showPermissions()
            STEP_KEEPALIVE -> showKeepAlive()
            STEP_ACCESSIBILITY_DISCLOSURE -> showAccessibilityDisclosure()
            STEP_ACCESSIBILITY -> showAccessibilityAccordion()
            STEP_DONE -> showDone()
        }

        // Dots and buttons are updated after the new content is added, because updateButtons looks
        // up the disclosure checkbox inside stepContent.
        updateDots()
        updateButtons()
    }

    private fun refreshCurrentStep() {
        showStep(currentStep)
    }

    // =========================================================
    // Paso 0: Bienvenida + Consentimiento si no existe
    // =========================================================

    private fun showWelcome() {
        // Inflated with attachToRoot false and added at the end, after visibility has been
        // decided, so the consent block never shows in the wrong state.
        val view = LayoutInflater.from(this).inflate(R.layout.step_welcome_v2, stepContent, false)

        val consentContainer = view.findViewById<LinearLayout>(R.id.consent_container)
        val consentTermsText = view.findViewById<TextView>(R.id.consent_terms_text)

        // Hacer clickables los enlaces de privacidad y términos
        if (consentTermsText != null) {
            // The consent string is parsed as legacy HTML, and LinkMovementMethod makes its anchor
            // tags open when tapped instead of being plain styled text.
            consentTermsText.text = HtmlCompat.fromHtml(
                getString(R.string.setup_consent_terms),
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            consentTermsText.movementMethod = LinkMovementMethod.getInstance()
            consentTermsText.setLinksClickable(true)
        }

        // Vemos si ya tenemos consentimiento guardado
        val mainInstalled = isMainAppInstalled()
        val prefs = getSharedPreferences(PREFS_DISCLOSURE, Context.MODE_PRIVATE)
        // "tos_accepted" wins when present; "consent_accepted" is only the fallback. Example:
        // after withdrawConsent, tos_accepted is true and consent_accepted false, so this yields
        // true and the consent block stays hidden if the main app is installed.
        val consentAlreadySaved = prefs.getBoolean("tos_accepted", prefs.getBoolean("consent_accepted", false))

        // The block is hidden only when both hold. With the main app missing, consent is shown
        // again even if it was saved earlier.
        if (mainInstalled && consentAlreadySaved) {
            // Caso A: consentimiento guardado de Main, no mostrar proactivamente
            consentContainer.visibility = View.GONE
            consentVisible = false
        } else {
            // Caso B o C: consentimiento no visto o Main no instalada
            consentContainer.visibility = View.VISIBLE
            consentVisible = true
        }

        stepContent.addView(view)
    }

    /**
     * Called from onNextClicked only after both welcome checkboxes are ticked. It writes all four
     * keys in one apply so they are stored together.
     */
    private fun saveConsent() {
        val prefs = getSharedPreferences(PREFS_DISCLOSURE, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        prefs.edit()
            .putBoolean("consent_accepted", true)
            .putBoolean("tos_accepted", true)
            .putString("consent_legal_version", "2026-03-17") // versión actual de los textos legales
            .putLong("consent_timestamp", now)
            .apply()
        Log.i(TAG, "Consent saved from onboarding")
        // Avisar a Main por AIDL
        val consentMainAidl = ServiceBinder.getInstance(this).service
        // Two separate reports share one timestamp. If the first throws, the second is not sent;
        // the local preferences are already saved either way.
        if (consentMainAidl != null) {
            try {
                consentMainAidl.reportConsent("connect_terms_and_privacy", now)
                consentMainAidl.reportConsent("connect_recording_laws", now)
            } catch (e: Exception) {
                Log.e(TAG, "Could not report welcome consents to Main: ${e.message}")
            }
        }
    }

    // =========================================================
    // Paso 1: Permisos
    // =========================================================

    private fun showPermissions() {
        val view = LayoutInflater.from(this).inflate(R.layout.step_permissions_battery, stepContent, false)

        val permsList = view.findViewById<LinearLayout>(R.id.permissions_battery_list)
        val btnGrantAll = view.findViewById<TextView>(R.id.btn_grant_all_perms)

        // Starts true and is cleared by any row that lacks a permission; it decides whether the
        // grant-all button appears.
        var allGranted = true

        for (row in permissionRows) {
            var rowGranted = true
            // A row counts as granted only when every permission it lists is granted; the first
            // denied one ends the check for that row.
            for (perm in row.permissions) {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                    rowGranted = false
                    break
                }
            }

            if (!rowGranted) allGranted = false

            val labelRes = getString(row.labelRes)
            addPermissionStatusRow(permsList, labelRes, rowGranted, row.required)
        }

        if (allGranted) {
            btnGrantAll.visibility = View.GONE
        } else {
            btnGrantAll.visibility = View.VISIBLE
            // The missing set is recomputed at click time, not captured at render time, so
            // permissions granted in between are not requested again.
            btnGrantAll.setOnClickListener {
                val missing = allPermissions.filter {
                    ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
                }.toTypedArray()
                // An empty array is never passed to the request; the result callback re-renders
                // this step with updated rows.
                if (missing.isNotEmpty()) {
                    ActivityCompat.requestPermissions(this, missing, PERMISSIONS_REQUEST_CODE)
                }
            }
        }

        stepContent.addView(view)
    }

    // =========================================================
    // Paso 2: Mantener conexión
    // =========================================================

    private fun showKeepAlive() {
        val view = LayoutInflater.from(this).inflate(R.layout.step_keepalive, stepContent, false)

        val permsList = view.findViewById<LinearLayout>(R.id.keepalive_list)

        // Hibernación: granted si isAutoRevokeWhitelisted (o no aplica en este SDK)
        val autoRevokeGranted = isHibernationExempt()
        // On SDKs or devices where isHibernationExempt reports true without asking the system,
        // this row shows as granted.
        addPermissionStatusRow(permsList, getString(R.string.setup_keep_active_title), autoRevokeGranted, required = true)

        // Batería: granted si la app ignora la optimización de batería
        val batteryGranted = isBatteryOptimizationIgnored()
        addPermissionStatusRow(permsList, getString(R.string.setup_battery_title), batteryGranted, required = true)

        val btnBattery = view.findViewById<TextView>(R.id.btn_battery)
        val btnHibernation = view.findViewById<TextView>(R.id.btn_hibernation)
        val btnAutoStart = view.findViewById<TextView>(R.id.btn_autostart)
        val tvAutostartHint = view.findViewById<TextView>(R.id.tv_autostart_hint)
        val llGuide = view.findViewById<LinearLayout>(R.id.ll_guide)
        val btnOpenSettings = view.findViewById<TextView>(R.id.btn_open_app_settings)

        // The autostart screen is probed only on devices whose manufacturer matches
        // needsAutoStart; everywhere else isAutoStartAllowed stays false without querying any
        // package.
        val deviceNeedsAutoStart = needsAutoStart()
        val isAutoStartAllowed = if (deviceNeedsAutoStart) isAutoStartAvailable() else false
        // The manual guide replaces the buttons only on matching devices where none of the
        // candidate autostart screens can be launched.
        val showGuide = deviceNeedsAutoStart && !isAutoStartAllowed
        val isHonorOrHuawei = Build.MANUFACTURER.lowercase().let {
            it.contains("honor") || it.contains("huawei")
        }

        if (showGuide) {
            // Guía manual - no hay ninguna pantalla de autostart disponible
            rememberAutoStartRoute("guide")
            if (isHonorOrHuawei) {
                view.findViewById<TextView>(R.id.tv_guide_battery).text =
                    getString(R.string.setup_guide_battery_honor)
            }
            btnBattery.visibility = View.GONE
            btnHibernation.visibility = View.GONE
            btnAutoStart.visibility = View.GONE
            tvAutostartHint.visibility = View.GONE
            llGuide.visibility = View.VISIBLE
            // In guide mode the only action left is the app-details screen, reached through
            // openHibernationSettings.
            btnOpenSettings.setOnClickListener { openHibernationSettings() }
        } else {
            llGuide.visibility = View.GONE

            // Botón batería solo si no está concedido
            if (!batteryGranted) {
                // Battery and hibernation buttons are each shown only while their own check is
                // false, so a granted item leaves just its status row.
                btnBattery.visibility = View.VISIBLE
                btnBattery.setOnClickListener { requestBatteryOptimizationExemption() }
            } else {
                btnBattery.visibility = View.GONE
            }

            // Botón hibernación directamente a la pantalla de la app (no a lista general)
            if (!autoRevokeGranted) {
                btnHibernation.visibility = View.VISIBLE
                btnHibernation.setOnClickListener { openHibernationSettings() }
            } else {
                btnHibernation.visibility = View.GONE
            }

            // Botón autostart solo para fabricantes que lo necesitan
            if (deviceNeedsAutoStart) {
                btnAutoStart.visibility = View.VISIBLE
                tvAutostartHint.visibility = View.VISIBLE
                btnAutoStart.text = getString(R.string.setup_allow_autostart)
                btnAutoStart.setOnClickListener { openAutoStart() }
                tvAutostartHint.text = getString(
                    if (isHonorOrHuawei) R.string.setup_autostart_hint_honor
                    else R.string.setup_autostart_hint
                )
            } else {
                btnAutoStart.visibility = View.GONE
                tvAutostartHint.visibility = View.GONE
            }
        }

        // ─── Switch subir volumen durante llamada ───
        val switchBoost = view.findViewById<Switch>(R.id.switch_call_volume_boost)
        // Null-checked, so a layout without the switch simply skips this block.
        if (switchBoost != null) {
            val cp = getSharedPreferences("connect_settings", Context.MODE_PRIVATE)
            val tvOn = view.findViewById<TextView>(R.id.tv_volume_on)
            val tvOff = view.findViewById<TextView>(R.id.tv_volume_off)
            // The setting defaults to on when never saved. Each toggle is written immediately to
            // the "connect_settings" file and the labels are repainted.
            val isOn = cp.getBoolean("subir_volumen_llamada", true)
            switchBoost.isChecked = isOn
            paintVolumeLabels(tvOn, tvOff, isOn)
            switchBoost.setOnCheckedChangeListener { _, checked ->
                cp.edit().putBoolean("subir_volumen_llamada", checked).apply()
                paintVolumeLabels(tvOn, tvOff, checked)
            }
        }

        stepContent.addView(view)
    }

    /**
     * Exactly one of the two labels gets the active colour; either label may be missing, in which
     * case it is skipped.
     */
    private fun paintVolumeLabels(tvOn: TextView?, tvOff: TextView?, isOn: Boolean) {
        val colorActive = getColor(R.color.text_primary)
        val colorInactive = getColor(R.color.text_muted)
        tvOn?.setTextColor(if (isOn) colorActive else colorInactive)
        tvOff?.setTextColor(if (isOn) colorInactive else colorActive)
    }

    /**
     * Opens this package's app-details screen. The keep-alive step, the guide button and the
     * autostart fallback all reuse it; a failure to launch is only logged.
     */
    private fun openHibernationSettings() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "openHibernationSettings: ${e.message}")
        }
    }

    // =========================================================
    // Paso 3: Disclosure accesibilidad
    // =========================================================

    private fun showAccessibilityDisclosure() {
        val view = LayoutInflater.from(this).inflate(R.layout.step_accessibility_disclosure, stepContent, false)

        // The box starts from the saved disclosure flag, so returning to this step after accepting
        // shows it ticked.
        val checkbox = view.findViewById<CheckBox>(R.id.checkbox_disclosure)
        val prefs = getSharedPreferences(PREFS_DISCLOSURE, Context.MODE_PRIVATE)

        // Estado inicial basado en si ya hay disclosure aceptado
        checkbox.isChecked = prefs.getBoolean(KEY_ACCESSIBILITY_DISCLOSURE, false)

        // Desmarcar pide confirmación; si confirma -> revocar consentimiento
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            val wasAccepted = prefs.getBoolean(KEY_ACCESSIBILITY_DISCLOSURE, false)
            // Only unticking an already saved disclosure asks for confirmation. Ticking, or
            // unticking something never saved, just refreshes Next's enabled state; saving happens
            // when Next is pressed.
            if (!isChecked && wasAccepted) {
                // The dialog is not cancelable, so the user has to pick one of the two buttons.
                // Cancel re-ticks the box, which fires this listener again with isChecked true and
                // goes to the else branch.
                AlertDialog.Builder(this)
                    .setTitle(R.string.revoke_consent_title)
                    .setMessage(R.string.revoke_consent_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.revoke_consent_confirm) { _, _ ->
                        withdrawConsent()
                        updateButtons()
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        // Re-marcar el checkbox si cancela
                        checkbox.isChecked = true
                    }
                    .show()
            } else {
                updateButtons()
            }
        }

        stepContent.addView(view)
    }

    // =========================================================
    // Paso 4: Activar servicio de accesibilidad (acordeón)
    // =========================================================

    // The same check answers the main app's state query, so both agree.
    private fun isAccessibilityEnabled(): Boolean = ConnectState.isAccessibilityEnabled(this)

    /**
     * Used for the keep-alive status row, the Done summary and the final battery warning, so all
     * three always agree.
     */
    private fun isBatteryOptimizationIgnored(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    // Hibernación: aplica en SDK 30+. En Samsung se considera exenta.
    private fun isHibernationExempt(): Boolean {
        // Returns true below API 30, on the one excluded manufacturer, and when the query throws;
        // only otherwise does the package manager's auto-revoke whitelist answer decide.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                !Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
                packageManager.isAutoRevokeWhitelisted
            } else true
        } catch (_: Exception) { true }
    }

    /**
     * Used by accordion steps 1 and 3 and by the retry button; launch failures are logged and the
     * screen stays as it is.
     */
    private fun openAccessibilitySettings() {
        try {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        } catch (e: Exception) {
            Log.e(TAG, "Cannot open accessibility settings: ${e.message}")
        }
    }

    /**
     * Tries the general application settings list first, and the app-details screen for this
     * package only if that launch throws.
     */
    private fun openApplicationSettings() {
        try {
            startActivity(Intent(Settings.ACTION_APPLICATION_SETTINGS))
        } catch (e: Exception) {
            Log.e(TAG, "Cannot open application settings: ${e.message}")
            // Fallback: info de la app
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            } catch (e2: Exception) {
                Log.e(TAG, "Cannot open app info: ${e2.message}")
            }
        }
    }

    private fun areRestrictedSettingsAllowed(): Boolean {
        return getRestrictedSettingsMode() == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Presence of the package is the whole check: NameNotFoundException means absent, and any
     * other exception is not caught here.
     */
    private fun hasGooglePlayServices(): Boolean {
        return try {
            packageManager.getPackageInfo("com.google.android.gms", 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * URL de la página de descarga de CallRecap.
     * Si la app se instaló desde Aptoide, devuelve la página correspondiente.
     */
    private fun downloadPageUrl(): String {
        // Picks one of two fixed pages depending on the install-source check in
        // instaladaDesdeAptoide.
        return if (instaladaDesdeAptoide()) {
            "https://downloads.example/get/aptoide"
        } else {
            "https://downloads.example"
        }
    }

    /**
     * NEW_TASK keeps the browser in its own task. A missing handler is only logged, and this
     * activity stays open.
     */
    private fun openCallRecapDownloadPage() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadPageUrl())).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Cannot open CallRecap download page: ${e.message}")
        }
    }

    /**
     * Asks directly for the exemption for this package. If that intent cannot launch, it falls
     * back to the general battery optimization list, where the user has to find the app.
     */
    private fun requestBatteryOptimizationExemption() {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Cannot request battery exemption: ${e.message}")
            try {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (e2: Exception) {
                Log.e(TAG, "Cannot open battery settings: ${e2.message}")
            }
        }
    }

    /**
     * Returns true at the first candidate screen that exists, is exported and needs no permission.
     * getActivityInfo throws for missing components, and those candidates are skipped.
     */
    private fun isAutoStartAvailable(): Boolean {
        for ((pkg, activity) in autoStartCandidates) {
            try {
                val info = packageManager.getActivityInfo(ComponentName(pkg, activity), 0)
                if (info.exported && info.permission == null) return true
            } catch (_: Exception) {}
        }
        return false
    }

    /**
     * find() matches anywhere in the lowercased manufacturer string, so a listed token inside a
     * longer name also counts.
     */
    private fun needsAutoStart(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()
        return Pattern.compile("xiaomi|redmi|poco|huawei|honor|oppo|realme|vivo|iqoo|oneplus|letv|asus")
            .matcher(manufacturer).find()
    }

    /**
     * Shown only from the Done step when the exemption is missing. Both buttons dismiss first;
     * "continue" still opens the main app without the exemption.
     */
    private fun showBatteryWarningDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.setup_battery_warn_title)
            .setMessage(R.string.setup_battery_warn_body)
            .setCancelable(false)
            .setPositiveButton(R.string.setup_battery_warn_grant) { dialog, _ ->
                dialog.dismiss()
                requestBatteryOptimizationExemption()
            }
            .setNegativeButton(R.string.setup_battery_warn_continue) { dialog, _ ->
                dialog.dismiss()
                openMainApp()
            }
            .show()
    }

    /**
     * Final screen used when the main app is absent and Google Play Services is not installed;
     * closing it leaves the user in the wizard.
     */
    private fun showSetupCompleteDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.setup_complete_title)
            .setMessage(R.string.setup_complete_body)
            .setPositiveButton(R.string.setup_complete_ok) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(true)
            .show()
    }

    /**
     * Tried in list order by both isAutoStartAvailable and openAutoStart, so an earlier entry wins
     * when several exist on one device.
     */
    private val autoStartCandidates = listOf(
        Pair("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        Pair("com.hihonor.systemmanager", "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity"),
        Pair("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        Pair("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
        Pair("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        Pair("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        Pair("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        Pair("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        Pair("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        Pair("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        Pair("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        Pair("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
        Pair("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
        Pair("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
        Pair("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")
    )

    /**
     * Launches the first candidate that passes the same exported/no-permission check as
     * isAutoStartAvailable, then stops. Any launch failure moves on to the next candidate.
     */
    private fun openAutoStart() {
        for ((pkg, activity) in autoStartCandidates) {
            try {
                val info = packageManager.getActivityInfo(ComponentName(pkg, activity), 0)
                if (info.exported && info.permission == null) {
                    val intent = Intent().apply {
                        component = ComponentName(pkg, activity)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                    // The route key is the class simple name with a trailing "Activity" removed
                    // and lowercased: StartupAppListActivity gives "startupapplist", and
                    // BgStartUpManager, which has no suffix, gives "bgstartupmanager".
                    var guideKey = activity.substringAfterLast('.')
                    if (guideKey.endsWith("Activity")) guideKey = guideKey.substring(0, guideKey.length - 8)
                    guideKey = guideKey.lowercase()
                    rememberAutoStartRoute(guideKey)
                    return
                }
            } catch (_: Exception) {}
        }
        // Reached only when no candidate launched; the route is recorded as the app-details
        // fallback before that screen opens.
        rememberAutoStartRoute("appdetails")
        // Sin pantalla de autostart: abrir la info de la app
        openHibernationSettings()
    }

    /**
     * Stores the last route used under "autostart_route" in "connect_settings"; write failures are
     * ignored so navigation is never blocked.
     */
    private fun rememberAutoStartRoute(guideKey: String) {
        try {
            getSharedPreferences("connect_settings", Context.MODE_PRIVATE)
                .edit().putString("autostart_route", guideKey).apply()
        } catch (_: Exception) {}
    }

    /**
     * Renders three ordered sub-steps. Each one is done by a manual confirmation or by system
     * state, and the first one not done becomes the active card.
     */
    private fun showAccessibilityAccordion() {
        val view = LayoutInflater.from(this).inflate(R.layout.step_accessibility_accordion, stepContent, false)

        // Read once per render; getRestrictedSettingsMode also returns MODE_ALLOWED when this is
        // true, so an enabled service completes all three sub-steps.
        val accessibilityEnabled = isAccessibilityEnabled()

        // Determinar qué pasos están completos basándonos en la API de AppOps
        val appsMode = getRestrictedSettingsMode()
        // MODE_ALLOWED completes steps 1 and 2, MODE_IGNORED completes only step 1, and any other
        // mode (including MODE_ERRORED from a failed query) completes neither.
        val appsAllowedViaMode = appsMode == AppOpsManager.MODE_ALLOWED
        val appsIgnoredViaMode = appsMode == AppOpsManager.MODE_IGNORED

        // Un paso se considera completo si fue confirmado manualmente o si la API confirma
        val step1Done = step1Confirmed || appsIgnoredViaMode || appsAllowedViaMode || accessibilityEnabled
        // Example: API 33+, sideloaded, service off, AppOps returns MODE_IGNORED and nothing
        // confirmed: step1Done true, step2Done false, so activeStep becomes 2.
        val step2Done = step2Confirmed || appsAllowedViaMode || accessibilityEnabled
        // Mostrar pasos de confirmacion manual
        val showStep1Confirm = step1VisitedAccessibility && !step1Done
        // The confirm zone appears only after the user has gone to Settings for that sub-step and
        // come back with it still not done.
        val showStep2Confirm = step2VisitedApps && !step2Done
        Log.i(TAG, "Accordion: mode=$appsMode, s1=$step1Done, s2=$step2Done, s3=$accessibilityEnabled")

        // Paso actual (1-3)
        val activeStep = when {
            // activeStep 0 means all three are done; the GIF selection below then uses the step 3
            // animation.
            !step1Done -> 1
            !step2Done -> 2
            !accessibilityEnabled -> 3
            else -> 0
        }

        // Seleccionar GIF segun tipo de instalación y paso
        val ivGif = view.findViewById<ImageView>(R.id.gif_image)
        // Store installs use a single animation and a single-card layout; the step-specific
        // animations are used only otherwise.
        val isStoreInstall = trustedStoreInstall
        val gifRes = if (isStoreInstall) {
            R.raw.acc_store
        } else {
            when (activeStep) {
                1 -> R.raw.acc_step1
                2 -> R.raw.acc_step2
                else -> R.raw.acc_step3
            }
        }

        // Decoding failures are logged and leave the image empty; the rest of the accordion still
        // renders.
        try {
            val source = ImageDecoder.createSource(resources, gifRes)
            val drawable = ImageDecoder.decodeDrawable(source)
            ivGif.setImageDrawable(drawable)
            // Only animated drawables loop forever, start automatically and toggle play/stop on
            // tap; a still image gets no click handler.
            if (drawable is AnimatedImageDrawable) {
                drawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                drawable.start()
                ivGif.setOnClickListener {
                    if (drawable.isRunning) drawable.stop()
                    else drawable.start()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo cargar la guía animada: ${e.message}")
        }

        // --- Paso 1: ajustes de accesibilidad ---
        val card1 = view.findViewById<CardView>(R.id.card_step1)
        val ind1 = view.findViewById<TextView>(R.id.step1_indicator)
        val title1 = view.findViewById<TextView>(R.id.step1_title)
        val desc1 = view.findViewById<TextView>(R.id.step1_desc)
        val btn1 = view.findViewById<TextView>(R.id.btn_step1)
        // The card's look depends on done first, then active; a done card is never drawn as
        // active.
        configureAccordionCard(card1, ind1, title1, desc1, btn1, 1, step1Done, activeStep == 1)

        // Setting the flag before leaving means the confirm zone can appear when onResume
        // re-renders this step.
        btn1.setOnClickListener {
            step1VisitedAccessibility = true
            openAccessibilitySettings()
        }

        // Confirmación manual paso 1
        val confirmZone1 = view.findViewById<LinearLayout>(R.id.step1_confirm_zone)
        val btnYes1 = view.findViewById<TextView>(R.id.btn_step1_yes)
        val btnRetry1 = view.findViewById<TextView>(R.id.btn_step1_retry)
        // The confirm zone replaces the open-settings button and the description; Yes sets the
        // manual flag and re-renders.
        if (showStep1Confirm) {
            confirmZone1.visibility = View.VISIBLE
            btn1.visibility = View.GONE
            desc1.visibility = View.GONE
            btnYes1.setOnClickListener {
                step1Confirmed = true
                refreshCurrentStep()
            }
            btnRetry1.setOnClickListener {
                step1VisitedAccessibility = true
                openAccessibilitySettings()
            }
        } else {
            confirmZone1.visibility = View.GONE
        }

        // Card completada: tocarla reinicia la confirmación del paso
        if (step1Done) {
            // Tapping a completed card clears only the manual flags. If AppOps or the service
            // state still reports the step done, the card stays done after the re-render.
            card1.setOnClickListener {
                step1Confirmed = false
                step1VisitedAccessibility = false
                refreshCurrentStep()
            }
        }

        // --- Paso 2: ajustes de aplicaciones ---
        val card2 = view.findViewById<CardView>(R.id.card_step2)
        val ind2 = view.findViewById<TextView>(R.id.step2_indicator)
        val title2 = view.findViewById<TextView>(R.id.step2_title)
        val desc2 = view.findViewById<TextView>(R.id.step2_desc)
        val btn2 = view.findViewById<TextView>(R.id.btn_step2)
        // Active only when step 1 is done and step 2 is not, matching the activeStep order.
        configureAccordionCard(card2, ind2, title2, desc2, btn2, 2, step2Done, activeStep == 2)

        btn2.setOnClickListener {
            step2VisitedApps = true
            openApplicationSettings()
        }

        // Confirmación manual paso 2
        val confirmZone2 = view.findViewById<LinearLayout>(R.id.step2_confirm_zone)
        val btnYes2 = view.findViewById<TextView>(R.id.btn_step2_yes)
        val btnRetry2 = view.findViewById<TextView>(R.id.btn_step2_retry)
        // Same confirm flow as step 1, but "Retry" reopens application settings instead of
        // accessibility settings.
        if (showStep2Confirm) {
            confirmZone2.visibility = View.VISIBLE
            btn2.visibility = View.GONE
            desc2.visibility = View.GONE
            btnYes2.setOnClickListener {
                step2Confirmed = true
                refreshCurrentStep()
            }
            btnRetry2.setOnClickListener {
                step2VisitedApps = true
                openApplicationSettings()
            }
        } else {
            confirmZone2.visibility = View.GONE
        }

        // Card completada: tocarla reinicia la confirmación del paso
        if (step2Done && !accessibilityEnabled) {
            // Resetting step 2 is offered only while the service is off; once it is on, step2Done
            // stays true anyway.
            card2.setOnClickListener {
                step2Confirmed = false
                step2VisitedApps = false
                refreshCurrentStep()
            }
        }

        // --- Paso 3: Activar servicio de accesibilidad ---
        val card3 = view.findViewById<CardView>(R.id.card_step3)
        val ind3 = view.findViewById<TextView>(R.id.step3_indicator)
        val title3 = view.findViewById<TextView>(R.id.step3_title)
        val desc3 = view.findViewById<TextView>(R.id.step3_desc)
        val btn3 = view.findViewById<TextView>(R.id.btn_step3)
        // Step 3 has no manual confirmation; it is done only when the system lists the
        // accessibility service as enabled.
        configureAccordionCard(card3, ind3, title3, desc3, btn3, 3, accessibilityEnabled, activeStep == 3)

        btn3.setOnClickListener {
            openAccessibilitySettings()
        }

        // Si se instaló desde Aptoide: un solo paso directo
        if (isStoreInstall) {
            // Hides the first two cards, a fourth card and both confirm zones, leaving step 3 as
            // the only visible card.
            card1.visibility = View.GONE
            card2.visibility = View.GONE
            view.findViewById<CardView>(R.id.card_step4).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.step1_confirm_zone).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.step2_confirm_zone).visibility = View.GONE

            // Paso 3 se convierte en paso 1 - siempre activo si no está concedido
            configureAccordionCard(card3, ind3, title3, desc3, btn3, 1, accessibilityEnabled, !accessibilityEnabled)
            // Reconfigured as number 1 and active whenever the service is off, regardless of the
            // earlier activeStep.
            if (!accessibilityEnabled) {
                ind3.text = "1"
            }
            title3.setText(R.string.acc_ts_title)
            desc3.setText(R.string.acc_ts_steps)
        }

        stepContent.addView(view)
    }

    /**
     * Configuración visual de una card del acordeón.
     * - Completado: checkmark verde, título verde, sin descripción, sin botón
     * - Activo: número ámbar, título en color primario, descripción visible, botón visible
     * - Pendiente: número gris, título gris, sin descripción, sin botón
     */
    private fun configureAccordionCard(
        card: CardView,
        indicator: TextView,
        title: TextView,
        desc: TextView,
        btn: TextView,
        stepNumber: Int,
        isDone: Boolean,
        isActive: Boolean
    ) {
        // Completed cards get a fixed translucent background and a check mark; description and
        // button are hidden, so the only remaining interaction is any click listener set by the
        // caller.
        if (isDone) {
            card.setCardBackgroundColor(0x0D14B8A6)
            indicator.text = "\u2713"
            indicator.setBackgroundResource(R.drawable.circle_green)
            title.setTextColor(getColor(R.color.teal))
            desc.visibility = View.GONE
            btn.visibility = View.GONE
        } else if (isActive) {
            card.setCardBackgroundColor(getColor(R.color.background_card))
            indicator.text = stepNumber.toString()
            indicator.setBackgroundResource(R.drawable.circle_amber)
            indicator.setTextColor(getColor(R.color.text_primary))
            title.setTextColor(getColor(R.color.text_primary))
            desc.visibility = View.VISIBLE
            btn.visibility = View.VISIBLE
        } else {
            card.setCardBackgroundColor(getColor(R.color.background_card))
            indicator.text = stepNumber.toString()
            indicator.setBackgroundResource(R.drawable.circle_grey)
            indicator.setTextColor(getColor(R.color.text_muted))
            title.setTextColor(getColor(R.color.text_muted))
            desc.visibility = View.GONE
            btn.visibility = View.GONE
        }
    }

    // =========================================================
    // Paso 5: "Todo listo" con resumen de permisos
    // =========================================================

    private fun showDone() {
        // Rebuilds the status from live checks on every render, so returning from Settings updates
        // it without a separate refresh.
        val view = LayoutInflater.from(this).inflate(R.layout.step_done, stepContent, false)

        // Determinar si todo está completo
        val hasMic = hasPermission(Manifest.permission.RECORD_AUDIO)
        val hasPhone = hasPermission(Manifest.permission.READ_PHONE_STATE)
        // Below API 33 notifications count as granted, so they never block completion there.
        val hasNotifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermission(Manifest.permission.POST_NOTIFICATIONS)
        } else true

        val hasAccessibility = isAccessibilityEnabled()
        val hasBatteryOptimization = isBatteryOptimizationIgnored()

        // Hibernation and autostart are not part of this check; only the three permissions, the
        // accessibility service and the battery exemption decide success or the incomplete
        // message.
        val allComplete = hasMic && hasPhone && hasNotifications && hasAccessibility &&
                hasBatteryOptimization

        // Actualizar el UI según el estado
        val statusCircle = view.findViewById<android.widget.FrameLayout>(R.id.status_circle)
        val statusIcon = view.findViewById<TextView>(R.id.status_icon)
        val titleTv = view.findViewById<TextView>(R.id.done_title)
        val subtitleTv = view.findViewById<TextView>(R.id.done_subtitle)
        val descTv = view.findViewById<TextView>(R.id.done_description)

        if (allComplete) {
            // Todo OK: icono verde, mensaje de éxito
            statusCircle.setBackgroundResource(R.drawable.bg_icon_circle_teal)
            statusIcon.text = "✓"
            statusIcon.setTextColor(getColor(R.color.teal))
            titleTv.setText(R.string.done_title)
            subtitleTv.setText(R.string.done_subtitle)
            subtitleTv.setTextColor(getColor(R.color.teal))
            descTv.setText(R.string.done_description)
        } else {
            // Incompleto: icono accent, mensaje de error
            statusCircle.setBackgroundResource(R.drawable.bg_icon_circle_accent)
            statusIcon.text = "!"
            statusIcon.setTextColor(getColor(R.color.accent))
            titleTv.setText(R.string.done_title_incomplete)
            subtitleTv.setText(R.string.done_subtitle_incomplete)
            subtitleTv.setTextColor(getColor(R.color.accent))
            descTv.setText(R.string.done_description_incomplete)
        }

        // Llenar la tarjeta de resumen con estado de cada permiso
        val summaryList = view.findViewById<LinearLayout>(R.id.summary_card)
        // The last argument is the step to jump to when the row is tapped: 1 for permissions, 2
        // for the keep-alive step, 4 for the accessibility accordion.
        addSummaryRow(summaryList, getString(R.string.step_label_mic), hasMic, 1)
        addSummaryRow(summaryList, getString(R.string.step_label_phone), hasPhone, 1)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addSummaryRow(summaryList, getString(R.string.step_label_notif), hasNotifications, 1)
        }

        addSummaryRow(summaryList, getString(R.string.step_label_battery), hasBatteryOptimization, 2)

        addSummaryRow(summaryList, getString(R.string.step_label_access), hasAccessibility, 4)

        stepContent.addView(view)
    }

    /**
     * Agrega una fila al resumen de permisos con estado granted/not granted.
     */
    private fun addSummaryRow(parent: android.widget.LinearLayout, label: String, granted: Boolean, stepNumber: Int) {
        // The whole row is clickable and calls showStep directly, so the summary doubles as
        // navigation back into the wizard.
        val row = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, 12, 0, 12)
            isClickable = true
            isFocusable = true
            setOnClickListener { showStep(stepNumber) }
        }

        val tvLabel = TextView(this).apply {
            text = label
            textSize = 15f
            setTextColor(getColor(R.color.text_primary))
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        val tvStatus = TextView(this).apply {
            text = if (granted) "✓" else "✗"
            textSize = 16f
            setPadding(dpToPx(12), 0, 0, 0)
            setTextColor(getColor(if (granted) R.color.teal else R.color.warning))
        }

        row.addView(tvLabel)
        row.addView(tvStatus)
        parent.addView(row)
    }

    // =========================================================
    // Helpers de permisos y privilegios
    // =========================================================

    private fun hasUserAcknowledgedRestriction(): Boolean {
        // MODE_IGNORED o MODE_ALLOWED cuentan como restricción ya reconocida
        val mode = getRestrictedSettingsMode()
        return mode == AppOpsManager.MODE_IGNORED || mode == AppOpsManager.MODE_ALLOWED
    }

    // Instalada desde Aptoide -> RESTRICTED_SETTINGS no aplica, un solo paso basta.
    private val trustedStoreInstall: Boolean by lazy { instaladaDesdeAptoide() }

    /**
     * Detecta si la app fue instalada desde Aptoide, por el instalador o,
     * si no hay instalador, por el sufijo "-apt" de la versión.
     */
    private fun instaladaDesdeAptoide(): Boolean {
        // Evaluated lazily once through trustedStoreInstall and also called directly by
        // downloadPageUrl. It uses the install-source API from API 30 and the deprecated installer
        // query below that.
        return try {
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
            }
            when {
                // Only an exact match on the store package counts; any other non-blank installer
                // returns false even if the version name has the suffix.
                installer == "cm.aptoide.pt" -> true
                // With no recorded installer, a version name ending in "-apt" is taken as the
                // store build.
                installer.isNullOrBlank() -> BuildConfig.VERSION_NAME.endsWith("-apt")
                else -> false
            }
        } catch (_: Throwable) {
            // Catching Throwable means any failure in the installer lookup falls back to the same
            // version-name suffix check.
            BuildConfig.VERSION_NAME.endsWith("-apt")
        }
    }

    /**
     * The checks run in a fixed order, and the first three return MODE_ALLOWED without touching
     * AppOps: API below 33, store install, or accessibility already enabled.
     */
    private fun getRestrictedSettingsMode(): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.i(TAG, "getRestrictedSettingsMode: SDK < 33, returning MODE_ALLOWED")
            return AppOpsManager.MODE_ALLOWED
        }
        // Versiones instaladas desde tienda confiable no tienen ajustes restringidos
        // (RESTRICTED_SETTINGS no aplica -> un solo paso: solo accesibilidad)
        if (trustedStoreInstall) {
            Log.i(TAG, "getRestrictedSettingsMode: trusted store install, returning MODE_ALLOWED")
            return AppOpsManager.MODE_ALLOWED
        }
        // Si accesibilidad ya está habilitada, el usuario ya completó el flujo de ajustes restringidos
        if (isAccessibilityEnabled()) {
            Log.i(TAG, "getRestrictedSettingsMode: accessibility enabled, returning MODE_ALLOWED")
            return AppOpsManager.MODE_ALLOWED
        }
        // Only here is the op queried for this process uid and package; the returned mode goes to
        // the accordion unchanged.
        return try {
            val ops = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // Modo del op de ajustes restringidos para esta app
            @Suppress("DEPRECATION")
            val mode = ops.checkOpNoThrow("android:access_restricted_settings", android.os.Process.myUid(), packageName)
            Log.i(TAG, "getRestrictedSettingsMode: AppOps returned mode=$mode (0=ALLOWED, 1=IGNORED, 2=DENIED)")
            mode
        } catch (e: Exception) {
            Log.e(TAG, "Cannot check restricted settings op: ${e.message}")
            // A failed query returns MODE_ERRORED, which the accordion treats as neither allowed
            // nor ignored, leaving steps 1 and 2 to the manual confirmations.
            AppOpsManager.MODE_ERRORED
        }
    }

    /**
     * Three outcomes: launch the main app and finish this activity, open the download page, or
     * show the completion dialog. Only the first closes the wizard.
     */
    private fun openMainApp() {
        try {
            // A null package and a package without a launch intent are handled the same way.
            val pkg = installedMainPackage()
            val intent = pkg?.let { packageManager.getLaunchIntentForPackage(it) }
            if (intent != null) {
                startActivity(intent)
                finish()
            } else if (hasGooglePlayServices()) {
                // Main no instalada + Google Play disponible -> ir a página de descarga
                Log.w(TAG, "CallRecap main not installed - opening download page")
                openCallRecapDownloadPage()
            } else {
                // Sin Google Play Services - mostrar diálogo de configuración completa
                Log.i(TAG, "No Google Play Services - showing setup-complete instead of redirect")
                showSetupCompleteDialog()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Cannot open main app: ${e.message}")
        }
    }

    /**
     * Un único punto de visibilidad de Main: paquete de Main instalado, o null.
     */
    private fun installedMainPackage(): String? {
        // Both openMainApp and the welcome consent check use this single lookup, so they agree on
        // whether the main app is present.
        return IPCProtocol.INSTANCE.resolveMainAppPackage(this)
    }

    // isMainAppInstalled() delega a installedMainPackage() -> fuente de verdad única
    private fun isMainAppInstalled(): Boolean = installedMainPackage() != null

    /**
     * Shared by showDone's checks; showPermissions performs the same comparison inline.
     */
    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun addPermissionStatusRow(
        parent: LinearLayout,
        label: String,
        granted: Boolean,
        required: Boolean
    ) {
        // Builds a label plus status chip. Granted rows read "granted"; a missing one reads
        // "required" or "optional" depending on the row, with the same accent style for both.
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, dpToPx(10), 0, dpToPx(10))
        }

        val tvLabel = TextView(this).apply {
            text = label
            textSize = 15f
            setTextColor(getColor(R.color.text_primary))
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }

        val tvStatus = TextView(this).apply {
            textSize = 12f
            // Padding is converted from dp here, so chip size scales with screen density.
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4))
            if (granted) {
                text = getString(R.string.status_granted)
                setTextColor(getColor(R.color.teal))
                setBackgroundResource(R.drawable.bg_status_granted)
            } else {
                val statusText = if (required) getString(R.string.status_required) else getString(R.string.status_optional)
                text = statusText
                setTextColor(getColor(R.color.accent))
                setBackgroundResource(R.drawable.bg_status_required)
            }
        }

        row.addView(tvLabel)
        row.addView(tvStatus)
        parent.addView(row)
    }

    // =========================================================
    // Dots de progreso
    // =========================================================

    private fun buildDots() {
        // Clears first so calling it again never doubles the dots; onCreate calls it once before
        // the first showStep.
        dotsContainer.removeAllViews()
        for (i in 0 until TOTAL_STEPS) {
            val dot = View(this).apply {
                val size = dpToPx(8)
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    // Only dots after the first get a leading margin, so the row has no space
                    // before it.
                    if (i > 0) marginStart = dpToPx(6)
                    else marginStart = 0
                }
                setBackgroundResource(R.drawable.bg_dot_inactive)
            }
            dotsContainer.addView(dot)
        }
    }

    private fun updateDots() {
        // Example with currentStep 2: dots 0 and 1 are 8x8 completed, dot 2 widens to 24x8 active,
        // and dots 3 to 5 stay 8x8 inactive.
        for (i in 0 until dotsContainer.childCount) {
            val dot = dotsContainer.getChildAt(i)
            val lp = dot.layoutParams as LinearLayout.LayoutParams
            when {
                i < currentStep -> {
                    lp.width = dpToPx(8)
                    lp.height = dpToPx(8)
                    dot.setBackgroundResource(R.drawable.bg_dot_completed)
                }
                i == currentStep -> {
                    lp.width = dpToPx(24)
                    lp.height = dpToPx(8)
                    dot.setBackgroundResource(R.drawable.bg_dot_active)
                }
                else -> {
                    lp.width = dpToPx(8)
                    lp.height = dpToPx(8)
                    dot.setBackgroundResource(R.drawable.bg_dot_inactive)
                }
            }
            // Re-assigning the params is what makes the view request a new layout with the changed
            // width.
            dot.layoutParams = lp
        }
    }

    // =========================================================
    // Botones
    // =========================================================

    private fun updateButtons() {
        // Back is hidden only on the welcome step, matching onBackClicked's lower bound.
        btnBack.visibility = if (currentStep > 0) View.VISIBLE else View.GONE

        when (currentStep) {
            STEP_WELCOME -> {
                btnNext.text = getString(R.string.welcome_button)
                btnNext.visibility = View.VISIBLE
                btnNext.alpha = 1f
                btnNext.isEnabled = true
            }
            STEP_ACCESSIBILITY_DISCLOSURE -> {
                btnNext.text = getString(R.string.btn_next)
                btnNext.visibility = View.VISIBLE
                // Reads the checkbox of the screen just rendered; the disclosure listener also
                // calls this method, so the button follows each tick and untick.
                val checkDisclosure = stepContent.findViewById<CheckBox>(R.id.checkbox_disclosure)
                val enabled = checkDisclosure?.isChecked == true
                // A disabled Next is dimmed to 0.4 alpha; every other step resets it to fully
                // opaque and enabled.
                btnNext.alpha = if (enabled) 1f else 0.4f
                btnNext.isEnabled = enabled
            }
            STEP_DONE -> {
                // On the last step Next becomes the "open app" action handled by the STEP_DONE
                // branch of onNextClicked.
                btnNext.text = getString(R.string.btn_open_callrecap)
                btnNext.visibility = View.VISIBLE
                btnNext.alpha = 1f
                btnNext.isEnabled = true
            }
            else -> {
                btnNext.text = getString(R.string.btn_next)
                btnNext.visibility = View.VISIBLE
                btnNext.alpha = 1f
                btnNext.isEnabled = true
            }
        }
    }

    // =========================================================
    // Consentimiento y retirada
    // =========================================================

    private fun withdrawConsent() {
        // Clears both consent flags but keeps "tos_accepted" true, and stamps the withdrawal into
        // "consent_timestamp", overwriting the time of the original acceptance.
        val prefs = getSharedPreferences(PREFS_DISCLOSURE, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        prefs.edit()
            .putBoolean("consent_accepted", false)
            .putBoolean(KEY_ACCESSIBILITY_DISCLOSURE, false)
            .putBoolean("tos_accepted", true) // Tos sigue cumplido, solo se retira consent general
            .putLong("consent_timestamp", now)
            .apply()
        // Avisar a Main por AIDL
        try {
            // The whole report sits inside one try, so a missing binder or a failing remote call
            // is ignored after the local withdrawal is saved.
            val aidlMgr = ServiceBinder.getInstance(this)
            val aidlAcl = aidlMgr.service
            if (aidlAcl != null) {
                aidlAcl.reportConsent("connect_consent_withdrawn", now)
            }
        } catch (_: Exception) {}
    }

    // =========================================================
    // Dimensiones
    // =========================================================

    private fun dpToPx(dp: Int): Int {
        // Truncates toward zero: at density 2.75, 8 dp gives 22 px and 6 dp gives 16 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    // =========================================================
    // Resultado de permisos
    // =========================================================

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Re-renders whatever step is current so the permission rows and the grant-all button
        // reflect the user's choices.
        refreshCurrentStep()
    }

}
