/*
 * Defines the names that clients and SdsProvider share: the authority, the base content URI, the
 * MIME type prefixes, and one nested class per path with its PATH segment, CONTENT_URI, dir and
 * item MIME types and a buildUri helper for item URIs. Five nested classes extend a DbContract
 * entry, so its column constants are reachable through the contract name, while
 * NodesNodePermissions defines its own table-qualified column names for the joined view.
 * SdsProvider registers its URI patterns from these PATH constants and compares the first path
 * segment with NodesNodePermissions.PATH, so changing a PATH changes every URI clients must use.
 */
package eu.symevia.cb2g.client.data;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class SdsProviderContract {
    /**
     * Authority part of every URI built here; the system routes a content URI to SdsProvider only
     * when this string equals the authority the provider is declared under.
     */
    public static final String CONTENT_AUTHORITY = "example.cb2g.data";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    /**
     * MIME prefixes; each nested class appends "/" and its PATH, so nodes get
     * vnd.android.cursor.dir/example.cb2g.data/nodes for a table and
     * vnd.android.cursor.item/example.cb2g.data/nodes for a single row.
     */
    public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY;
    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/" + CONTENT_AUTHORITY;

    private SdsProviderContract() {

    }

    private static Uri createContentUri(String path) {
        return BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    }

    public static Uri buildUri(Uri uri, long id) {
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Extends DbContract.NodeEntry so that its table and column constants can be used through
     * Nodes.
     */
    public static class Nodes extends DbContract.NodeEntry {
        public static final String PATH = "nodes";
        public static final Uri CONTENT_URI = createContentUri(PATH);
        /**
         * The outer class name is needed because this field shadows
         * SdsProviderContract.CONTENT_TYPE_DIR; unqualified, the initializer would refer to the
         * field itself.
         */
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        private Nodes() {

        }

        /**
         * Item URI for a node id, accepted by the provider's query, update and delete but not by
         * insert.
         */
        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }

    }

    /**
     * Permission rows; same shape as Nodes, with column names inherited from
     * DbContract.NodePermissionEntry.
     */
    public static class NodePermissions extends DbContract.NodePermissionEntry {
        public static final String PATH = "node_permissions";
        public static final Uri CONTENT_URI = createContentUri(PATH);
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        private NodePermissions() {

        }

        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }

    }

    /**
     * Describes the query-only joined view of nodes and their permission rows; it extends no entry
     * class because the join needs each column prefixed with its table name.
     */
    public static class NodesNodePermissions {
        public static final String PATH = "nodes_node_permissions";
        /**
         * Used only to address join queries; SdsProvider never sends a change notification for
         * this URI, since its writes reject the joined paths.
         */
        public static final Uri CONTENT_URI = createContentUri(PATH);
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        /**
         * Qualified with the nodes table because both joined tables have a column of this name;
         * the provider's item query on this path filters on the same qualified column.
         */
        public static final String _ID = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry._ID;

        /**
         * All 32 columns of the joined view: the qualified node id, 21 node columns and 10
         * permission columns. The permission table's own id column is left out, so a cursor built
         * from this projection has a single id column.
         */
        public static final String[] PROJECTION_ALL = new String[]{
                _ID,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_TYPE,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_NAME,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_EXTENSION,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_SIZE,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_SERVER_VERSION,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_DOWNLOAD_STATUS,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_COUNT_CHILDREN,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_PARENT_ID,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_PARENT_PATH,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_HASH,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_CREATED_AT,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_CREATED_BY,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_CHANGED_AT,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_CHANGED_BY,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_CLASSIFICATION,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_NOTES,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_COUNT_UPLOAD_SHARES,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_COUNT_DOWNLOAD_SHARES,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_IS_ENCRYPTED,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_IS_FAVORITE,
                DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_HAS_THUMBNAIL,
                DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_MANAGE,
                DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_READ_NODE,
                DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_CREATE_NODE,
                DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_CHANGE_NODE,
                DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_DELETE_NODE,
                DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_MANAGE_UL_SHARE,
                DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_MANAGE_DL_SHARE,
                DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_READ_RECYCLE_BIN,
                DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_RESTORE_RECYCLE_BIN,
                DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_DELETE_RECYCLE_BIN,
        };

        //Columns from Node
        public static final String COLUMN_TYPE = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_TYPE;
        /**
         * Each of these constants repeats one projection entry, so a selection or sort order on
         * the joined path can name the column without spelling out the table prefix.
         */
        public static final String COLUMN_NAME = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_NAME;
        public static final String COLUMN_EXTENSION = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_EXTENSION;
        public static final String COLUMN_SIZE = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_SIZE;
        /**
         * Named COLUMN_VERSION here but built from NodeEntry.COLUMN_SERVER_VERSION, so both refer
         * to the same column.
         */
        public static final String COLUMN_VERSION = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_SERVER_VERSION;
        public static final String COLUMN_DOWNLOAD_STATUS = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_DOWNLOAD_STATUS;
        public static final String COLUMN_COUNT_CHILDREN = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_COUNT_CHILDREN;
        public static final String COLUMN_PARENT_ID = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_PARENT_ID;
        public static final String COLUMN_PARENT_PATH = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_PARENT_PATH;
        public static final String COLUMN_HASH = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_HASH;
        public static final String COLUMN_CREATED_AT = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_CREATED_AT;
        public static final String COLUMN_CREATED_BY = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_CREATED_BY;
        public static final String COLUMN_CHANGED_AT = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_CHANGED_AT;
        public static final String COLUMN_CHANGED_BY = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_CHANGED_BY;
        public static final String COLUMN_CLASSIFICATION = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_CLASSIFICATION;
        public static final String COLUMN_NOTES = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_NOTES;
        public static final String COLUMN_COUNT_UPLOAD_SHARES = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_COUNT_UPLOAD_SHARES;
        public static final String COLUMN_COUNT_DOWNLOAD_SHARES = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_COUNT_DOWNLOAD_SHARES;
        public static final String COLUMN_IS_ENCRYPTED = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_IS_ENCRYPTED;
        public static final String COLUMN_IS_FAVORITE = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_IS_FAVORITE;
        public static final String COLUMN_HAS_THUMBNAIL = DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry.COLUMN_HAS_THUMBNAIL;

        //Columns from NodePermission
        public static final String COLUMN_MANAGE = DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_MANAGE;
        /**
         * Permission columns, qualified with the permission table so that they stay unambiguous in
         * the join.
         */
        public static final String COLUMN_READ_NODE = DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_READ_NODE;
        public static final String COLUMN_CREATE_NODE = DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_CREATE_NODE;
        public static final String COLUMN_CHANGE_NODE = DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_CHANGE_NODE;
        public static final String COLUMN_DELETE_NODE = DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_DELETE_NODE;
        public static final String COLUMN_MANAGE_UL_SHARE = DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_MANAGE_UL_SHARE;
        public static final String COLUMN_MANAGE_DL_SHARE = DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_MANAGE_DL_SHARE;
        public static final String COLUMN_READ_RECYCLE_BIN = DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_READ_RECYCLE_BIN;
        public static final String COLUMN_RESTORE_RECYCLE_BIN = DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_RESTORE_RECYCLE_BIN;
        public static final String COLUMN_DELETE_RECYCLE_BIN = DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodePermissionEntry.COLUMN_DELETE_RECYCLE_BIN;

        private NodesNodePermissions() {

        }

        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }

    }

    /**
     * Upload rows; same shape as Nodes, with column names inherited from DbContract.UploadEntry.
     */
    public static class Uploads extends DbContract.UploadEntry {
        public static final String PATH = "uploads";
        public static final Uri CONTENT_URI = createContentUri(PATH);
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        private Uploads() {

        }

        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }

    }

    /**
     * Download rows; same shape as Nodes, with column names inherited from
     * DbContract.DownloadEntry.
     */
    public static class Downloads extends DbContract.DownloadEntry {
        public static final String PATH = "downloads";
        public static final Uri CONTENT_URI = createContentUri(PATH);
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        private Downloads() {

        }

        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }

    }

    /**
     * Banner rows; same shape as Nodes, with column names inherited from DbContract.BannerEntry.
     */
    public static class Banners extends DbContract.BannerEntry {
        public static final String PATH = "banners";
        public static final Uri CONTENT_URI = createContentUri(PATH);
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        private Banners() {

        }

        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }

    }

}
