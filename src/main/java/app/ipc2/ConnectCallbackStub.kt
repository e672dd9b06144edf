/*
 * Handles binder calls from the main app on the com.qualenex.ipc.IConnectCallback
 * interface, routing them by transaction code inside one onTransact. Codes 1 to 5 report
 * recording, accessibility and battery state, store settings and consent, replace the
 * excluded-number set, delete a recording under the cache recordings directory, and cache a
 * detected number with its type and timestamp. Each handler reaches the shared connector by
 * casting itself to ConnectCallbackImpl, and most of them persist to SharedPreferences. Every
 * handled code writes only a no-exception header to the reply, so any result goes back through
 * the connector's callback holder.
 */
package app.ipc2

import android.content.Context
import android.content.SharedPreferences
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.PowerManager
import android.util.Log
import app.ipc.ConnectCallbackImpl
import app.ipc.ConnectState
import com.qualenex.connect.recording.RecordingEngine
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Subclasses must be ConnectCallbackImpl, because every handled code casts this to it and would
 * throw ClassCastException otherwise.
 */
abstract class ConnectCallbackStub : Binder(), IInterface {

	final override fun asBinder(): IBinder {
		return this
	}

	final override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
		// For user call codes, enforceInterface throws SecurityException unless the caller wrote
		// this exact descriptor first. INTERFACE_TRANSACTION lies outside this range and is
		// answered below.
		if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
			data.enforceInterface("com.qualenex.ipc.IConnectCallback")
		}

		if (code == IBinder.INTERFACE_TRANSACTION) {
			reply!!.writeString("com.qualenex.ipc.IConnectCallback")
			return true
		} else if (code == 1) {
			// onQueryState: Main queries Connect state
			val connector = (this as ConnectCallbackImpl).connector
			Log.i("ServiceConnector", "onQueryState received from Main")
			// The recording flag is false when no engine instance exists yet.
			val engine = RecordingEngine.getInstance()
			val isRecording = engine != null && engine.isRecording()
			val accessibilityEnabled = ConnectState.isAccessibilityEnabled(connector)
			// This defaults to true, so a PowerManager failure reports battery optimization as
			// ignored instead of failing the query.
			var batteryOptIgnored = true
			try {
				val powerManager = connector.context.getSystemService(Context.POWER_SERVICE) as PowerManager
				batteryOptIgnored = powerManager.isIgnoringBatteryOptimizations(connector.context.packageName)
			} catch (ignored: Exception) {
			}
			try {
				// The state is pushed back through the callback holder, not written into this
				// reply. If the holder is null, no state is delivered.
				connector.callbackHolder?.onStateChanged(isRecording, accessibilityEnabled, batteryOptIgnored)
				Log.i("ServiceConnector", "State response sent: recording=" + isRecording
						+ ", accessibility=" + accessibilityEnabled
						+ ", battery=" + batteryOptIgnored)
			} catch (e: Exception) {
				Log.e("ServiceConnector", "Failed to send state response: " + e.message)
			}
			reply!!.writeNoException()
			return true
		} else if (code == 2) {
			// onUpdateSettings: Main sends subscription state to Connect
			val settingsJson: String? = data.readString()
			val connector = (this as ConnectCallbackImpl).connector
			if (settingsJson == null) {
				Log.w("ServiceConnector", "onUpdateSettings: null settingsJson")
				reply!!.writeNoException()
				return true
			}
			Log.i("ServiceConnector", "onUpdateSettings received from Main")
			try {
				val testJson = JSONObject(settingsJson)
				// A consent command is stored in its own preferences file and returns early, so it
				// never reaches connect_settings. If the JSON fails to parse here, the error is
				// logged and the string is still treated as settings below.
				if ("CONSENT_UPDATE" == testJson.optString("command")) {
					val consentAccepted = testJson.optBoolean("consentAccepted", false)
					val consentLegalVersion = testJson.optString("legalVersion", "")
					connector.context.getSharedPreferences("callrecap_consent", Context.MODE_PRIVATE)
							.edit()
							.putBoolean("consent_accepted", consentAccepted)
							.putString("consent_legal_version", consentLegalVersion)
							.putLong("consent_timestamp", System.currentTimeMillis())
							.apply()
					Log.i("ServiceConnector", "Consent updated from Main: accepted="
							+ consentAccepted + ", version=" + consentLegalVersion)
					reply!!.writeNoException()
					return true
				}
			} catch (e: Exception) {
				Log.e("ServiceConnector", "Error checking command type: " + e.message)
			}
			val prefs: SharedPreferences = connector.context.getSharedPreferences("connect_settings", Context.MODE_PRIVATE)
			// The raw string is saved through a separate editor before parsing, so it is stored
			// even when the parse below fails and none of the derived keys change.
			prefs.edit().putString("settings_json", settingsJson).apply()
			// Parse subscription state and store to SharedPreferences
			try {
				val subJson = JSONObject(settingsJson)
				val ed: SharedPreferences.Editor = prefs.edit()
				// tier
				if (subJson.has("subscriptionTier")) {
					// Every update with a tier overwrites previous_tier. For example, stored "pro"
					// and incoming "free" gives previous_tier "pro" and subscription_tier "free",
					// and an unchanged tier sets both to the same value.
					val oldTier = prefs.getString("subscription_tier", "free")
					val newTier = subJson.optString("subscriptionTier", "free")
					// org.json optString returns the text "null" for a JSON null, so a null tier
					// leaves both keys untouched.
					if ("null" != newTier) {
						ed.putString("previous_tier", oldTier)
						ed.putString("subscription_tier", newTier)
					}
				}
				// leer subirVolumenLlamada desde Main
				if (subJson.has("subirVolumenLlamada")) {
					ed.putBoolean("subir_volumen_llamada", subJson.optBoolean("subirVolumenLlamada", true))
					Log.i("ServiceConnector", "subir_volumen_llamada=" + subJson.optBoolean("subirVolumenLlamada", true) + " desde Main")
				}
				// minutes
				if (subJson.has("minutesUsed")) {
					// Minutes are narrowed to Float, for example 12.5 becomes 12.5f, because
					// SharedPreferences has no double type.
					ed.putFloat("minutes_used", subJson.optDouble("minutesUsed", 0.0).toFloat())
				}
				if (subJson.has("minutesTotal")) {
					ed.putFloat("minutes_total", subJson.optDouble("minutesTotal", 20.0).toFloat())
				}
				// reset_date desde Main
				if (subJson.has("minutesResetDate")) {
					val resetDate = subJson.optString("minutesResetDate", "")
					if ("null" != resetDate) ed.putString("minutes_reset_date", resetDate)
				}
				// trial
				if (subJson.has("trialActive")) {
					val trialActive = subJson.optBoolean("trialActive", false)
					ed.putBoolean("trial_active", trialActive)
					// was_trial_active is only ever set to true here, so it records that a trial
					// was active at some point.
					if (trialActive) ed.putBoolean("was_trial_active", true)
				}
				// Main-managed settings
				if (subJson.has("voipAudioSource")) {
					val src = subJson.optString("voipAudioSource", "auto")
					ed.putString("voip_audio_source", src)
					Log.i("ServiceConnector", "Audio source updated: " + src)
				}
				if (subJson.has("voipForceIncallMode")) {
					val boost = subJson.optBoolean("voipForceIncallMode", false)
					ed.putBoolean("voip_force_incall_mode", boost)
					Log.i("ServiceConnector", "VoIP boost updated: " + boost)
				}
				if (subJson.has("excludedNumbers")) {
					val numbers: JSONArray? = subJson.optJSONArray("excludedNumbers")
					// If the key is present but not an array, an empty set is stored and clears
					// the list. Blank entries are dropped and duplicates collapse, so ["123", " ",
					// "123"] becomes {"123"}.
					val numSet: MutableSet<String> = LinkedHashSet()
					if (numbers != null) {
						for (i in 0 until numbers.length()) {
							val num = numbers.optString(i, "")
							if (!num.isBlank()) numSet.add(num)
						}
					}
					ed.putStringSet("excluded_numbers", numSet)
					Log.i("ServiceConnector", "Excluded numbers updated: " + numSet.size)
				}
				if (subJson.has("excludedNames")) {
					val names: JSONArray? = subJson.optJSONArray("excludedNames")
					val nameSet: MutableSet<String> = LinkedHashSet()
					if (names != null) {
						for (i in 0 until names.length()) {
							val name = names.optString(i, "")
							if (!name.isBlank()) nameSet.add(name)
						}
					}
					ed.putStringSet("excluded_names", nameSet)
					Log.i("ServiceConnector", "Excluded names updated: " + nameSet.size)
				}
				// All parsed keys are applied together, and only if parsing reached this point
				// without throwing.
				ed.apply()
			} catch (e: Exception) {
				Log.e("ServiceConnector", "Error parsing subscription state: " + e.message)
			}
			Log.i("ServiceConnector", "Settings updated from Main app")
			reply!!.writeNoException()
			return true
		} else if (code == 3) {
			// onSetExcludedContacts: Main sends updated excluded numbers to Connect
			val numbers: List<String>? = data.createStringArrayList()
			val connector = (this as ConnectCallbackImpl).connector
			if (numbers == null) {
				Log.w("ServiceConnector", "onSetExcludedContacts: null numbers list")
				reply!!.writeNoException()
				return true
			}
			// guardamos la lista en prefs
			val ed: SharedPreferences.Editor = connector.context
					.getSharedPreferences("connect_settings", Context.MODE_PRIVATE)
					.edit()
			// This replaces the whole stored set. Duplicates collapse, but unlike code 2 blank
			// entries are kept, and the log counts the list size before deduplication.
			ed.putStringSet("excluded_numbers", numbers.toSet())
			ed.apply()
			Log.i("ServiceConnector", "Excluded contacts updated: " + numbers.size + " numbers")
			reply!!.writeNoException()
			return true
		} else if (code == 4) {
			// onDeleteRecording: Main asks Connect to delete a recording file
			val path: String? = data.readString()
			val connector = (this as ConnectCallbackImpl).connector
			if (path == null) {
				Log.w("ServiceConnector", "onDeleteRecording: null path")
				reply!!.writeNoException()
				return true
			}
			// Valida que el path esté dentro del directorio de grabaciones para
			// prevenir path traversal (ej: ../../../shared_prefs/secrets.xml).
			val target = File(path)
			// Canonical paths resolve ".." and symlinks before comparing. Appending the separator
			// rejects siblings such as "recordings2/x" and the base directory itself, and
			// "recordings/../x" resolves outside the base and is rejected.
			val allowedBase = File(connector.context.cacheDir, "recordings").canonicalPath
			val canonicalTarget = target.canonicalPath
			if (!canonicalTarget.startsWith(allowedBase + File.separator)) {
				Log.e("ServiceConnector", "Rejected unsafe delete path: " + path)
				reply!!.writeNoException()
				return true
			}
			// The delete result is not reported, and a rejected path also gets a normal reply, so
			// the caller cannot tell whether a file was removed.
			if (target.exists()) {
				// ignorar resultado
				target.delete()
			}
			reply!!.writeNoException()
			return true
		} else if (code == 5) {
			// onCallNumberDetected: number arrived from Main — cache directly
			val number: String? = data.readString()
			val type: String? = data.readString()
			// detection timestamp
			val timestamp = data.readLong()
			val connector = (this as ConnectCallbackImpl).connector
			// The number, its type and its timestamp are stored only when the number is
			// non-blank. A null type is stored as an empty string.
			if (number != null && !number.isBlank()) {
				connector.number = number
				connector.numberType = type ?: ""
				connector.numberTimestamp = timestamp
				Log.i("ServiceConnector", "onCallNumberDetected: cached number (type=" + connector.numberType + ")")
			}
			reply!!.writeNoException()
			return true
		} else {
			// Unhandled codes fall back to Binder, which also covers the system transactions.
			return super.onTransact(code, data, reply, flags)
		}
	}
}
