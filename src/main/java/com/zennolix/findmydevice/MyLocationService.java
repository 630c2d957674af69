/*
 * Keeps GPS fixes flowing into MyApplication for as long as the service lives. On create it
 * registers a local receiver for the reset action and asks the LocationManager for updates. Each
 * reset or create computes an interval from the current polling frequency and replaces the
 * previous request. Every fix goes to updateLocation, and onDestroy drops both the location
 * request and the receiver.
 */
package com.zennolix.findmydevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.zennolix.findmydevice.service.AppPreferences;

/**
 * Sticky service that hands every GPS fix to MyApplication. Fixes are asked for every minute while
 * polling is FREQUENT, and at the sync interval otherwise; a reset broadcast asks again at the
 * current rate.
 */
public class MyLocationService extends LocaleService implements LocationListener {

    private static final String TAG = "MyLocationService";

    private BroadcastReceiver resetReceiver;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        // A reset re-reads the polling frequency, so a switch between FREQUENT and NORMAL changes
        // the GPS interval without restarting the service.
        resetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requestLocationUpdates();
            }
        };
        IntentFilter filter = new IntentFilter("com.zennolix.findmydevice.action.RESET");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(resetReceiver, filter);
        // The first request is made here rather than in onStartCommand, so it happens once per
        // service instance and not again for each start.
        requestLocationUpdates();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY; // run until explicitly stopped.
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Both registrations from onCreate are undone here; otherwise the manager and the
        // broadcast manager would keep calling into a destroyed service.
        getLocationManager().removeUpdates(this);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(resetReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    private LocationManager getLocationManager() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    private void requestLocationUpdates() {
        long interval;
        if (MyApplication.getInstance().getPollingFrequency() == MyApplication.PollingFrequency.FREQUENT) {
            // One minute, the same interval the FREQUENT polling alarm uses.
            interval = DateUtils.MINUTE_IN_MILLIS;
        } else {
            // Otherwise the interval follows the sync preference, for example 60 minutes by
            // default or 1440 minutes for a setting above 720.
            interval = new AppPreferences(this).getSyncIntervalMillis();
        }
        Log.d(TAG, "requestLocationUpdates(): " + interval);

        LocationManager locationManager = getLocationManager();
        // Removes every earlier request for this listener first, so only the newly computed
        // interval stays in force.
        locationManager.removeUpdates(this);
        // A minimum distance of 0 means updates come on time alone, however little the device has
        // moved.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged(): " + location);
        MyApplication.getInstance().updateLocation(location);
    }
}
