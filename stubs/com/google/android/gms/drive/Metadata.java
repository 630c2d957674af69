package com.google.android.gms.drive;

/**
 * Stand-in for the Drive Android API: what a query tells of one folder or file.
 */
public class Metadata {

    private final DriveId driveId;

    Metadata(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
