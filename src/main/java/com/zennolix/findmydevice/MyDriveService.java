/*
 * Runs as a sticky background service that keeps this device's state in step with Google Drive.
 * onCreate restores saved Drive ids, builds a GoogleApiClient only when Play services are
 * available and an account is stored, and registers a local receiver for the POLLING action. After
 * connecting, it requests a Drive sync and walks a chain of asynchronous steps: the app folder,
 * then the "request" file, then this device's "device_" file. Each step verifies a saved id, falls
 * back to a title search, and then to creation, and the chain stops at the first error. Only the
 * last step sets deviceInfoReady. From then on, each POLLING broadcast uploads this device's info,
 * reads other devices' info into MyApplication, reads the request file and rewrites it when
 * listeners exist.
 */
package com.zennolix.findmydevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.zennolix.findmydevice.model.DeviceInfo;
import com.zennolix.findmydevice.model.DeviceTime;
import com.zennolix.findmydevice.service.AppPreferences;
import com.zennolix.findmydevice.service.GoogleDriveHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDriveService extends LocaleService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "MyDriveService";

    private GoogleApiClient apiClient;
    private BroadcastReceiver pollingReceiver;

    /**
     * Drive ids cached in preferences across restarts. Each stays null until found or created, and
     * the ById lookups are skipped while it is null.
     */
    private DriveId appFolderId = null;
    private DriveId requestFileId = null;
    private DriveId deviceInfoFileId = null;
    /**
     * Title of this device's info file, built once in onCreate from the stored UUID.
     */
    private String deviceInfoFileName = null;

    /**
     * Gates the polling receiver. It becomes true only after this device's info file is verified,
     * found or created, which is the last link of the setup chain.
     */
    private boolean deviceInfoReady = false;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");

        // read applied identifiers from prefs.
        AppPreferences prefs = new AppPreferences(this);
        appFolderId = prefs.getAppFolderDriveId();
        requestFileId = prefs.getRequestFileDriveId();
        deviceInfoFileId = prefs.getDeviceInfoFileDriveId();
        // Example: a stored UUID "abc" gives the file title "device_abc". The UUID is read only
        // here, so the title stays fixed for the service's lifetime.
        deviceInfoFileName = "device_" + prefs.getDeviceInfoUuid();

        apiClient = createApiClient();
        pollingReceiver = createPollingReceiver();

        // apiClient is null when Play services or the account is missing. No connection is
        // attempted, no callbacks arrive, and deviceInfoReady stays false, so polling broadcasts
        // do nothing.
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and the whole setup chain again.
        return START_STICKY; // run until explicitly stopped.
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (apiClient != null) {
            apiClient.disconnect();
        }

        // Unregisters through the same application-context LocalBroadcastManager that
        // createPollingReceiver registered with.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(pollingReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "onConnected");

        // The sync is requested first so the title searches that follow run on freshly synced
        // Drive metadata. A failed sync ends the chain until the next connection.
        Drive.DriveApi.requestSync(apiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // ensure app folder.
                        if (!status.isSuccess()) {
                            Log.d(TAG, "requestSync() failed");
                            Log.d(TAG, "status: " + status.toString());
                        } else {
                            Log.d(TAG, "requestSync() success");
                            ensureAppFolder();
                        }
                    }
                });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "onConnectionFailed():" + connectionResult.toString());
    }

    private BroadcastReceiver createPollingReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked again even though the filter below admits only this
                // action.
                if (intent.getAction().equals("com.zennolix.findmydevice.action.POLLING")) {
                    Log.d(TAG, "received");

                    // Broadcasts that arrive before setup has finished are ignored. They are not
                    // queued.
                    if (deviceInfoReady) {
                        // make and upload our device info file.
                        updateDeviceInfoFile();

                        // let's find all devices.
                        loadDeviceInfoFiles();

                        // let's find requests.
                        loadRequestFile();
                        // updateRequestFile returns early unless MyApplication has listeners, so
                        // only a device with someone watching stamps a new request time.
                        updateRequestFile();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zennolix.findmydevice.action.POLLING");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
        return receiver;
    }

    private GoogleApiClient createApiClient() {
        // connect to google api.
        GoogleApiClient googleApiClient = null;

        // Any result other than SUCCESS leaves the client null.
        int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        Log.d(TAG, "available: " + available);
        if (available != ConnectionResult.SUCCESS) {
            Log.d(TAG, "GAC was not available");
        } else {
            AppPreferences prefs = new AppPreferences(this);
            String googleAccountId = prefs.getGoogleAccount();
            if (TextUtils.isEmpty(googleAccountId)) {
                Log.d(TAG, "google acount was not available");
            } else {
                // Requests file and app-folder Drive scopes for the account saved in preferences,
                // with this service receiving the connection callbacks.
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addScope(Drive.SCOPE_APPFOLDER)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .setAccountName(googleAccountId)
                        .build();
            }
        }
        return googleApiClient;
    }

    /**
     *  Google API Core
     */
    private GoogleApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Google Drive Helper
     */
    private void ensureAppFolder() {
        // A saved id is verified first. Without one, the folder is looked up by its fixed title in
        // the root folder.
        if (appFolderId != null) {
            findAppFolderById();
        } else {
            findAppFolderByTitle();
        }
    }

    private void ensureRequestFile() {
        if (requestFileId != null) {
            findRequestFileById();
        } else {
            findRequestFileByTitle();
        }
    }

    private void ensureDeviceInfoFile() {
        if (deviceInfoFileId != null) {
            findDeviceInfoFileById();
        } else {
            findDeviceInfoFileByTitle();
        }
    }

    public void findAppFolderById() {
        Log.d(TAG, "findAppFolderById");

        if (appFolderId != null) {
            // Fetching metadata checks that the saved id still resolves. On failure the chain
            // falls back to the title search, which overwrites the saved id when it finds or
            // creates the folder.
            appFolderId.asDriveFolder().getMetadata(getApiClient()).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
                @Override
                public void onResult(DriveResource.MetadataResult result) {
                    if (result.getStatus().isSuccess()) {
                        // The helper receives the folder id before ensureRequestFile starts the
                        // next step.
                        GoogleDriveHelper.setAppFolderId(appFolderId);
                        // do next step...
                        ensureRequestFile();
                    } else {
                        findAppFolderByTitle();
                    }
                }
            });
        }
    }

    public void findAppFolderByTitle() {
        Log.d(TAG, "findAppFolderByTitle");

        DriveFolder rootFolder = Drive.DriveApi.getRootFolder(getApiClient());
        // One folder found continues the chain, no match leads to creation, and an error only logs
        // and ends the chain.
        GoogleDriveHelper.findFolder(getApiClient(), rootFolder, "com.zennolix.FindMyDevice", new GoogleDriveHelper.FolderFindCallback() {
            @Override
            public void onFolder(DriveFolder folder) {
                appFolderId = folder.getDriveId();
                GoogleDriveHelper.setAppFolderId(appFolderId);
                // Saving the id lets the next service start use findAppFolderById and skip the
                // title search.
                new AppPreferences(MyDriveService.this).setAppFolderDriveId(appFolderId);
                // do next step...
                ensureRequestFile();
            }

            @Override
            public void onEmpty() {
                createAppFolder();
            }

            @Override
            public void onError(Status status) {
                Log.d(TAG, "findAppFolderByTitle.failed()");
                Log.d(TAG, "status: " + status.toString());
            }
        });
    }

    public void createAppFolder() {
        Log.d(TAG, "createAppFolder");

        DriveFolder rootFolder = Drive.DriveApi.getRootFolder(getApiClient());
        // Creates the folder in the Drive root under the same fixed title the search uses, so
        // later searches find it.
        GoogleDriveHelper.createFolder(getApiClient(), rootFolder, "com.zennolix.FindMyDevice", new GoogleDriveHelper.FolderCreateCallback() {
            @Override
            public void onFolderCreated(DriveFolder folder) {
                appFolderId = folder.getDriveId();
                GoogleDriveHelper.setAppFolderId(appFolderId);
                new AppPreferences(MyDriveService.this).setAppFolderDriveId(appFolderId);
                // do next step...
                ensureRequestFile();
            }

            @Override
            public void onError(Status status) {
                Log.d(TAG, "createAppFolder.failed()");
                Log.d(TAG, "status: " + status.toString());
            }
        });
    }

    public void findRequestFileById() {
        Log.d(TAG, "findRequestFileById");

        if (requestFileId != null) {
            // Same verify-then-fallback pattern as the app folder: success moves on to the device
            // info file, and failure retries by title.
            requestFileId.asDriveFile().getMetadata(getApiClient()).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
                @Override
                public void onResult(DriveResource.MetadataResult result) {
                    if (result.getStatus().isSuccess()) {
                        // do next step..
                        ensureDeviceInfoFile();
                    } else {
                        findRequestFileByTitle();
                    }
                }
            });
        }
    }

    public void findRequestFileByTitle() {
        Log.d(TAG, "findRequstFileByTitle");

        // A match saves its id and continues, no match creates the file, and an error ends the
        // chain without setting deviceInfoReady.
        GoogleDriveHelper.findFile(getApiClient(), "request", new GoogleDriveHelper.FileCallback() {
            @Override
            public void onFile(DriveFile file) {
                requestFileId = file.getDriveId();
                new AppPreferences(MyDriveService.this).setRequestFileDriveId(requestFileId);
                // do next step..
                ensureDeviceInfoFile();
            }

            @Override
            public void onEmpty() {
                createRequestFile();
            }

            @Override
            public void onError(Status status) {
                Log.d(TAG, "findRequstFileByTitle.failed()");
                Log.d(TAG, "status: " + status.toString());
            }
        });
    }

    public void createRequestFile() {
        Log.d(TAG, "createRequestFile");

        // The new file's first content is a request stamped with the current time by writeRequest.
        GoogleDriveHelper.createJsonFile(getApiClient(), "request", new GoogleDriveHelper.CreateFileCallback() {
            @Override
            public OutputStream writeContent(OutputStream outputStream) throws IOException {
                writeRequest(outputStream);
                return outputStream;
            }

            @Override
            public void onFileCreated(DriveFile file) {
                requestFileId = file.getDriveId();
                new AppPreferences(MyDriveService.this).setRequestFileDriveId(requestFileId);
                // do next step..
                ensureDeviceInfoFile();
            }

            @Override
            public void onError(Status status, IOException e) {
                Log.d(TAG, "createRequestFile.failed()");
                Log.d(TAG, "status: " + status);
                if (e != null) Log.d(TAG, "e: " + e.toString());
            }
        });
    }

    public void findDeviceInfoFileById() {
        Log.d(TAG, "findDeviceInfoFileById");

        if (deviceInfoFileId != null) {
            // A verified id completes setup, and the first load of other devices' files runs right
            // away instead of waiting for a poll.
            deviceInfoFileId.asDriveFile().getMetadata(getApiClient()).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
                @Override
                public void onResult(DriveResource.MetadataResult result) {
                    if (result.getStatus().isSuccess()) {
                        // do next...
                        deviceInfoReady = true;
                        loadDeviceInfoFiles();
                    } else {
                        findDeviceInfoFileByTitle();
                    }
                }
            });
        }
    }

    public void findDeviceInfoFileByTitle() {
        Log.d(TAG, "findRequstFileByTitle");

        // Searches by this device's own title, so each device ends up with its own info file.
        GoogleDriveHelper.findFile(getApiClient(), deviceInfoFileName, new GoogleDriveHelper.FileCallback() {
            @Override
            public void onFile(DriveFile file) {
                // do next...
                deviceInfoFileId = file.getDriveId();
                new AppPreferences(MyDriveService.this).setDeviceInfoFileDriveId(deviceInfoFileId);
                deviceInfoReady = true;
                loadDeviceInfoFiles();
            }

            @Override
            public void onEmpty() {
                createDeviceInfoFile();
            }

            @Override
            public void onError(Status status) {
                Log.d(TAG, "findRequstFileByTitle.failed()");
                Log.d(TAG, "status: " + status.toString());
            }
        });
    }

    public void createDeviceInfoFile() {
        Log.d(TAG, "createDeviceInfoFile");

        // Initial content is this device's current info, including a fresh battery reading from
        // getDeviceInfo.
        GoogleDriveHelper.createJsonFile(getApiClient(), deviceInfoFileName, new GoogleDriveHelper.CreateFileCallback() {
            @Override
            public OutputStream writeContent(OutputStream outputStream) throws IOException {
                writeDeviceInfo(outputStream);
                return outputStream;
            }

            @Override
            public void onFileCreated(DriveFile file) {
                // do next...
                deviceInfoFileId = file.getDriveId();
                new AppPreferences(MyDriveService.this).setDeviceInfoFileDriveId(deviceInfoFileId);
                // Setup is complete here as well, so polling broadcasts now act.
                deviceInfoReady = true;
                loadDeviceInfoFiles();
            }

            @Override
            public void onError(Status status, IOException e) {
                Log.d(TAG, "createDeviceInfoFile.failed()");
                Log.d(TAG, "status: " + status);
                if (e != null) Log.d(TAG, "e: " + e.toString());
            }
        });
    }

    /**
     * Reads the request file and copies its time into MyApplication, where getPollingFrequency
     * compares it with this device's last-seen time.
     */
    private void loadRequestFile() {
        // The guard is on the device info file id, so no read happens before that step of the
        // chain has found or created the file.
        if (deviceInfoFileId == null) {
            return;
        }

        GoogleDriveHelper.readFile(apiClient, "request", new GoogleDriveHelper.ReadCallback() {
            @Override
            public InputStream readContent(InputStream inputStream) throws IOException {
                Log.d(TAG, "loadRequestFile.read()");

                MyApplication app = MyApplication.getInstance();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // Only the first line is parsed, which matches the single line that writeRequest
                // writes. Malformed JSON becomes a RuntimeException.
                String line = reader.readLine();

                try {
                    JSONObject json = new JSONObject(line);
                    DeviceTime request = new DeviceTime();
                    request.fromJson(json);
                    // Example: a request at 2000 with this device last seen at 1000 switches
                    // polling to FREQUENT on the next schedule.
                    app.copyRequestStore(request);
                    Log.d(TAG, " Request: " + request.toString());
                } catch (JSONException e) {
                    // shouldn't be here.
                    throw new RuntimeException(e);
                }

                // The stream is handed back to the helper rather than closed here.
                return inputStream;
            }

            @Override
            public void onNotFound() {
                Log.d(TAG, "loadRequestFile.notFound()");
            }

            @Override
            public void onResult(Result result) {
                Log.d(TAG, "loadRequestFile.finished()");
            }

            @Override
            public void onError(Status status, IOException e) {
                Log.d(TAG, "loadRequestFile.failed()");
                Log.d(TAG, "status: " + status);
                if (e != null) Log.d(TAG, "e: " + e.toString());
            }
        }, true);
    }

    private void updateRequestFile() {
        if (requestFileId == null) {
            return;
        }

        // only upload if we have active requesters.
        MyApplication app = MyApplication.getInstance();
        // Without listeners nothing is written, so the request time in Drive stays at the last
        // value a watching device stored.
        if (!app.hasListeners()) {
            return;
        }

        // The request file is rewritten with this device's UUID and the current time.
        GoogleDriveHelper.updateFile(apiClient, "request", new GoogleDriveHelper.UpdateCallback() {
            @Override
            public OutputStream writeContent(OutputStream outputStream) throws IOException {
                Log.d(TAG, "updateRequestFile.write()");
                writeRequest(outputStream);
                return outputStream;
            }

            @Override
            public void onNotFound() {
                Log.d(TAG, "updateRequestFile.notFound()");
            }

            @Override
            public void onResult(Result result) {
                Log.d(TAG, "updateRequestFile.finished()");
            }

            @Override
            public void onError(Status status, IOException e) {
                Log.d(TAG, "updateRequestFile.failed()");
                Log.d(TAG, "status: " + status);
                if (e != null) Log.d(TAG, "e: " + e.toString());
            }
        });
    }

    private void updateDeviceInfoFile() {
        if (deviceInfoFileId == null) {
            return;
        }

        // The device info file is rewritten on every poll, so other devices see the latest
        // location and battery.
        GoogleDriveHelper.updateFile(apiClient, deviceInfoFileName, new GoogleDriveHelper.UpdateCallback() {
            @Override
            public OutputStream writeContent(OutputStream outputStream) throws IOException {
                Log.d(TAG, "updateDeviceInfoFile.write()");
                writeDeviceInfo(outputStream);
                return outputStream;
            }

            @Override
            public void onNotFound() {
                Log.d(TAG, "updateDeviceInfoFile.notFound()");
            }

            @Override
            public void onResult(Result result) {
                Log.d(TAG, "updateDeviceInfoFile.finished()");
            }

            @Override
            public void onError(Status status, IOException e) {
                Log.d(TAG, "updateDeviceInfoFile.failed()");
                Log.d(TAG, "status: " + status);
                if (e != null) Log.d(TAG, "e: " + e.toString());
            }
        });
    }

    /**
     * The JSON goes out on one line in the platform default charset, as readers use readLine. The
     * writer is flushed but not closed, so the stream stays open for the caller that owns it.
     */
    private void writeRequest(OutputStream outputStream) throws IOException {
        AppPreferences prefs = new AppPreferences(this);

        // create device request.
        DeviceTime store = new DeviceTime();
        store.setDeviceUuid(prefs.getDeviceInfoUuid());
        store.setTime(System.currentTimeMillis());

        // write it..
        Writer writer = new OutputStreamWriter(outputStream);
        try {
            writer.write(store.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        writer.flush();
    }

    /**
     * getDeviceInfo refreshes the battery level before serializing, so each upload carries a
     * current reading.
     */
    private void writeDeviceInfo(OutputStream outputStream) throws IOException {
        MyApplication app = MyApplication.getInstance();

        // write it..
        Writer writer = new OutputStreamWriter(outputStream);
        try {
            writer.write(app.getDeviceInfo().toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        writer.flush();
    }

    private void loadDeviceInfoFiles() {
        if (deviceInfoFileId == null) {
            return;
        }

        // Each content stream passed to readContent is parsed as one DeviceInfo and upserted into
        // MyApplication.
        GoogleDriveHelper.readFile(apiClient, "device_", new GoogleDriveHelper.ReadCallback() {
            @Override
            public InputStream readContent(InputStream inputStream) throws IOException {
                Log.d(TAG, "loadDeviceInfoFiles.read()");

                MyApplication app = MyApplication.getInstance();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = reader.readLine();

                try {
                    JSONObject json = new JSONObject(line);
                    DeviceInfo info = new DeviceInfo();
                    info.fromJson(json);
                    // upsertDevice ignores entries whose last-seen time has not changed, so
                    // repeated polls of unchanged files do not notify listeners.
                    app.upsertDevice(info);

                    Log.d(TAG, " DeviceInfo: " + info.toString());
                } catch (JSONException e) {
                    // shouldn't be here.
                    throw new RuntimeException(e);
                }

                return inputStream;
            }

            @Override
            public void onNotFound() {
                Log.d(TAG, "loadDeviceInfoFiles.notFound()");
            }

            @Override
            public void onResult(Result result) {
                Log.d(TAG, "loadDeviceInfoFiles.finished()");
            }

            @Override
            public void onError(Status status, IOException e) {
                Log.d(TAG, "loadDeviceInfoFiles.failed()");
                Log.d(TAG, "status: " + status);
                if (e != null) Log.d(TAG, "e: " + e.toString());
            }
        }, false);
    }

}
