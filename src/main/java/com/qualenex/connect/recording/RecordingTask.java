/*
 * Runnable that lets one class cover several engine jobs. The kind value chosen at construction
 * selects which static RecordingEngine routine runs with the stored engine.
 */
package com.qualenex.connect.recording;

public final class RecordingTask implements Runnable {

    public final int kind;

    public final RecordingEngine engine;

    public RecordingTask(RecordingEngine recordingEngine, int kind) {
        this.kind = kind;
        this.engine = recordingEngine;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                RecordingEngine.runPrimaryTask(this.engine);
                return;
            case 1:
                RecordingEngine.runSecondaryTask(this.engine);
                return;
            // Any kind other than 0 or 1, such as 2 or -1, runs runDefaultTask.
            default:
                RecordingEngine.runDefaultTask(this.engine);
                return;
        }
    }
}
