package com.google.android.gms.drive;

import java.io.File;

/**
 * Stand-in for the Drive Android API: the id of a folder or file, which is its path in the local
 * Drive. It encodes to a string and back, so a stored id finds the same item later.
 */
public class DriveId {

    private static final String PREFIX = "DriveId:";

    final File file;

    DriveId(File file) {
        this.file = file;
    }

    public static DriveId decodeFromString(String encoded) {
        // The prefix is not checked, unlike the real decoder, which rejects strings without it.
        return new DriveId(new File(encoded.substring(PREFIX.length())));
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    public String encodeToString() {
        return PREFIX + file.getPath();
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}
