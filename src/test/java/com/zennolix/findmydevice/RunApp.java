/*
 * Drives one full run of the application under Robolectric. Each step is controlled by system
 * properties with defaults: the account, the position of the fix and the battery level. Services
 * are run in the order the app started them. The activity is shown before the fix, so polling is
 * FREQUENT when the alarm fires. After the polling pass, every device held is printed.
 */
package com.zennolix.findmydevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.zennolix.findmydevice.model.DeviceInfo;
import com.zennolix.findmydevice.service.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command, not a test: Robolectric builds MyApplication from the manifest, and this
 * class does the host's part of one run (README: mvn -B test -Dtest=RunApp ...). It signs in with
 * the account given, runs the services that the app starts, shows MainActivity, delivers a
 * location fix and a battery level, fires the polling alarm, and prints the devices the app holds.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The account defaults to a sample address when no account property is given; the display
        // name is left empty.
        new AppPreferences(app).saveGoogleAccount(System.getProperty("account", "someone@example.com"), "");
        List<Service> services = runStartedServices(app);
        // Showing the activity registers a listener, which switches polling to FREQUENT and
        // reschedules the alarm.
        Robolectric.buildActivity(MainActivity.class).setup();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "35.681")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lng", "139.767")));
        // The fix carries the current time, so this device becomes newer than any copy of it read
        // earlier.
        fix.setTime(System.currentTimeMillis());
        // Each context has its own LocationManager here; the fix goes to the one the service asked.
        for (Service service : services) {
            if (service instanceof MyLocationService) {
                shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The scale is 100, so the battery property is taken directly as a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(System.getProperty("battery", "80")))
                .putExtra(BatteryManager.EXTRA_SCALE, 100));

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the alarm in force, which queues a PollingService start; running it sends the
        // polling broadcast, and idling delivers it to MyDriveService.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        runStartedServices(app);
        shadowOf(Looper.getMainLooper()).idle();

        for (DeviceInfo device : app.devices) {
            System.out.println("device: " + device);
        }
    }

    /**
     * Drains the queue of started services, building each one from its class name with its own
     * intent, then creating it and starting it once. The loop runs until the queue is empty, so a
     * service started during another's create or start is run too. The list keeps the start order,
     * which callers rely on.
     */
    static List<Service> runStartedServices(Application app) throws ClassNotFoundException {
        List<Service> services = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Start id 1 is the first start of a fresh instance; no flags are passed.
            services.add(Robolectric.buildService(service, intent).create().startCommand(0, 1).get());
        }
        return services;
    }
}
