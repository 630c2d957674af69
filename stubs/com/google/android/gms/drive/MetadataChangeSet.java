package com.google.android.gms.drive;

/**
 * Stand-in for the Drive Android API: the metadata of a folder or file to create. The local
 * Drive keeps only the title, as the name.
 */
public class MetadataChangeSet {

    final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public static class Builder {

        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The MIME type: a local file has none.
         */
        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
