package com.google.android.gms.drive;

/**
 * Stand-in for Google Drive's MetadataChangeSet (Google Play services), written for this project:
 * the title of a file to create, which becomes the local file's name. The local Drive folder keeps
 * no MIME type.
 */
public final class MetadataChangeSet {

    public static class Builder {

        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }

    private final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
