package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Drive Android API: a folder of the local Drive, which is a directory.
 */
public class DriveFolder extends DriveResource {

    DriveFolder(DriveId driveId) {
        super(driveId);
    }

    /**
     * The children that match the query, in name order.
     */
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        File[] children = driveId.file.listFiles();
        if (children == null) {
            return new PendingResult<>(new DriveApi.MetadataBufferResult(notFound(), null));
        }
        Arrays.sort(children);
        List<Metadata> matches = new ArrayList<>();
        for (File child : children) {
            if (query.matches(child)) {
                matches.add(new Metadata(new DriveId(child)));
            }
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(Status.SUCCESS, new MetadataBuffer(matches)));
    }

    /**
     * Creates a folder in this one, titled by the change set.
     */
    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        File dir = new File(driveId.file, changeSet.title);
        // A folder of the same title already there makes this fail, whereas Drive allows several
        // items with one title.
        Status status = dir.mkdir() ? Status.SUCCESS : new Status(8, "cannot create " + dir);
        return new PendingResult<>(new DriveFolderResult(status, new DriveFolder(new DriveId(dir))));
    }

    /**
     * Creates a file in this one, titled by the change set, holding what was written to contents.
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents) {
        File file = new File(driveId.file, changeSet.title);
        // A file of the same title is overwritten here, while Drive would create a second file
        // beside it.
        Status status = contents.writeTo(file);
        return new PendingResult<>(new DriveFileResult(status, new DriveFile(new DriveId(file))));
    }

    public static class DriveFolderResult extends DriveResult<DriveFolder> {

        DriveFolderResult(Status status, DriveFolder folder) {
            super(status, folder);
        }

        public DriveFolder getDriveFolder() {
            return item;
        }
    }

    public static class DriveFileResult extends DriveResult<DriveFile> {

        DriveFileResult(Status status, DriveFile file) {
            super(status, file);
        }

        public DriveFile getDriveFile() {
            return item;
        }
    }
}
