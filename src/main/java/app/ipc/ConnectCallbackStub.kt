/*
 * Incoming calls are dispatched by hand from raw transaction codes, without generated interface
 * code. Every handled path calls writeNoException before returning true, because a proxy on the
 * other side reads that status header from the reply before anything else.
 */
package app.ipc

import android.content.Context
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.util.Log
import com.qualenex.connect.recording.RecordingEngine
import connector.ConnectorImpl
import java.io.File
import org.json.JSONObject

/**
 * IConnectCallback.Stub manual (sin AIDL).
 */
abstract class ConnectCallbackStub : Binder(), IInterface {

    /**
     * The Binder itself serves as the interface object, so a caller in the same process gets this
     * instance back rather than a proxy.
     */
    override fun asBinder(): IBinder = this

    override fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        // Only codes in the user call range carry an interface token. INTERFACE_TRANSACTION lies
        // outside that range and is answered before any token check.
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            // Binder's enforceInterface throws if the caller's token differs from this descriptor,
            // so a mismatched caller never reaches the handlers below.
            data.enforceInterface("com.qualenex.ipc.IConnectCallback")
        }
        when (code) {
            IBinder.INTERFACE_TRANSACTION -> {
                reply.writeString("com.qualenex.ipc.IConnectCallback")
                return true
            }
            // The reply to this call is not written into the parcel. The three flags go back
            // through a separate call on the stored callback, and the parcel only gets an empty
            // success status.
            TRANSACTION_onQueryState -> {
                Log.i("ServiceConnector", "onQueryState received from Main")
                // If no engine instance exists yet, this is treated as not recording.
                val recording = RecordingEngine.getInstance()?.isRecording() ?: false
                val ctx = (this as ConnectorImpl).state.context
                // Both forms of the component name are checked because the system list may hold
                // either one. For package p they are
                // "p/.detection.CallRecordingAccessibilityService" and
                // "p/p.detection.CallRecordingAccessibilityService". The match is a substring
                // search over the whole colon-separated list.
                val accessibilityFullName = "${ctx.packageName}/.detection.CallRecordingAccessibilityService"
                val accessibilityFullName2 = "${ctx.packageName}/${ctx.packageName}.detection.CallRecordingAccessibilityService"
                val enabledServices = android.provider.Settings.Secure.getString(
                    ctx.contentResolver,
                    "enabled_accessibility_services"
                )
                val accessibility = enabledServices != null &&
                    (enabledServices.contains(accessibilityFullName) || enabledServices.contains(accessibilityFullName2))
                // If the power service lookup or query throws, the flag defaults to true (exempt),
                // so an error is not reported as a restriction.
                val battery = try {
                    val pm = ctx.getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager
                    pm.isIgnoringBatteryOptimizations(ctx.packageName)
                } catch (e: Exception) { true }
                // A missing callback makes this a silent no-op. An exception thrown by the
                // callback is logged and is never passed back to the caller.
                try {
                    (this as ConnectorImpl).state.callback?.setFeatureFlags(recording, accessibility, battery)
                    Log.i("ServiceConnector", "State response sent: recording=$recording, accessibility=$accessibility, battery=$battery")
                } catch (e: Exception) {
                    Log.e("ServiceConnector", "Failed to send state response: ${e.message}")
                }
                reply.writeNoException()
                return true
            }
            TRANSACTION_onUpdateSettings -> {
                // The settings payload is one JSON string. A null string is acknowledged and
                // ignored, leaving every stored preference as it was.
                val json = data.readString()
                if (json == null) {
                    Log.w("ServiceConnector", "onUpdateSettings: null settingsJson")
                    reply.writeNoException()
                    return true
                }
                Log.i("ServiceConnector", "onUpdateSettings received from Main")
                
                // Check if this is a CONSENT_UPDATE command
                try {
                    val jsonObj = JSONObject(json)
                    val command = jsonObj.optString("command")
                    
                    // A consent command goes only to its own preferences file and returns early.
                    // The raw settings_json and the individual fields are left untouched. If the
                    // JSON does not parse, execution falls through to the regular settings path
                    // below.
                    if (command == "CONSENT_UPDATE") {
                        // A missing consentAccepted key is recorded as not accepted, and a missing
                        // legalVersion is recorded as an empty string. In both cases the timestamp
                        // is still overwritten.
                        val accepted = jsonObj.optBoolean("consentAccepted", false)
                        val version = jsonObj.optString("legalVersion", "")
                        val ctx = (this as ConnectorImpl).state.context
                        ctx.getSharedPreferences("callrecap_consent", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("consent_accepted", accepted)
                            .putString("consent_legal_version", version)
                            .putLong("consent_timestamp", System.currentTimeMillis())
                            .apply()
                        Log.i("ServiceConnector", "Consent updated from Main: accepted=$accepted, version=$version")
                        reply.writeNoException()
                        return true
                    }
                } catch (e: Exception) {
                    // Not a consent update or invalid JSON - continue with regular settings update
                    Log.e("ServiceConnector", "Error checking command type: ${e.message}")
                }
                
                // The raw JSON is stored before it is parsed, so settings_json holds even a
                // payload that fails to parse. The per-field editor below is a second edit on the
                // same file, applied afterwards.
                val ctx = (this as ConnectorImpl).state.context
                ctx.getSharedPreferences("connect_settings", Context.MODE_PRIVATE)
                    .edit()
                    .putString("settings_json", json)
                    .apply()
                
                // Also update the individual settings fields
                try {
                    val jsonObj = JSONObject(json)
                    val fieldsEditor = ctx.getSharedPreferences("connect_settings", Context.MODE_PRIVATE).edit()
                    
                    // Only write non-"null" String values
                    if (jsonObj.has("subscriptionTier")) {
                        // The tier stored before this update is read back so it can be saved as
                        // previous_tier. If no tier was ever stored, "free" is used.
                        val oldTier = ctx.getSharedPreferences("connect_settings", Context.MODE_PRIVATE).getString("subscription_tier", "free")
                        val newTier = jsonObj.optString("subscriptionTier", "free")
                        // A JSON null comes out of optString as the text "null". Skipping it
                        // leaves both subscription_tier and previous_tier unchanged.
                        if (newTier != "null") {
                            // Store previous tier before updating
                            fieldsEditor.putString("previous_tier", oldTier)
                            fieldsEditor.putString("subscription_tier", newTier)
                        }
                    }
                    
                    // Each field is written only when its key is present, so a partial payload
                    // leaves the other stored fields as they were. A key that is present but of
                    // the wrong type stores the fallback value, for example true here.
                    if (jsonObj.has("subirVolumenLlamada")) {
                        val value = jsonObj.optBoolean("subirVolumenLlamada", true)
                        fieldsEditor.putBoolean("subir_volumen_llamada", value)
                        Log.i("ServiceConnector", "subir_volumen_llamada=$value desde Main")
                    }
                    if (jsonObj.has("minutesUsed")) {
                        // Numbers are stored as floats. A present but non-numeric minutesUsed
                        // stores 0.0, and a non-numeric minutesTotal stores 20.0.
                        fieldsEditor.putFloat("minutes_used", jsonObj.optDouble("minutesUsed", 0.0).toFloat())
                    }
                    if (jsonObj.has("minutesTotal")) {
                        fieldsEditor.putFloat("minutes_total", jsonObj.optDouble("minutesTotal", 20.0).toFloat())
                    }
                    if (jsonObj.has("minutesResetDate")) {
                        val v = jsonObj.optString("minutesResetDate", "")
                        if (v != "null") { fieldsEditor.putString("minutes_reset_date", v) }
                    }
                    if (jsonObj.has("trialActive")) {
                        val v = jsonObj.optBoolean("trialActive", false)
                        fieldsEditor.putBoolean("trial_active", v)
                        // was_trial_active only ever gets set to true here. A later
                        // trialActive=false clears trial_active but leaves this flag set.
                        if (v) fieldsEditor.putBoolean("was_trial_active", true)
                    }
                    // Apply voipAudioSource and voipForceIncallMode fields
                    if (jsonObj.has("voipAudioSource")) {
                        val v = jsonObj.optString("voipAudioSource", "auto")
                        fieldsEditor.putString("voip_audio_source", v)
                        Log.i("ServiceConnector", "Audio source updated: $v")
                    }
                    if (jsonObj.has("voipForceIncallMode")) {
                        val v = jsonObj.optBoolean("voipForceIncallMode", false)
                        fieldsEditor.putBoolean("voip_force_incall_mode", v)
                        Log.i("ServiceConnector", "VoIP boost updated: $v")
                    }

                    // Contact exclusion rules
                    if (jsonObj.has("excludedNumbers")) {
                        // If the key is present but is not an array, optJSONArray returns null and
                        // an empty set is stored, which clears the exclusions. Blank entries are
                        // dropped, and the set collapses duplicates, so ["1","1"," "] stores
                        // {"1"}.
                        val numbersJson = jsonObj.optJSONArray("excludedNumbers")
                        val numbers = mutableSetOf<String>()
                        if (numbersJson != null) {
                            for (i in 0 until numbersJson.length()) {
                                val num = numbersJson.optString(i, "")
                                if (!num.isBlank()) numbers.add(num)
                            }
                        }
                        fieldsEditor.putStringSet("excluded_numbers", numbers)
                        Log.i("ServiceConnector", "Excluded numbers updated: ${numbers.size}")
                    }
                    if (jsonObj.has("excludedNames")) {
                        val namesJson = jsonObj.optJSONArray("excludedNames")
                        val names = mutableSetOf<String>()
                        if (namesJson != null) {
                            for (i in 0 until namesJson.length()) {
                                val name = namesJson.optString(i, "")
                                if (!name.isBlank()) names.add(name)
                            }
                        }
                        fieldsEditor.putStringSet("excluded_names", names)
                        Log.i("ServiceConnector", "Excluded names updated: ${names.size}")
                    }
                    // All field changes are committed together in one apply. An exception while
                    // parsing skips them all, but settings_json is already saved.
                    fieldsEditor.apply()
                } catch (e: Exception) {
                    Log.e("ServiceConnector", "Error parsing subscription state: ${e.message}")
                }
                
                Log.i("ServiceConnector", "Settings updated from Main app")
                reply.writeNoException()
                return true
            }
            // This writes the same excluded_numbers key as onUpdateSettings, so whichever of the
            // two calls runs last decides the stored set.
            TRANSACTION_onSetExcludedContacts -> {
                val numbers = data.createStringArrayList()
                if (numbers == null) {
                    Log.w("ServiceConnector", "onSetExcludedContacts: null numbers list")
                    reply.writeNoException()
                    return true
                }
                val ctx = (this as ConnectorImpl).state.context
                ctx.getSharedPreferences("connect_settings", Context.MODE_PRIVATE)
                    .edit()
                    .putStringSet("excluded_numbers", numbers.toSet())
                    .apply()
                Log.i("ServiceConnector", "Excluded contacts updated: ${numbers.size} numbers")
                reply.writeNoException()
                return true
            }
            TRANSACTION_onDeleteRecording -> {
                val filePath = data.readString()
                if (filePath == null) {
                    Log.w("ServiceConnector", "onDeleteRecording: null path")
                    reply.writeNoException()
                    return true
                }
                val ctx = (this as ConnectorImpl).state.context
                val file = File(filePath)
                // Both paths are canonicalized, which resolves ".." and symbolic links before the
                // comparison. For example, cache/recordings/../x becomes cache/x and is rejected.
                val recordingsRoot = File(ctx.cacheDir, "recordings").canonicalPath
                val targetPath = file.canonicalPath
                // Appending the separator stops a sibling such as cache/recordings2 from matching,
                // and it also rejects the recordings directory itself. A rejected or missing file
                // still gets a success reply.
                if (targetPath.startsWith(recordingsRoot + File.separator)) {
                    if (file.exists()) {
                        file.delete()
                    }
                } else {
                    Log.e("ServiceConnector", "Rejected unsafe delete path: $filePath")
                }
                reply.writeNoException()
                return true
            }
            TRANSACTION_onCallNumberDetected -> {
                // The number, the type and the timestamp must be read in the same order the caller
                // wrote them into the parcel.
                val number = data.readString()
                val normalizedType = data.readString()
                val timestamp = data.readLong()
                // A null or blank number is ignored, so the number cached earlier stays in place.
                if (number == null || number.isBlank()) {
                    reply.writeNoException()
                    return true
                }
                (this as ConnectorImpl).state.apply {
                    cachedNumber = number
                    cachedNumberType = normalizedType ?: ""
                    // A timestamp that is zero or negative is replaced by the current time, so a
                    // caller that sends 0 gets the time of receipt.
                    cachedNumberTimestamp = if (timestamp > 0) timestamp else System.currentTimeMillis()
                    Log.i("ServiceConnector", "onCallNumberDetected: cached number (type=$cachedNumberType)")
                }
                reply.writeNoException()
                return true
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
    }

    /**
     * These codes start at 1, the value of FIRST_CALL_TRANSACTION, and must match the numbering
     * used by the caller's proxy. Any other code goes to Binder's default handling.
     */
    private companion object {
        const val TRANSACTION_onQueryState = 1
        const val TRANSACTION_onUpdateSettings = 2
        const val TRANSACTION_onSetExcludedContacts = 3
        const val TRANSACTION_onDeleteRecording = 4
        const val TRANSACTION_onCallNumberDetected = 5
    }
}
