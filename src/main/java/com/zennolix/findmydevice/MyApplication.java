/*
 * Holds the app's shared state in one object that getInstance returns: this device's DeviceInfo,
 * the latest request time read from Drive, and the list of other devices. The constructor creates
 * the request store and listener set, then onCreate builds this device's info from preferences and
 * build constants, starts the location and drive services, and schedules a repeating alarm that
 * fires PollingService. The alarm fires every minute with RTC_WAKEUP while any listener is
 * registered or a request is newer than this device's last-seen time. Otherwise it uses the
 * preference interval and wake-up mode. Adding or removing a listener reschedules polling, and
 * changes to the device list notify the listeners.
 */
package com.zennolix.findmydevice;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.zennolix.findmydevice.model.DeviceInfo;
import com.zennolix.findmydevice.model.DeviceTime;
import com.zennolix.findmydevice.service.AppPreferences;
import com.zennolix.findmydevice.service.GeocodeHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MyApplication extends Application {

    private static final String TAG = "MyApplication";

    /**
     * Assigned in the constructor, so getInstance returns this object from the moment the
     * framework creates it, even before onCreate runs.
     */
    private static MyApplication instance = null;

    /**
     * State about my-self.
     */
    // mutable device info to publish.
    private DeviceInfo currentDevice;
    // latest request read from the request file.
    private DeviceTime requestStore;
    // state whether polling is scheduled, or not.
    private boolean pollingScheduled = false;
    // data change listeners.
    private final Set<DataChangeListener> listeners;

    /**
     * State about others.
     */
    // list of devices
    public final List<DeviceInfo> devices = new ArrayList<>();
    // map of devices indexed by id.
    public final Map<String, DeviceInfo> devicesById = new HashMap<>();

    public MyApplication() {
        instance = this;
        requestStore = new DeviceTime();
        // A copy-on-write set lets notifyListeners iterate over a snapshot while a listener adds
        // or removes itself. Adding the same listener twice keeps one entry.
        listeners = new CopyOnWriteArraySet<DataChangeListener>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        // initialize device info.
        currentDevice = setupDeviceInfo();

        // enable Firebase Analytics
        FirebaseAnalytics.getInstance(this);

        // start services.
        startMyServices();
        // Must run after currentDevice is assigned above, because getPollingFrequency reads its
        // last-seen time.
        schedulePollingService();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so preferences are read through the raw base context. The wrapped
        // context carries the saved locale for everything the application loads later.
        AppPreferences prefs = new AppPreferences(base);
        Locale lang = prefs.getLocale();
        Context context = LocaleContextWrapper.wrapContext(base, lang);
        super.attachBaseContext(context);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * The device id is always "1", and the model is manufacturer, model and OS release joined by
     * single spaces. The UUID and title come from preferences when a UUID is stored.
     */
    private DeviceInfo setupDeviceInfo() {
        AppPreferences prefs = new AppPreferences(this);

        String uuid = prefs.getDeviceInfoUuid();
        DeviceInfo info = new DeviceInfo();
        info.setDeviceId("1");
        info.setModel(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
        info.setHardwareType(prefs.getDeviceInfoHardware());

        // as it is no UUID/Title recoded yet, then they are both set to current info values.
        if (TextUtils.isEmpty(uuid)) {
             // No UUID is stored yet, so whatever UUID and title the new DeviceInfo holds are
             // persisted. Later launches then take the else branch and restore them.
             prefs.saveDeviceInfo(info.getDeviceUuid(), info.getTitle());
        } else {
            // restore current device identifier from preferences.
            info.setDeviceUuid(prefs.getDeviceInfoUuid());
            info.setTitle(prefs.getDeviceInfoTitle());
        }

        // when title is empty, then re-set it on device model name.
        if (TextUtils.isEmpty(info.getTitle())) {
            // An empty title, whether fresh or restored, falls back to the model name and is
            // saved, so the fallback is written once.
            info.setTitle(Build.MODEL);
            prefs.saveDeviceInfo(info.getDeviceUuid(), info.getTitle());
        }

        Log.d(TAG, "setupDeviceInfo(): " + info.toString());
        return info;
    }

    /**
     * Service Scheduling.
     */
    public void restartPolling() {
        // cancel...
        cancelPollingService();
        // re-schedule...
        schedulePollingService();
        // restart polling
        PollingService.sendResetBroadcast(this);
    }

    /**
     * Picks the alarm type and interval from getPollingFrequency, then registers a repeating alarm
     * whose first firing is due immediately.
     */
    private void schedulePollingService() {
        AppPreferences prefs = new AppPreferences(this);

        PollingFrequency polling = getPollingFrequency();
        Log.d(TAG, "schedulePollingService(): " + polling);
        Context context = getBaseContext();
        Intent intent = new Intent(context, PollingService.class);
        // The request code -1 and this same Intent must match those used in cancelPollingService,
        // or the cancel would not find this alarm. FLAG_UPDATE_CURRENT reuses the existing
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        int type;
        long interval;
        // For example, FREQUENT gives RTC_WAKEUP with a 60000 ms interval, and NORMAL takes both
        // values from preferences.
        switch (polling) {
            case FREQUENT:
                type = AlarmManager.RTC_WAKEUP;
                interval = DateUtils.MINUTE_IN_MILLIS;
                break;
            case NORMAL:
            default:
                type = prefs.getWakeupMode();
                interval = prefs.getSyncIntervalMillis();
                break;
        }

        // Inexact repeating lets the system batch the alarms, so actual firings may drift from the
        // interval.
        alarmManager.setInexactRepeating(
                type,
                System.currentTimeMillis(),
                interval,
                pendingIntent);

        // Lets cancelPollingService skip the cancel when nothing has been scheduled in this
        // process.
        pollingScheduled = true;
    }

    private void cancelPollingService() {
        Log.d(TAG, "cancelPollingService()");

        // When the flag is false no alarm was set by this process, so the PendingIntent lookup and
        // the cancel are skipped.
        if (pollingScheduled) {
            Context context = getBaseContext();
            Intent intent = new Intent(context, PollingService.class);
            PendingIntent pendingIntent = PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pollingScheduled = false;
        }
    }

    /**
     * Data change listener management.
     */
    interface DataChangeListener {
        void onDataChanged();
    }

    /**
     * Every add or remove reschedules polling, so the first listener switches to one-minute
     * polling. Removing the last one returns to NORMAL unless a pending request still holds
     * FREQUENT.
     */
    public void addListener(DataChangeListener listener) {
        listeners.add(listener);
        restartPolling();
    }

    public void removeListener(DataChangeListener listener) {
        listeners.remove(listener);
        restartPolling();
    }

    private void notifyListeners() {
        // Callbacks run on the caller's thread, one after another.
        for (final DataChangeListener listener : listeners) {
            listener.onDataChanged();
        }
    }

    public boolean hasListeners() {
        return listeners.size() > 0;
    }

    /**
     * Polling frequency knob.
     */
    enum PollingFrequency {
        NORMAL,
        FREQUENT,
    }

    /**
     * Listeners take priority over the request check. Example: with last seen 1000 and request
     * time 2000, 1000 < 2000 gives FREQUENT, and once a location at 2500 arrives the result is
     * NORMAL.
     */
    public PollingFrequency getPollingFrequency() {
        if (listeners.size() > 0) {
            return PollingFrequency.FREQUENT;
        }

        if (currentDevice.getLastSeenTime() < requestStore.getTime()) {
            return PollingFrequency.FREQUENT;
        }

        return PollingFrequency.NORMAL;
    }

    private void startMyServices() {
        Log.d(TAG, "startMyServices()");

        // location service.
        if (! isServiceRunning(MyLocationService.class)) {
            // isServiceRunning guards each start, so a service that is already running gets no
            // second startService call.
            startService(new Intent(this, MyLocationService.class));
        }

        // drive service.
        if (! isServiceRunning(MyDriveService.class)) {
            startService(new Intent(this, MyDriveService.class));
        }
    }

    /**
     * Compares the fully qualified class name against every running service the ActivityManager
     * reports.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public DeviceInfo getDeviceInfo() {
        // battery level.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Example: level 45 and scale 100 give 0.45, so the battery is stored as 45. The cast
            // truncates, so 0.456 gives 45.
            float pct = level / (float) scale;
            currentDevice.setBattery((int) (pct * 100));
        }

        Log.d(TAG, "getDeviceInfo(): " + currentDevice.toString());
        // Returns the shared mutable object itself, so callers see, and could change, the live
        // state.
        return currentDevice;
    }

    /**
     * Renames the local device. If this device's UUID also appears in the devices list, that entry
     * is renamed and listeners are notified once. Otherwise nobody is notified.
     */
    public void setDeviceName(String name) {
        if (currentDevice != null) {
            currentDevice.setTitle(name);
            // listeners are notified only when this device is in the list.
            for (DeviceInfo info : devices) {
                if (info.getDeviceUuid().equals(currentDevice.getDeviceUuid())) {
                    info.setTitle(name);
                    notifyListeners();
                    break;
                }
            }
        }
    }

    /**
     * Same pattern as setDeviceName, applied to the hardware type.
     */
    public void setDeviceState(int hardwareType) {
        if (currentDevice != null) {
            currentDevice.setHardwareType(hardwareType);
            // listeners are notified only when this device is in the list.
            for (DeviceInfo info : devices) {
                if (info.getDeviceUuid().equals(currentDevice.getDeviceUuid())) {
                    info.setHardwareType(hardwareType);
                    notifyListeners();
                    break;
                }
            }
        }
    }

    /**
     * The fix time becomes the last-seen time that getPollingFrequency compares with the request
     * time. The address is resolved with the default locale at call time.
     */
    public void updateLocation(Location location) {
        if (currentDevice != null) {
            currentDevice.setLatitude(location.getLatitude());
            currentDevice.setLongitude(location.getLongitude());
            currentDevice.setLastSeenTime(location.getTime());

            currentDevice.setAddress(GeocodeHelper.reverseGeocode(this, location, Locale.getDefault()));
        }
    }

    public void copyRequestStore(DeviceTime request) {
        // Copies into the existing store rather than replacing it, so the object's identity stays
        // fixed.
        requestStore.copyFrom(request);
    }

    /**
     * Keyed by device UUID. An update whose last-seen time equals the stored one is dropped
     * without notifying. Otherwise the stored object is overwritten in place, so the list and the
     * map keep sharing one instance.
     */
    public void upsertDevice(DeviceInfo device) {
        String deviceId = device.getDeviceUuid();

        if (devicesById.containsKey(deviceId)) {
            DeviceInfo savedDevice = devicesById.get(deviceId);
            if (savedDevice.getLastSeenTime() == device.getLastSeenTime()) {
                return;
            }
            savedDevice.copyFrom(device);
            notifyListeners();
        } else {
            // A new device is stored as a copy, so later changes to the caller's object do not
            // leak into the list.
            DeviceInfo added = device.copy();
            devices.add(added);
            devicesById.put(deviceId, added);
            notifyListeners();
        }
    }

    public String getAppVersion() {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is turned into an unchecked exception, so callers never see a
            // checked error.
            throw new RuntimeException(e);
        }
    }

}
