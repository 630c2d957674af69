/*
 * Exercises the Drive exchange end to end through a local directory that the drive.dir property
 * points at. Each test gets a fresh temporary root, signs in through AppPreferences and runs the
 * services the app has started. It then inspects the files written under the app folder, the Drive
 * ids cached in preferences and the devices the application holds. poll imitates the polling
 * alarm, so the later steps run in the same order as on a device.
 */
package com.zennolix.findmydevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.os.Looper;

import com.zennolix.findmydevice.model.DeviceInfo;
import com.zennolix.findmydevice.model.DeviceTime;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.zennolix.findmydevice.service.AppPreferences;
import com.zennolix.findmydevice.service.GoogleDriveHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Robolectric builds this application from the manifest before the test runs, so its startup
     * has already queued the services these tests run.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);
    private File folder;

    @Before
    public void useTemporaryDrive() {
        useDrive(temp.getRoot());
    }

    private void useDrive(File root) {
        // The files under this root are where the tests find the items the Drive code reads and
        // writes.
        System.setProperty("drive.dir", root.getPath());
        folder = new File(root, "com.zennolix.FindMyDevice");
    }

    private File deviceFile() {
        // This device's file name is the prefix plus the UUID kept in preferences.
        return new File(folder, "device_" + prefs.getDeviceInfoUuid());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Fires the polling alarm as the system would, and delivers what it sends. */
    private void poll() throws Exception {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Firing the next alarm queues a PollingService start. Running started services then
        // delivers it, and idling the main looper delivers the polling broadcast and any callbacks
        // it posts.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        RunApp.runStartedServices(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signedInServiceCreatesFolderFilesAndReadsDevices() throws Exception {
        prefs.saveGoogleAccount("me@example.com", "Me");
        // With an account saved, running the queued services connects, creates the folder and both
        // files and reads the device files back.
        RunApp.runStartedServices(app);

        assertTrue(folder.isDirectory());
        assertEquals(prefs.getDeviceInfoUuid(),
                new JSONObject(read(new File(folder, "request"))).getString("device_uuid"));
        assertEquals(prefs.getDeviceInfoUuid(), new JSONObject(read(deviceFile())).getString("uuid"));
        assertTrue(prefs.getAppFolderDriveId().encodeToString().endsWith("/com.zennolix.FindMyDevice"));
        assertTrue(prefs.getRequestFileDriveId().encodeToString().endsWith("/request"));
        assertTrue(prefs.getDeviceInfoFileDriveId().encodeToString().endsWith(deviceFile().getName()));
        // Only this device's own file exists yet, so exactly one device is read.
        assertEquals(1, app.devices.size());
        assertEquals(prefs.getDeviceInfoUuid(), app.devices.get(0).getDeviceUuid());
    }

    @Test
    public void withoutAccountNothingConnects() throws Exception {
        // No account was saved, so nothing is created and no device is read.
        RunApp.runStartedServices(app);
        assertFalse(folder.exists());
        assertTrue(app.devices.isEmpty());
    }

    @Test
    public void pollUploadsThisDeviceAndReadsOthersAndTheRequest() throws Exception {
        prefs.saveGoogleAccount("me@example.com", "Me");
        RunApp.runStartedServices(app);
        // Another device's file is written straight into the folder; its last-seen time of 500
        // makes it a real entry once read.
        DeviceInfo other = new DeviceInfo();
        other.setTitle("tablet");
        other.setLastSeenTime(500);
        Files.write(new File(folder, "device_" + other.getDeviceUuid()).toPath(), other.toJson().toString().getBytes());
        DeviceTime request = new DeviceTime();
        // A request one minute in the future is later than this device's last fix, which is what
        // makes polling FREQUENT below.
        request.setTime(System.currentTimeMillis() + 60000);
        Files.write(new File(folder, "request").toPath(), request.toJson().toString().getBytes());
        // Changed only in memory; the poll has to upload it for the file to show 12.5.
        app.getDeviceInfo().setLatitude(12.5);

        poll();

        assertEquals(12.5, new JSONObject(read(deviceFile())).getDouble("latitude"), 0);
        assertEquals(2, app.devices.size());
        assertEquals("tablet", app.devicesById.get(other.getDeviceUuid()).getTitle());
        assertEquals(MyApplication.PollingFrequency.FREQUENT, app.getPollingFrequency());
        // nobody watches here, so the request file is left as it was.
        assertEquals(request.getTime(), new JSONObject(read(new File(folder, "request"))).getLong("time"));

        // A listener makes the app watched, so on the next poll this device writes its own UUID
        // into the request file.
        app.addListener(() -> { });
        poll();
        assertEquals(prefs.getDeviceInfoUuid(),
                new JSONObject(read(new File(folder, "request"))).getString("device_uuid"));
    }

    @Test
    public void cachedIdsAreFoundElseTitleSearchedElseCreated() throws Exception {
        prefs.saveGoogleAccount("me@example.com", "Me");
        List<Service> services = RunApp.runStartedServices(app);
        File first = folder;
        // Index 1 is MyDriveService, because the application starts MyLocationService first; it is
        // destroyed so the next instance starts fresh.
        services.get(1).onDestroy();

        // the cached ids still find the first Drive's items.
        useDrive(temp.newFolder("second"));
        // The ids cached from the first root still resolve, so the new service touches nothing in
        // the second root.
        ServiceController<MyDriveService> service = Robolectric.buildService(MyDriveService.class).create();
        assertFalse(folder.exists());
        service.destroy();

        // once they are gone, the title search of the second Drive finds nothing and creates.
        for (File file : first.listFiles()) {
            file.delete();
        }
        first.delete();
        Robolectric.buildService(MyDriveService.class).create();
        assertTrue(deviceFile().isFile());
        assertTrue(prefs.getAppFolderDriveId().encodeToString().endsWith("second/com.zennolix.FindMyDevice"));
    }

    @Test
    public void fileLookupIsExactButDeviceFilesAreMatchedByPart() throws Exception {
        prefs.saveGoogleAccount("me@example.com", "Me");
        folder.mkdirs();
        // A name that only contains "request" must not be taken as the request file, so a new file
        // named exactly request is created.
        Files.write(new File(folder, "a_request").toPath(), "{}".getBytes());
        DeviceInfo other = new DeviceInfo();
        // Device files are matched by a part of the name, so this old-style name is still read,
        // giving two devices.
        Files.write(new File(folder, "old_device_" + other.getDeviceUuid()).toPath(), other.toJson().toString().getBytes());

        RunApp.runStartedServices(app);

        assertTrue(prefs.getRequestFileDriveId().encodeToString().endsWith("/request"));
        assertTrue(new File(folder, "request").isFile());
        assertEquals(2, app.devices.size());
    }

    @Test
    public void failedOverwriteLeavesTheFileAndReportsOnlyTheError() throws Exception {
        prefs.saveGoogleAccount("me@example.com", "Me");
        RunApp.runStartedServices(app);
        String before = read(deviceFile());
        List<Object> reports = new ArrayList<>();
        // The writer emits part of the content and then throws. The file on disk must keep its old
        // content, and only onError may be called, not onResult or onNotFound as well.
        GoogleDriveHelper.updateFile(null, deviceFile().getName(), new GoogleDriveHelper.UpdateCallback() {
            @Override
            public OutputStream writeContent(OutputStream os) throws IOException {
                os.write("{\"uuid\":".getBytes());
                throw new IOException("disk full");
            }

            @Override
            public void onResult(Result result) {
                reports.add(result);
            }

            @Override
            public void onError(Status status, IOException ex) {
                reports.add(ex);
            }

            @Override
            public void onNotFound() {
                reports.add("not found");
            }
        });
        // Callbacks are posted to the main looper, so nothing is reported until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before, read(deviceFile()));
        assertEquals(1, reports.size());
        assertTrue(reports.get(0) instanceof IOException);
    }
}
