/*
 * Serves the app's local SQLite tables for nodes, node permissions, uploads, downloads and banners
 * through one ContentProvider, plus a query-only view that inner-joins nodes with their permission
 * rows. Each request URI is matched once against the static uriMatcher, and the match code picks
 * both the table and, for paths ending in a number, a where clause built from that id. query,
 * insert, update and delete all obtain their database from the DbHelper created in onCreate, so
 * onCreate has to run before any of them. Writes that change rows call notifyChange on the request
 * URI so that cursors returned by query reload.
 */
package eu.symevia.cb2g.client.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.ProviderException;

/**
 * Each entity has a pair of match codes: an even one for the whole table and the next odd one for
 * a single row addressed by its numeric id. For the single-row codes, any selection and
 * selectionArgs passed by the caller are ignored and replaced by an equality test on the id
 * column. The joined codes are handled only by query and getType; insert, update and delete have
 * no case for them and throw.
 */
public class SdsProvider extends ContentProvider {
    /**
     * FROM clause of the joined view, pairing each node row with the permission row whose id
     * column holds the same value, so a node without a permission row is left out. The ON clause
     * uses the same column name on both sides, which is why both sides carry their table name, and
     * why a caller must also qualify that column in selections and projections on the joined paths
     * to avoid an ambiguous-column error.
     */
    private static final String JOIN_NODES_NODE_PERMISSION = DbContract.NodeEntry.TABLE + " INNER JOIN " + DbContract.NodePermissionEntry.TABLE +
            " ON " + DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry._ID + " = " + DbContract.NodePermissionEntry.TABLE + "." + DbContract.NodeEntry._ID;
    /**
     * Filled once by the static block below. A URI that matches no registered pattern yields
     * NO_MATCH, which every switch in this class sends to its default branch and an
     * UnsupportedOperationException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Match codes returned by uriMatcher; they are private and only compared in the switches
     * below, so only their distinctness matters.
     */
    private static final int URI_CODE_NODES = 100;
    private static final int URI_CODE_NODE = 101;
    private static final int URI_CODE_NODE_PERMISSIONS = 102;
    private static final int URI_CODE_NODE_PERMISSION = 103;
    private static final int URI_CODE_NODES_WITH_NODE_PERMISSIONS = 104;
    private static final int URI_CODE_NODE_WITH_NODE_PERMISSION = 105;
    private static final int URI_CODE_UPLOADS = 106;
    private static final int URI_CODE_UPLOAD = 107;
    private static final int URI_CODE_DOWNLOADS = 108;
    private static final int URI_CODE_DOWNLOAD = 109;
    private static final int URI_CODE_BANNERS = 110;
    private static final int URI_CODE_BANNER = 111;

