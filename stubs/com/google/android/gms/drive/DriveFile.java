package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the Drive Android API: a file of the local Drive.
 */
public class DriveFile extends DriveResource {

    public static final int MODE_READ_ONLY = 1;
    public static final int MODE_WRITE_ONLY = 2;

    DriveFile(DriveId driveId) {
        super(driveId);
    }

    /**
     * Opens the file's contents: read-only contents hold the file's bytes, write-only contents
     * start empty and replace the file when committed.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                                                           DownloadProgressListener listener) {
        if (!driveId.file.isFile()) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(notFound(), null));
        }
        byte[] content = new byte[0];
        if (mode == MODE_READ_ONLY) {
            try {
                content = Files.readAllBytes(driveId.file.toPath());
            } catch (IOException e) {
                return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(8, e.toString()), null));
            }
        }
        return new PendingResult<>(new DriveApi.DriveContentsResult(Status.SUCCESS,
                new DriveContents(driveId.file, content)));
    }

    public interface DownloadProgressListener {
    }
}
