/*
 * Wraps asynchronous Google Drive API calls for finding, creating, reading and overwriting files
 * and folders. Each method starts a request and returns at once; the outcome reaches the caller
 * only through one of the nested callback interfaces, invoked from the Drive result callback. File
 * lookups and new files go through getAppFolder, which uses the static appFolderId, so
 * setAppFolderId must be called with a valid id before findFile, findFiles, readFile, updateFile,
 * createFile or createJsonFile. Reading and writing chain steps: find the file by title, open its
 * contents, hand the stream to the caller's callback, then discard the contents after a read or
 * commit them after a write.
 */
package com.zennolix.findmydevice.service;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GoogleDriveHelper {

    /**
     * Shared by every caller in the process; stays null until setAppFolderId runs, and
     * getAppFolder dereferences it directly.
     */
    private static DriveId appFolderId = null;

    public static void setAppFolderId(DriveId driveId) {
        appFolderId = driveId;
    }

    /**
     * Searches only the given folder's children for an exact title; on success exactly one of
     * onEmpty or onFolder fires, with the first match when several share the name, and the buffer
     * is then released. A failed query calls onError and nothing else.
     */
    public static void findFolder(final GoogleApiClient client, DriveFolder folder, final String name,
                                  final FolderFindCallback callback) {
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, name))
                .build();
        PendingResult<DriveApi.MetadataBufferResult> result = folder.queryChildren(client, query);
        result.setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult result) {
                Status status = result.getStatus();
                if (!status.isSuccess()) {
                    Log.d("GoogleDriverHelper", "Problem while finding folder:" + name);
                    callback.onError(status);
                } else {
                    MetadataBuffer metadata = result.getMetadataBuffer();
                    if (metadata.getCount() == 0) {
                        callback.onEmpty();
                    } else {
                        DriveId driveId = metadata.get(0).getDriveId();
                        DriveFolder f = driveId.asDriveFolder();
                        callback.onFolder(f);
                    }
                    metadata.release();
                }
            }
        });
    }

    /**
     * No lookup is made first, so a second call with the same name can make a second folder with
     * that title in the same parent.
     */
    public static void createFolder(final GoogleApiClient client, DriveFolder folder, String name,
                                    final FolderCreateCallback callback) {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(name)
                .build();
        PendingResult<DriveFolder.DriveFolderResult> result = folder.createFolder(client, changeSet);
        result.setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
            @Override
            public void onResult(DriveFolder.DriveFolderResult result) {
                Status status = result.getStatus();
                if (!status.isSuccess()) {
                    callback.onError(status);
                } else {
                    DriveFolder folder = result.getDriveFolder();
                    callback.onFolderCreated(folder);
                }
            }
        });
    }

    /**
     * When no file matches, onNotFound is called and readContent never runs. With exactMatch false,
     * every match is read in turn, so readContent and onResult can fire once per file.
     */
    public static void readFile(final GoogleApiClient client, String name, final ReadCallback callback, boolean exactMatch) {
        // findFiles delivers each match to onFile, and each one starts its own asynchronous read,
        // so reads of several files can finish in any order.
        findFiles(client, name, new FileCallback() {
            @Override
            public void onFile(DriveFile file) {
                GoogleDriveHelper.readFileContents(client, file, callback);
            }

            @Override
            public void onEmpty() {
                callback.onNotFound();
            }

            @Override
            public void onError(Status status) {
                callback.onError(status, null);
            }
        }, exactMatch);
    }

    /**
     * Opens the file read-only and passes the stream to readContent, then closes whatever stream
     * readContent returns, so a wrapping reader can be returned to close the whole chain.
     * Read-only contents are released with discard, never committed; onResult then receives the
     * open result, not the data, which readContent must already have consumed.
     */
    public static void readFileContents(final GoogleApiClient client,
                                        DriveFile file,
                                        final ReadCallback callback) {
        PendingResult<DriveApi.DriveContentsResult> result = file.open(client,
                DriveFile.MODE_READ_ONLY, null);
        result.setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(DriveApi.DriveContentsResult result) {
                Status status = result.getStatus();
                if (!status.isSuccess()) {
                    Log.e("GoogleDriverHelper", "Error while trying to read the file:" + status.getStatusMessage());
                    // Here the status is set and the exception is null; on a stream failure below
                    // it is the other way round.
                    callback.onError(status, null);
                } else {
                    DriveContents contents = result.getDriveContents();
                    try {
                        InputStream is = contents.getInputStream();
                        callback.readContent(is).close();
                    } catch (IOException ex) {
                        // The contents are discarded and onResult is not called for this read.
                        contents.discard(client);
                        callback.onError(null, ex);
                        return;
                    }
                    contents.discard(client);
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Runs in two steps: get a fresh contents buffer and fill it through writeContent, then create
     * the file from it with the given title and MIME type. The file always lands in the app
     * folder, and no lookup for an existing file with that name is made, so repeated calls can
     * leave several files with one title.
     */
    public static void createFile(final GoogleApiClient client,
                                  final String name, final String mimeType,
                                  final CreateFileCallback callback) {
        // Built first so the contents step below can pass it to folder.createFile; it reports the
        // final outcome as onFileCreated or onError.
        final ResultCallback<DriveFolder.DriveFileResult> fileCallback = new
                ResultCallback<DriveFolder.DriveFileResult>() {
                    @Override
                    public void onResult(DriveFolder.DriveFileResult result) {
                        Status status = result.getStatus();
                        if (!status.isSuccess()) {
                            Log.e("GoogleDriverHelper", "Error while trying to create the file");
                            callback.onError(status, null);
                        } else {
                            DriveFile file = result.getDriveFile();
                            callback.onFileCreated(file);
                        }
                    }
                };

        // create new contents resource
        Drive.DriveApi.newDriveContents(client).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(DriveApi.DriveContentsResult result) {
                Status status = result.getStatus();
                if (!status.isSuccess()) {
                    Log.d("GoogleDriverHelper", "Error while trying to create new file contents");
                    callback.onError(status, null);
                } else {
                    DriveContents contents = result.getDriveContents();

                    try {
                        OutputStream os = contents.getOutputStream();
                        callback.writeContent(os).close();
                    } catch (IOException ex) {
                        // The contents are discarded, so no file is created and onError is the
                        // only report.
                        contents.discard(client);
                        callback.onError(null, ex);
                        return;
                    }

                    // Title and MIME type are applied only here, after the content has been
                    // written and closed.
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(name)
                            .setMimeType(mimeType)
                            .build();

                    DriveFolder folder = GoogleDriveHelper.getAppFolder(client);
                    folder.createFile(client, changeSet, contents).setResultCallback(fileCallback);
                }
            }
        });
    }

    /**
     * Exact title match, and at most one onFile call even when several files share the title.
     */
    public static void findFile(final GoogleApiClient client, String name, final FileCallback callback) {
        findFiles(client, name, callback, true);
    }

    /**
     * When no file matches, onNotFound is called and nothing is written.
     */
    public static void updateFile(GoogleApiClient client, String name, final UpdateCallback callback) {
        findFile(client, name, new FileCallback() {
            @Override
            public void onFile(DriveFile file) {
                GoogleDriveHelper.overwriteFile(client, file, callback);
            }

            @Override
            public void onEmpty() {
                callback.onNotFound();
            }

            @Override
            public void onError(Status status) {
                callback.onError(status, null);
            }
        });
    }

    /**
     * Opens the file write-only, so writeContent starts from empty contents and whatever it writes
     * replaces the old data. Nothing changes on Drive until commit succeeds; commit passes no
     * metadata changes, so title and MIME type stay as they were.
     */
    public static void overwriteFile(GoogleApiClient client,
                                     DriveFile file,
                                     final UpdateCallback callback) {
        // Receives the commit status, the last step, and maps it to onResult or onError.
        final ResultCallback<Status> lockStatusCallback = new
                ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (!status.isSuccess()) {
                            Log.e("GoogleDriverHelper", "Error while trying to create the lock file");
                            callback.onError(status, null);
                        } else {
                            callback.onResult(status);
                        }
                    }
                };
        PendingResult<DriveApi.DriveContentsResult> contentsPendingResult = file.open(
                client, DriveFile.MODE_WRITE_ONLY, null);
        ResultCallback<DriveApi.DriveContentsResult> contentsCallback = new
                ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        Status status = result.getStatus();
                        if (!status.isSuccess()) {
                            Log.e("GoogleDriverHelper", "Error while trying to update the file");
                            callback.onError(status, null);
                        } else {
                            DriveContents contents = result.getDriveContents();

                            try {
                                OutputStream os = contents.getOutputStream();
                                callback.writeContent(os).close();
                            } catch (IOException ex) {
                                // The contents are discarded, not committed, so the file keeps
                                // its old contents and onError is the only report.
                                contents.discard(client);
                                callback.onError(null, ex);
                                return;
                            }

                            // Only this commit makes the new bytes visible; its outcome goes to
                            // lockStatusCallback.
                            PendingResult<Status> statusPendingResult =
                                    contents.commit(client,
                                            null);
                            statusPendingResult.setResultCallback(lockStatusCallback);
                        }
                    }
                };
        contentsPendingResult.setResultCallback(contentsCallback);
    }

    /**
     * Searches only direct children of the app folder and skips trashed files. With exactMatch
     * false and name "device", titles "device_a.json" and "device_b.json" both reach onFile, one
     * call each; with exactMatch true neither equals "device", so onEmpty fires.
     */
    public static void findFiles(GoogleApiClient client, final String name, final FileCallback callback, boolean exactMatch) {
        Filter condition;
        // An exact match asks for the title itself, otherwise a title that contains the name. That
        // is all exactMatch changes in the query.
        if (exactMatch) {
            condition = Filters.eq(SearchableField.TITLE, name);
        } else {
            condition = Filters.contains(SearchableField.TITLE, name);
        }
        Query query = new Query.Builder()
                .addFilter(condition)
                .addFilter(Filters.eq(SearchableField.TRASHED, false))
                .build();
        DriveFolder folder = getAppFolder(client);
        PendingResult<DriveApi.MetadataBufferResult> result = folder.queryChildren(client, query);
        result.setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult result) {
                final Status status = result.getStatus();
                if (!status.isSuccess()) {
                    Log.d("GoogleDriverHelper", "Problem while finding file:" + name);
                    callback.onError(status);
                } else {
                    MetadataBuffer metadata = result.getMetadataBuffer();
                    if (metadata.getCount() == 0) {
                        callback.onEmpty();
                    } else {
                        // Each match is turned into a DriveFile handle from its id before onFile
                        // is called; the buffer is released only after the loop.
                        for (Metadata md : metadata) {
                            DriveId driveId = md.getDriveId();
                            DriveFile file = driveId.asDriveFile();
                            callback.onFile(file);
                            if (exactMatch) {
                                break;
                            }
                        }
                    }
                    metadata.release();
                }
            }
        });
    }

    /**
     * Returns the folder for the id stored by setAppFolderId; throws NullPointerException while no
     * id is set.
     */
    public static DriveFolder getAppFolder(GoogleApiClient client) {
        return appFolderId.asDriveFolder();
    }

    /**
     * Same as createFile with MIME type "application/json"; the name is used as given, so callers
     * supply any extension.
     */
    public static void createJsonFile(GoogleApiClient client, String name, CreateFileCallback callback) {
        createFile(client, name, "application/json", callback);
    }

    /**
     * findFolder calls exactly one of these once per query, whether it succeeds or fails.
     */
    public interface FolderFindCallback {
        void onEmpty();

        void onFolder(DriveFolder folder);

        void onError(Status status);
    }

    /**
     * Exactly one method fires per createFolder call.
     */
    public interface FolderCreateCallback {
        void onError(Status status);

        void onFolderCreated(DriveFolder folder);
    }

    /**
     * onEmpty and onError fire at most once per search, while onFile fires once per match unless
     * the search is exact.
     */
    public interface FileCallback {
        void onEmpty();

        void onFile(DriveFile file);

        void onError(Status status);
    }

    /**
     * onNotFound is used only when no file matched. readContent must return the stream it wants
     * closed.
     */
    public interface ReadCallback {
        InputStream readContent(InputStream is) throws IOException;

        void onResult(Result result);

        void onError(Status status, IOException ex);

        void onNotFound();
    }

    /**
     * onNotFound is used only when no file matched. writeContent must return the stream it wants
     * closed.
     */
    public interface UpdateCallback {
        OutputStream writeContent(OutputStream os) throws IOException;

        void onResult(Result result);

        void onError(Status status, IOException ex);

        void onNotFound();
    }

    /**
     * onError gets a Status with a null exception when a Drive step fails, or a null Status with
     * the IOException when writeContent fails.
     */
    public interface CreateFileCallback {
        OutputStream writeContent(OutputStream os) throws IOException;

        void onFileCreated(DriveFile file);

        void onError(Status status, IOException ex);
    }
}
