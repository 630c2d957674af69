/*
 * Checks how watching the map changes polling and how devices are drawn. The tests run
 * MainActivity and MapMarkers against the GoogleMap and MapView of this test classpath. They read
 * back markers and the last CameraUpdate, and read alarms and location requests through
 * Robolectric shadows. A pause or a change in the app's device list is then checked against the
 * polling frequency and the map contents.
 */
package com.zennolix.findmydevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.zennolix.findmydevice.model.DeviceInfo;
import com.zennolix.findmydevice.service.MapMarkers;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /**
     * Takes the map from the activity's only content child. It returns map[0] right after
     * getMapAsync, so it relies on the callback having run before the call returns and would
     * return null otherwise.
     */
    private static GoogleMap mapOf(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) content.getChildAt(0)).getMapAsync(ready -> map[0] = ready);
        return map[0];
    }

    private static DeviceInfo device(String uuid, String title, double latitude, double longitude, long time) {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceUuid(uuid);
        device.setTitle(title);
        device.setModel("model " + title);
        device.setLatitude(latitude);
        device.setLongitude(longitude);
        device.setLastSeenTime(time);
        return device;
    }

    @Test
    public void watchingPollsFrequentlyAndDrawsEveryDevice() throws Exception {
        // Built first, so its location request exists when the activity's listener switches
        // polling to FREQUENT and a reset asks again at one minute.
        MyLocationService locationService = Robolectric.buildService(MyLocationService.class).create().get();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Delivers the reset broadcast posted when the listener was added.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.hasListeners());
        assertEquals(MyApplication.PollingFrequency.FREQUENT, app.getPollingFrequency());
        ShadowAlarmManager.ScheduledAlarm alarm = MyApplicationTest.lastAlarm(app);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // FREQUENT gives a one-minute alarm that wakes the device, and the GPS request uses the
        // same interval.
        assertEquals(60 * 1000, alarm.getIntervalMs());
        LocationManager locationManager = (LocationManager) locationService.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(60 * 1000, shadowOf(locationManager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER)
                .get(0).getIntervalMillis());

        app.upsertDevice(device("a", "phone", 10, 20, 1));
        // About 0.001 degrees apart in both directions, close enough that the camera fits bounds
        // rather than a single point.
        app.upsertDevice(device("b", "tablet", 10.001, 20.001, 1));
        GoogleMap map = mapOf(controller.get());
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        // Markers keep the order of the device list, and the snippet is the device model.
        assertEquals("tablet", markers.get(1).getTitle());
        assertEquals("model tablet", markers.get(1).getSnippet());
        CameraUpdate camera = map.getCamera();
        assertEquals(70, camera.padding);
        // two devices 150 m apart get bounds padded to about 354 m around their centre.
        assertEquals(10.0005 - 0.00319, camera.bounds.southwest.latitude, 0.00001);
        // The longitude offset is slightly larger than the latitude one, because a degree of
        // longitude is shorter at latitude 10: 0.00319 divided by cos 10° is about 0.00323.
        assertEquals(20.0005 + 0.00323, camera.bounds.northeast.longitude, 0.00001);

        // Pausing removes the listener, and with no pending request polling returns to NORMAL.
        controller.pause();
        assertFalse(app.hasListeners());
        assertEquals(MyApplication.PollingFrequency.NORMAL, app.getPollingFrequency());
    }

    @Test
    public void oneDeviceIsCentredAtZoom15AndNaNIsNotDrawn() {
        // The map is built directly, so MapMarkers is checked without an activity.
        GoogleMap map = new GoogleMap();
        MapMarkers markers = new MapMarkers(map);
        markers.showDevice(device("a", "phone", 10, 20, 1), null);
        assertEquals(1, map.getMarkers().size());
        // A single device cannot define bounds, so the camera centres on it at zoom 15.
        assertEquals(15, map.getCamera().zoom, 0);
        assertEquals(10, map.getCamera().target.latitude, 0);
        assertEquals(20, map.getCamera().target.longitude, 0);

        CameraUpdate before = map.getCamera();
        // showDevice clears earlier markers first, so the device from before disappears too. A NaN
        // latitude or longitude adds no marker and does not move the camera.
        markers.showDevice(device("b", "lost", Double.NaN, 20, 1), null);
        assertTrue(map.getMarkers().isEmpty());
        markers.showDevices(Arrays.asList(device("b", "lost", Double.NaN, 20, 1),
                device("c", "gone", 10, Double.NaN, 1)), null);
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(before, map.getCamera());
    }

    @Test
    public void renamingThisDeviceRedrawsOnlyWhenItIsListed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoogleMap map = mapOf(activity);
        DeviceInfo self = app.getDeviceInfo();

        // This device's info is renamed at once, but it is not in the device list yet, so nothing
        // is drawn and the camera is never set.
        app.setDeviceName("not listed yet");
        assertEquals("not listed yet", self.getTitle());
        assertTrue(map.getMarkers().isEmpty());
        assertNull(map.getCamera());

        app.upsertDevice(self);
        app.setDeviceName("kitchen");
        // The device state becomes the hardware type of the listed entry, and the rename reaches
        // both the list and the marker.
        app.setDeviceState(2);
        assertEquals("kitchen", app.devices.get(0).getTitle());
        assertEquals(2, app.devices.get(0).getHardwareType());
        assertEquals("kitchen", map.getMarkers().get(0).getTitle());
    }
}
