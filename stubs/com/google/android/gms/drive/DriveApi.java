package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * Stand-in for the Drive Android API: the Drive itself, a local directory (see Drive).
 */
public class DriveApi {

    private static File root() {
        return new File(System.getProperty("drive.dir", "target/drive"));
    }

    /**
     * Requests a sync: it succeeds when the Drive's directory is there or can be made.
     */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        File root = root();
        // Nothing is fetched from a server here.
        boolean ready = root.isDirectory() || root.mkdirs();
        return new PendingResult<>(ready ? Status.SUCCESS : new Status(7, "cannot reach " + root));
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(root().getAbsoluteFile()));
    }

    /**
     * New, empty contents for a file yet to be created.
     */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(Status.SUCCESS, new DriveContents(null, new byte[0])));
    }

    public static class MetadataBufferResult extends DriveResult<MetadataBuffer> {

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            super(status, buffer);
        }

        public MetadataBuffer getMetadataBuffer() {
            return item;
        }
    }

    public static class DriveContentsResult extends DriveResult<DriveContents> {

        DriveContentsResult(Status status, DriveContents contents) {
            super(status, contents);
        }

        public DriveContents getDriveContents() {
            return item;
        }
    }
}
