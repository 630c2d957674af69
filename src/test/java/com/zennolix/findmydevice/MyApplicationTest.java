/*
 * Checks MyApplication's startup and its device bookkeeping together with AppPreferences. The
 * areas covered are service start order, the polling alarm, the stored language, location and
 * battery updates, the rules for merging devices and the JSON layout of DeviceInfo and DeviceTime.
 * Preferences are written through the default SharedPreferences, so each case also checks which
 * keys and values AppPreferences reads.
 */
package com.zennolix.findmydevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zennolix.findmydevice.model.DeviceInfo;
import com.zennolix.findmydevice.model.DeviceTime;
import com.zennolix.findmydevice.service.AppPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);

    /**
     * Each reschedule adds an alarm to the shadow's list, so the last entry is the schedule in
     * force.
     */
    static ShadowAlarmManager.ScheduledAlarm lastAlarm(Context context) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        return alarms.get(alarms.size() - 1);
    }

    @Test
    public void startSavesDeviceStartsServicesAndSchedulesNormalPolling() {
        // Startup has already made and saved a UUID, with the device model as the default title.
        String uuid = prefs.getDeviceInfoUuid();
        assertFalse(uuid.isEmpty());
        assertEquals(Build.MODEL, prefs.getDeviceInfoTitle());
        assertEquals(uuid, app.getDeviceInfo().getDeviceUuid());
        // Services start in this order: location first, then Drive.
        assertEquals(MyLocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MyDriveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = lastAlarm(app);
        assertEquals(AlarmManager.RTC, alarm.getType());
        // With default preferences, NORMAL polling is an hourly alarm that does not wake the
        // device.
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());

        // a second start restores the saved UUID and title.
        prefs.saveDeviceInfo(uuid, "My phone");
        // A fresh instance attached to the same base context must take the saved UUID and title
        // instead of making new ones.
        MyApplication second = new MyApplication();
        second.attachBaseContext(app.getBaseContext());
        second.onCreate();
        assertEquals(uuid, second.getDeviceInfo().getDeviceUuid());
        assertEquals("My phone", second.getDeviceInfo().getTitle());
    }

    @Test
    public void appVersionIsTheManifestVersionName() {
        assertEquals("1.0", app.getAppVersion());
    }

    @Test
    public void servicesResolveResourcesInTheStoredLanguage() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", "ja").commit();
        // The service is only built, not created; attachBaseContext alone already applies the
        // stored language.
        PollingService service = Robolectric.buildService(PollingService.class).get();
        assertEquals("ja", service.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // The value default falls back to the system's default locale, not to a language named
        // default.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", "default").commit();
        service = Robolectric.buildService(PollingService.class).get();
        assertEquals(java.util.Locale.getDefault(), service.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void locationFixUpdatesThisDevice() {
        MyLocationService service = Robolectric.buildService(MyLocationService.class).create().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        fix.setTime(12345L);
        // The fix goes to the LocationManager of the service's own context, the one its request
        // was made on, and is delivered after the looper idles.
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        DeviceInfo device = app.getDeviceInfo();
        assertEquals(35.5, device.getLatitude(), 0);
        assertEquals(139.25, device.getLongitude(), 0);
        assertEquals(12345L, device.getLastSeenTime());
        // When no address is found, the address is the latitude and longitude with six decimals,
        // separated by a comma.
        assertEquals("35.500000,139.250000", device.getAddress());
    }

    /** A device with no geocoding backend: the Geocoder answers null. */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderWithoutBackend {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // A null result, unlike an empty list, must still give the coordinate text rather than
            // fail.
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowGeocoderWithoutBackend.class)
    public void withoutGeocoderTheAddressIsTheCoordinates() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        app.updateLocation(fix);
        assertEquals("35.500000,139.250000", app.getDeviceInfo().getAddress());
    }

    @Test
    public void syncIntervalStepsAndWakeupMode() {
        // Each stored value is rounded up to the next step of 15, 30, 60, 720 or 1440 minutes. For
        // example 16 becomes 30, that is 1,800,000 ms, and 0 becomes 15.
        int[] minutes = {0, 15, 16, 30, 31, 60, 61, 720, 721};
        long[] expected = {15, 15, 30, 30, 60, 60, 720, 720, 1440};
        for (int i = 0; i < minutes.length; i++) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("sync_frequency", String.valueOf(minutes[i])).commit();
            assertEquals(expected[i] * 60 * 1000, prefs.getSyncIntervalMillis());
        }
        // Without the wakeup preference the alarm does not wake the device.
        assertEquals(AlarmManager.RTC, prefs.getWakeupMode());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wakeup", true).commit();
        assertEquals(AlarmManager.RTC_WAKEUP, prefs.getWakeupMode());

        // NORMAL polling takes both from preferences.
        app.restartPolling();
        ShadowAlarmManager.ScheduledAlarm alarm = lastAlarm(app);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(24 * 60 * 60 * 1000, alarm.getIntervalMs());
    }

    @Test
    public void pollingIsFrequentWhileWatchedOrRequestedSinceTheLastFix() {
        assertEquals(MyApplication.PollingFrequency.NORMAL, app.getPollingFrequency());

        DeviceTime request = new DeviceTime();
        request.setTime(2000);
        // A request counts only while its time is strictly after this device's last fix: 2000
        // against 1000 gives FREQUENT, while 2000 against 2000 gives NORMAL.
        app.copyRequestStore(request);
        app.getDeviceInfo().setLastSeenTime(1000);
        assertEquals(MyApplication.PollingFrequency.FREQUENT, app.getPollingFrequency());
        app.getDeviceInfo().setLastSeenTime(2000);
        assertEquals(MyApplication.PollingFrequency.NORMAL, app.getPollingFrequency());

        MyApplication.DataChangeListener listener = () -> { };
        // Any listener makes polling FREQUENT. The one-minute alarm then wakes the device even
        // though the wakeup preference was never set in this test.
        app.addListener(listener);
        assertEquals(MyApplication.PollingFrequency.FREQUENT, app.getPollingFrequency());
        ShadowAlarmManager.ScheduledAlarm alarm = lastAlarm(app);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(60 * 1000, alarm.getIntervalMs());
        app.removeListener(listener);
        assertEquals(MyApplication.PollingFrequency.NORMAL, app.getPollingFrequency());
    }

    @Test
    public void upsertAddsNewUpdatesNewerAndIgnoresSameTime() {
        int[] notified = {0};
        app.addListener(() -> notified[0]++);
        DeviceInfo device = new DeviceInfo();
        device.setLastSeenTime(100);
        app.upsertDevice(device);
        assertEquals(1, app.devices.size());
        // What is stored does not equal the argument, so later changes to the argument do not
        // reach the list.
        assertNotEquals(device, app.devices.get(0));

        device.setTitle("renamed");
        // The same last-seen time is ignored: no notification and the stored title stays empty.
        app.upsertDevice(device);
        assertEquals(1, notified[0]);
        assertEquals("", app.devices.get(0).getTitle());

        device.setLastSeenTime(200);
        // A later time replaces the stored entry and notifies once more, and the list still holds
        // a single device.
        app.upsertDevice(device);
        assertEquals(2, notified[0]);
        assertEquals(1, app.devices.size());
        assertEquals("renamed", app.devicesById.get(device.getDeviceUuid()).getTitle());
    }

    @Test
    public void batteryIsLevelOverScaleInPercent() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 4));
        // Battery is level over scale in percent: 3 of 4 gives 75.
        assertEquals(75, app.getDeviceInfo().getBattery());
    }

    @Test
    public void jsonKeysAndDefaults() throws Exception {
        DeviceInfo device = new DeviceInfo();
        device.setLastSeenTime(7);
        device.setHardwareType(3);
        JSONObject json = device.toJson();
        // The last-seen time is written under the key time and the hardware type under hardware.
        assertEquals(7, json.getLong("time"));
        assertEquals(3, json.getInt("hardware"));
        DeviceInfo read = new DeviceInfo();
        read.fromJson(json);
        assertEquals(device.getDeviceUuid(), read.getDeviceUuid());
        // Reading empty JSON resets fields instead of keeping the previous values: the UUID
        // becomes empty and the hardware type becomes 1.
        read.fromJson(new JSONObject("{}"));
        assertEquals("", read.getDeviceUuid());
        assertEquals(1, read.getHardwareType());

        DeviceTime time = new DeviceTime();
        time.setDeviceUuid("u");
        time.setTime(9);
        DeviceTime readTime = new DeviceTime();
        readTime.fromJson(new JSONObject(time.toJson().toString()));
        assertEquals("u", readTime.getDeviceUuid());
        assertEquals(9, readTime.getTime());
    }
}
