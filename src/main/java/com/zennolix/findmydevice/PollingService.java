/*
 * Acts as a short-lived relay from the polling alarm to the running services. Each start only
 * sends the polling local broadcast and stops itself. sendResetBroadcast is the static entry that
 * other code calls to make the listeners re-read the polling frequency.
 */
package com.zennolix.findmydevice;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Started by the polling alarm. Each start tells MyDriveService, through a local broadcast, to
 * exchange data, then the service stops.
 */
public class PollingService extends LocaleService {

    private static final String TAG = "PollingService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand(): " + startId);
        Intent polling = new Intent("com.zennolix.findmydevice.action.POLLING");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(polling);
        // Stopping with this startId ends the service only if no later start has arrived
        // meanwhile, so overlapping alarms are not cut short.
        stopSelf(startId);
        // The service does no lasting work, so the system is not asked to recreate it after it is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Tells the running services that the polling frequency may have changed.
     */
    public static void sendResetBroadcast(Context context) {
        Intent reset = new Intent("com.zennolix.findmydevice.action.RESET");
        // Uses the application context, so the broadcast reaches the receivers registered by the
        // long-running services whatever context the caller passes.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(reset);
    }
}
