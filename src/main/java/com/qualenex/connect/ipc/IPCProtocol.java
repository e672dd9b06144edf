/*
 * Holds constants shared with the main app: intent extra keys, a FileProvider authority, and the
 * package names involved. resolveMainAppPackage tries the candidate main-app packages in list
 * order. It returns the first one the package manager reports as installed and enabled, or null if
 * none is.
 */
package com.qualenex.connect.ipc;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.util.List;

public final class IPCProtocol {

    public static final String CONNECT_APP_PACKAGE = "com.qualenex.connect";
    public static final String EXTRA_AUDIO_SOURCE = "audio_source";
    public static final String EXTRA_CALL_STATE = "call_state";
    public static final String EXTRA_CONNECT_VERSION = "connect_version";
    public static final String EXTRA_CONTACT_NAME = "contact_name";
    public static final String EXTRA_DURATION_MS = "duration_ms";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    public static final String EXTRA_EXCLUDED_NUMBERS = "excluded_numbers";
    public static final String EXTRA_FILE_SIZE = "file_size";
    public static final String EXTRA_IS_ACCESSIBILITY = "is_accessibility";
    public static final String EXTRA_IS_BATTERY_OPTIMIZED = "is_battery_optimized";

    public static final String EXTRA_IS_OUTGOING = "is_outgoing";
    public static final String EXTRA_IS_RECORDING = "is_recording";
    public static final String EXTRA_PHONE_NUMBER = "phone_number";
    public static final String EXTRA_RECORDING_FORMAT = "recording_format";
    public static final String EXTRA_RECORDING_PATH = "recording_path";

    public static final String EXTRA_RECORDING_URI = "recording_uri";

    public static final String EXTRA_SETTINGS_JSON = "settings_json";
    public static final String EXTRA_START_TIMESTAMP = "start_timestamp";
    public static final String EXTRA_VOIP_APP = "voip_app";

    public static final String EXTRA_VOIP_PACKAGE = "voip_package";

    public static final String FILEPROVIDER_AUTHORITY = "com.qualenex.connect.fileprovider";

    // Main app package names; the first enabled one is used.
    public static final IPCProtocol INSTANCE = new IPCProtocol();
    /**
     * Candidates are checked in this order, so when several are installed and enabled,
     * "com.qualenex" wins over "com.qualenex.sgs", which wins over
     * "com.qualenex.oem".
     */
    private static final List<String> MAIN_APP_PACKAGES = ArraysKt.asList(new String[]{"com.qualenex", "com.qualenex.sgs", "com.qualenex.oem"});
    /**
     * This constant is fixed to the first candidate, so unlike resolveMainAppPackage it does not
     * show which variant is actually installed.
     */
    public static final String MAIN_APP_PACKAGE = "com.qualenex";
    public static final String SETTINGS_KEY_EXCLUDED_NAMES = "excludedNames";

    private IPCProtocol() {
    }

    public final List<String> getMainAppPackages() {
        return MAIN_APP_PACKAGES;
    }

    public final String resolveMainAppPackage(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        for (String candidate : MAIN_APP_PACKAGES) {
            boolean enabled = false;
            try {
                // getApplicationInfo throws for a package that is not installed. Any exception
                // leaves enabled as false, and the loop moves on to the next candidate.
                enabled = context.getPackageManager().getApplicationInfo(candidate, 0).enabled;
            } catch (Exception e) {
                // Package not installed or not accessible.
            }
            if (enabled) {
                return candidate;
            }
        }
        // Reached when no candidate is installed and enabled, so callers must handle a null
        // result.
        return null;
    }
}
