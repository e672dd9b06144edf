/*
 * The process's recording engine: ConnectApplication creates its single instance at start, and the
 * callback binder asks it whether a recording is running when the main app queries the state.
 */
package com.qualenex.connect.recording

import android.content.Context

class RecordingEngine private constructor(val context: Context) {

    private var recording = false

    fun isRecording(): Boolean = recording

    companion object {
        @Volatile
        private var instance: RecordingEngine? = null

        fun init(context: Context) {
            instance = RecordingEngine(context)
        }

        fun getInstance(): RecordingEngine? = instance
    }
}
