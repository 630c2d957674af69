package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Drive Android API: a folder or file of the local Drive.
 */
public class DriveResource {

    final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    /**
     * Reads the metadata: a failure Status when the item is gone.
     */
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        // Only checks that the item exists; no metadata comes back with the result.
        Status status = driveId.file.exists() ? Status.SUCCESS : notFound();
        return new PendingResult<>(new MetadataResult(status));
    }

    Status notFound() {
        return new Status(1502, "not found: " + driveId);
    }

    public static class MetadataResult extends DriveResult<Void> {

        MetadataResult(Status status) {
            super(status, null);
        }
    }
}
