/*
 * Builds the content URIs that FilesProvider matches: the base authority URI plus a downloads or
 * uploads segment, followed by one final segment holding a node id or a file name.
 */
package eu.symevia.cb2g.client.data;

import android.content.ContentUris;
import android.net.Uri;

public class FilesProviderContract {
    public static final String CONTENT_AUTHORITY = "org.example.cb2g.files";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private FilesProviderContract() {
    }

    private static Uri createContentUri(String path) {
        return BASE_CONTENT_URI
                .buildUpon()
                .appendPath(path)
                .build();
    }

    public static class Uploads {
        public static final String PATH = "uploads";
        public static final Uri CONTENT_URI = createContentUri(PATH);

        private Uploads() {
        }

        /**
         * appendPath encodes the name, so a slash inside it stays within the single segment that
         * the provider's wildcard matches; the provider decodes it again, and its folder check
         * guards against that.
         */
        public static Uri buildUri(String fileName) {
            return BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(Uploads.PATH)
                    .appendPath(fileName)
                    .build();
        }
    }

    public static class Downloads {
        public static final String PATH = "downloads";
        public static final Uri CONTENT_URI = createContentUri(PATH);

        private Downloads() {
        }

        public static Uri buildUri(long nodeId) {
            return ContentUris.withAppendedId(CONTENT_URI, nodeId);
        }
    }
}
