package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the Drive Android API: the contents of a file, read from it when opened and
 * written to it when committed.
 */
public class DriveContents {

    // null for new contents, whose file is named when it is created.
    private final File file;
    private final byte[] content;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    DriveContents(File file, byte[] content) {
        this.file = file;
        this.content = content;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }

    public OutputStream getOutputStream() {
        return written;
    }

    /**
     * Commits what was written to the file these contents were opened from.
     */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
        // The change set is ignored, so committing never changes the title.
        return new PendingResult<>(writeTo(file));
    }

    /**
     * Discards these contents, leaving the file as it is.
     */
    public void discard(GoogleApiClient client) {
        // Only clears the written bytes and leaves the contents usable, whereas the real discard
        // closes them.
        written.reset();
    }

    Status writeTo(File target) {
        try {
            Files.write(target.toPath(), written.toByteArray());
            return Status.SUCCESS;
        } catch (IOException e) {
            return new Status(8, e.toString());
        }
    }
}
