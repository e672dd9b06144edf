/*
 * Application entry point. When the process starts, it stores itself as the static instance,
 * initializes the recording engine with this context, and registers the upgrade notification
 * channel.
 */
package com.qualenex.connect;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.util.Log;

import com.qualenex.connect.recording.RecordingEngine;

public final class ConnectApplication extends Application {

    public static final ConnectApplicationCompanion Companion = new ConnectApplicationCompanion();
    private static final String TAG = "ConnectApp";
    private static ConnectApplication instance;

    public static final ConnectApplication getInstance() {
        // Returns null until onCreate has assigned the instance.
        return instance;
    }

    private final void createUpgradeNotificationChannel() {
        // Notifications meant for this channel must use the id "upgrade_channel". Because this
        // runs on every start, creating a channel whose id already exists updates that channel
        // rather than adding a second one.
        NotificationChannel notificationChannel = new NotificationChannel("upgrade_channel", "CallRecap PRO", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription("Upgrade and subscription notifications");
        notificationChannel.setShowBadge(true);
        getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        // The instance is assigned first, so it is already set while the engine setup and channel
        // creation below run.
        instance = this;
        RecordingEngine.Companion.init(this);
        createUpgradeNotificationChannel();
        Log.i(TAG, "CallRecap Connect initialized");
    }
}