    static {
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, SdsProviderContract.Nodes.PATH, URI_CODE_NODES);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, SdsProviderContract.Nodes.PATH + "/#", URI_CODE_NODE);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, SdsProviderContract.NodePermissions.PATH, URI_CODE_NODE_PERMISSIONS);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, SdsProviderContract.NodePermissions.PATH + "/#", URI_CODE_NODE_PERMISSION);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, SdsProviderContract.NodesNodePermissions.PATH, URI_CODE_NODES_WITH_NODE_PERMISSIONS);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, SdsProviderContract.NodesNodePermissions.PATH + "/#", URI_CODE_NODE_WITH_NODE_PERMISSION);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, SdsProviderContract.Uploads.PATH, URI_CODE_UPLOADS);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, SdsProviderContract.Uploads.PATH + "/#", URI_CODE_UPLOAD);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, SdsProviderContract.Downloads.PATH, URI_CODE_DOWNLOADS);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, SdsProviderContract.Downloads.PATH + "/#", URI_CODE_DOWNLOAD);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, SdsProviderContract.Banners.PATH, URI_CODE_BANNERS);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, SdsProviderContract.Banners.PATH + "/#", URI_CODE_BANNER);
    }

    /**
     * Set in onCreate and shared by every call; each method asks it for a readable or writable
     * database instead of this class keeping one open.
     */
    private DbHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is constructed here; the database itself is requested inside each data
        // method, and returning true reports that the provider started.
        dbHelper = new DbHelper(getContext());

        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Maps each match code to the MIME type from the contract, a dir type for table paths and
        // an item type for id paths; for example .../nodes/42 gives
        // vnd.android.cursor.item/example.cb2g.data/nodes. It never returns null: an unknown URI
        // throws.
        String contentType;

        switch (uriMatcher.match(uri)) {
            case URI_CODE_NODES:
                contentType = SdsProviderContract.Nodes.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_NODE:
                contentType = SdsProviderContract.Nodes.CONTENT_TYPE_ITEM;
                break;
            case URI_CODE_NODE_PERMISSIONS:
                contentType = SdsProviderContract.NodePermissions.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_NODE_PERMISSION:
                contentType = SdsProviderContract.NodePermissions.CONTENT_TYPE_ITEM;
                break;
            case URI_CODE_NODES_WITH_NODE_PERMISSIONS:
                contentType = SdsProviderContract.NodesNodePermissions.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_NODE_WITH_NODE_PERMISSION:
                contentType = SdsProviderContract.NodesNodePermissions.CONTENT_TYPE_ITEM;
                break;
            case URI_CODE_UPLOADS:
                contentType = SdsProviderContract.Uploads.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_UPLOAD:
                contentType = SdsProviderContract.Uploads.CONTENT_TYPE_ITEM;
                break;
            case URI_CODE_DOWNLOADS:
                contentType = SdsProviderContract.Downloads.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_DOWNLOAD:
                contentType = SdsProviderContract.Downloads.CONTENT_TYPE_ITEM;
                break;
            case URI_CODE_BANNERS:
                contentType = SdsProviderContract.Banners.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_BANNER:
                contentType = SdsProviderContract.Banners.CONTENT_TYPE_ITEM;
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return contentType;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A readable handle is enough because this method only runs SELECT statements.
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        Cursor cursor;
        SQLiteQueryBuilder queryBuilder;

        // Every branch either assigns cursor or throws, so the notification step below always has
        // a cursor to work on.
        switch (uriMatcher.match(uri)) {
            // Table path: projection, selection, selectionArgs and sortOrder pass through
            // unchanged, so a null selection returns every row of the table.
            case URI_CODE_NODES:
                cursor = database.query(
                        DbContract.NodeEntry.TABLE,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            // Item path: the id comes from the last URI segment, so .../nodes/42 becomes a where
            // clause testing the id column against 42, and the caller's selection and
            // selectionArgs are dropped.
            case URI_CODE_NODE:
                cursor = database.query(
                        DbContract.NodeEntry.TABLE,
                        projection,
                        DbContract.NodeEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null,
                        null,
                        null,
                        sortOrder
                );
                break;
            case URI_CODE_NODE_PERMISSIONS:
                cursor = database.query(
                        DbContract.NodePermissionEntry.TABLE,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case URI_CODE_NODE_PERMISSION:
                cursor = database.query(
                        DbContract.NodePermissionEntry.TABLE,
                        projection,
                        DbContract.NodePermissionEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null,
                        null,
                        null,
                        sortOrder
                );
                break;
            case URI_CODE_NODES_WITH_NODE_PERMISSIONS:
                // A fresh builder per call holds the joined FROM clause; its query passes the
                // caller's projection, selection, args and sortOrder straight through, with no
                // grouping or having.
                queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables(JOIN_NODES_NODE_PERMISSION);
                cursor = queryBuilder.query(
                        database,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case URI_CODE_NODE_WITH_NODE_PERMISSION:
                queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables(JOIN_NODES_NODE_PERMISSION);
                // The id test names the nodes table explicitly because the join exposes a column
                // of that name from both tables; .../nodes_node_permissions/42 returns node 42
                // with its permission columns, or no row if that node has no permission row.
                cursor = queryBuilder.query(
                        database,
                        projection,
                        DbContract.NodeEntry.TABLE + "." + DbContract.NodeEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null,
                        null,
                        null,
                        sortOrder
                );
                break;
            case URI_CODE_UPLOADS:
                cursor = database.query(
                        DbContract.UploadEntry.TABLE,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case URI_CODE_UPLOAD:
                cursor = database.query(
                        DbContract.UploadEntry.TABLE,
                        projection,
                        DbContract.UploadEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null,
                        null,
                        null,
                        sortOrder
                );
                break;
            case URI_CODE_DOWNLOADS:
                cursor = database.query(
                        DbContract.DownloadEntry.TABLE,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case URI_CODE_DOWNLOAD:
                cursor = database.query(
                        DbContract.DownloadEntry.TABLE,
                        projection,
                        DbContract.DownloadEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null,
                        null,
                        null,
                        sortOrder
                );
                break;
            case URI_CODE_BANNERS:
                cursor = database.query(
                        DbContract.BannerEntry.TABLE,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case URI_CODE_BANNER:
                cursor = database.query(
                        DbContract.BannerEntry.TABLE,
                        projection,
                        DbContract.BannerEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null,
                        null,
                        null,
                        sortOrder
                );
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // The cursor watches the request URI, so a notifyChange on that URI makes it reload. No
        // notification targets the nodes_node_permissions paths, so a joined cursor watches the
        // whole provider, where the changes of its nodes and node_permissions rows are notified.
        cursor.setNotificationUri(getContext().getContentResolver(),
                uri.getPathSegments().get(0).equals(SdsProviderContract.NodesNodePermissions.PATH)
                        ? SdsProviderContract.BASE_CONTENT_URI : uri);

        // The caller owns the returned cursor and has to close it.
        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Only table paths are accepted; an item URI such as .../nodes/42, and either joined path,
        // has no case in the switch below and throws.
        long insertedId;
        Uri contentUri;
        String table;
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // The match code picks the target table and the contract URI that the new row's URI is
        // built from.
        switch (uriMatcher.match(uri)) {
            case URI_CODE_NODES:
                contentUri = SdsProviderContract.Nodes.CONTENT_URI;
                table = DbContract.NodeEntry.TABLE;
                break;
            case URI_CODE_NODE_PERMISSIONS:
                contentUri = SdsProviderContract.NodePermissions.CONTENT_URI;
                table = DbContract.NodePermissionEntry.TABLE;
                break;
            case URI_CODE_UPLOADS:
                contentUri = SdsProviderContract.Uploads.CONTENT_URI;
                table = DbContract.UploadEntry.TABLE;
                break;
            case URI_CODE_DOWNLOADS:
                contentUri = SdsProviderContract.Downloads.CONTENT_URI;
                table = DbContract.DownloadEntry.TABLE;
                break;
            case URI_CODE_BANNERS:
                contentUri = SdsProviderContract.Banners.CONTENT_URI;
                table = DbContract.BannerEntry.TABLE;
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Replace so that an existing row with the same key is overwritten
        insertedId = database.replace(
                table,
                null,
                values
        );

        // SQLiteDatabase.replace reports failure by returning -1 instead of throwing, so the
        // negative id is turned into an exception here and no notification is sent.
        if (insertedId < 0)
            throw new ProviderException("Failed to insert row into " + uri);

        Uri returnUri = SdsProviderContract.buildUri(contentUri, insertedId);
        // Observers are notified on the table URI that was passed in, and only after the row has
        // been written.
        getContext().getContentResolver().notifyChange(uri, null);

        return returnUri;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated;
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case URI_CODE_NODES:
                rowsUpdated = database.update(
                        DbContract.NodeEntry.TABLE,
                        values,
                        selection,
                        selectionArgs
                );
                break;
            // Item path: the caller's selection and args are ignored, and only rows whose id
            // equals the URI's last segment are changed.
            case URI_CODE_NODE:
                rowsUpdated = database.update(
                        DbContract.NodeEntry.TABLE,
                        values,
                        DbContract.NodeEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null
                );
                break;
            case URI_CODE_NODE_PERMISSIONS:
                rowsUpdated = database.update(
                        DbContract.NodePermissionEntry.TABLE,
                        values,
                        selection,
                        selectionArgs
                );
                break;
            case URI_CODE_NODE_PERMISSION:
                rowsUpdated = database.update(
                        DbContract.NodePermissionEntry.TABLE,
                        values,
                        DbContract.NodePermissionEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null
                );
                break;
            case URI_CODE_UPLOADS:
                rowsUpdated = database.update(
                        DbContract.UploadEntry.TABLE,
                        values,
                        selection,
                        selectionArgs
                );
                break;
            case URI_CODE_UPLOAD:
                rowsUpdated = database.update(
                        DbContract.UploadEntry.TABLE,
                        values,
                        DbContract.UploadEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null
                );
                break;
            case URI_CODE_DOWNLOADS:
                rowsUpdated = database.update(
                        DbContract.DownloadEntry.TABLE,
                        values,
                        selection,
                        selectionArgs
                );
                break;
            case URI_CODE_DOWNLOAD:
                rowsUpdated = database.update(
                        DbContract.DownloadEntry.TABLE,
                        values,
                        DbContract.DownloadEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null
                );
                break;
            case URI_CODE_BANNERS:
                rowsUpdated = database.update(
                        DbContract.BannerEntry.TABLE,
                        values,
                        selection,
                        selectionArgs
                );
                break;
            case URI_CODE_BANNER:
                rowsUpdated = database.update(
                        DbContract.BannerEntry.TABLE,
                        values,
                        DbContract.BannerEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null
                );
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Observers are told only when something changed, so an update that matches no rows leaves
        // open cursors alone.
        if (rowsUpdated != 0)
            getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted;
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case URI_CODE_NODES:
                rowsDeleted = database.delete(
                        DbContract.NodeEntry.TABLE,
                        selection,
                        selectionArgs
                );
                break;
            // Item path: removes only rows whose id equals the last URI segment, ignoring the
            // caller's selection and args.
            case URI_CODE_NODE:
                rowsDeleted = database.delete(
                        DbContract.NodeEntry.TABLE,
                        DbContract.NodeEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null
                );
                break;
            case URI_CODE_NODE_PERMISSIONS:
                rowsDeleted = database.delete(
                        DbContract.NodePermissionEntry.TABLE,
                        selection,
                        selectionArgs
                );
                break;
            case URI_CODE_NODE_PERMISSION:
                rowsDeleted = database.delete(
                        DbContract.NodePermissionEntry.TABLE,
                        DbContract.NodePermissionEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null
                );
                break;
            case URI_CODE_UPLOADS:
                rowsDeleted = database.delete(
                        DbContract.UploadEntry.TABLE,
                        selection,
                        selectionArgs
                );
                break;
            case URI_CODE_UPLOAD:
                rowsDeleted = database.delete(
                        DbContract.UploadEntry.TABLE,
                        DbContract.UploadEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null
                );
                break;
            case URI_CODE_DOWNLOADS:
                rowsDeleted = database.delete(
                        DbContract.DownloadEntry.TABLE,
                        selection,
                        selectionArgs
                );
                break;
            case URI_CODE_DOWNLOAD:
                rowsDeleted = database.delete(
                        DbContract.DownloadEntry.TABLE,
                        DbContract.DownloadEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null
                );
                break;
            case URI_CODE_BANNERS:
                rowsDeleted = database.delete(
                        DbContract.BannerEntry.TABLE,
                        selection,
                        selectionArgs
                );
                break;
            case URI_CODE_BANNER:
                rowsDeleted = database.delete(
                        DbContract.BannerEntry.TABLE,
                        DbContract.BannerEntry._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null
                );
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // A null selection deletes all rows, so observers are always notified then
        if (selection == null || rowsDeleted != 0)
            getContext().getContentResolver().notifyChange(uri, null);

        // The count lets callers tell a delete that hit nothing, which returns 0, from one that
        // removed rows.
        return rowsDeleted;
    }

}
