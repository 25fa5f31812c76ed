/*
 * Exposes downloaded files and staged upload files to other apps through content URIs of the form
 * downloads/<nodeId> and uploads/<fileName>. Each URI is matched to one of two codes, and every
 * entry point branches on that code. openFile maps the decoded URI path into the app's files
 * directory, opening it read-only for downloads and read-write for uploads. query returns a
 * one-row cursor with display name and size, and getType derives a MIME type from the file
 * extension. Download metadata comes from the nodes table, upload metadata from the file itself;
 * insert, update and delete do nothing.
 */
package eu.symevia.cb2g.client.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import eu.symevia.cb2g.client.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FilesProvider extends ContentProvider {
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int URI_CODE_DOWNLOAD = 100;
    private static final int URI_CODE_UPLOAD = 101;

    static {
        // The '*' wildcard matches exactly one path segment, so deeper paths under downloads or
        // uploads match neither code and are rejected as unknown.
        uriMatcher.addURI(
                FilesProviderContract.CONTENT_AUTHORITY,
                FilesProviderContract.Downloads.PATH + "/*",
                URI_CODE_DOWNLOAD
        );
        uriMatcher.addURI(
                FilesProviderContract.CONTENT_AUTHORITY,
                FilesProviderContract.Uploads.PATH + "/*",
                URI_CODE_UPLOAD
        );
    }

    private DbHelper dbHelper;
    private Context mContext;

    @Override
    public boolean onCreate() {
        mContext = getContext();
        dbHelper = new DbHelper(mContext);

        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode)
            throws FileNotFoundException {
        ParcelFileDescriptor parcelFileDescriptor;

        switch(uriMatcher.match(uri)) {
            case URI_CODE_DOWNLOAD:
                // uri.getPath() is the decoded path, for example /downloads/42, so the file
                // resolves to downloads/42 under the app's files directory.
                File readFileLocation = new File(mContext.getFilesDir(), uri.getPath());
                checkInFolder(readFileLocation, FilesProviderContract.Downloads.PATH);
                parcelFileDescriptor = ParcelFileDescriptor.open(
                        readFileLocation,
                        ParcelFileDescriptor.MODE_READ_ONLY
                );
                break;
            case URI_CODE_UPLOAD:
                File writeFileLocation = new File(mContext.getFilesDir(), uri.getPath());
                checkInFolder(writeFileLocation, FilesProviderContract.Uploads.PATH);
                parcelFileDescriptor = ParcelFileDescriptor.open(
                        writeFileLocation,
                        ParcelFileDescriptor.MODE_READ_WRITE
                );
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return parcelFileDescriptor;
    }

    // A decoded last segment may hold separators and parent references: only a file that lies in
    // the URI's own folder is opened.
    private void checkInFolder(File file, String folder) throws FileNotFoundException {
        boolean inFolder;
        try {
            String folderPath = new File(mContext.getFilesDir(), folder).getCanonicalPath();
            // Appending the separator stops a sibling such as downloadsX from passing the prefix
            // test, and it also rejects the folder itself; a path that cannot be resolved counts
            // as outside.
            inFolder = file.getCanonicalPath().startsWith(folderPath + File.separator);
        } catch (IOException e) {
            inFolder = false;
        }
        if (!inFolder) {
            throw new FileNotFoundException("Not in " + folder + ": " + file);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        switch(uriMatcher.match(uri)) {
            case URI_CODE_DOWNLOAD:
                cursor = queryDownload(uri, projection);
                break;
            case URI_CODE_UPLOAD:
                cursor = queryUpload(uri, projection);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return cursor;
    }

    private Cursor queryDownload(Uri uri, String[] projection) {
        // The id is passed as a bound argument, so a segment that is not a number simply matches
        // no row.
        String nodeId = uri.getLastPathSegment();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = DbContract.NodeEntry._ID + " = ?";
        String[] args = {nodeId};
        Cursor cursor = db.query(
                DbContract.NodeEntry.TABLE,
                DbContract.NodeEntry.PROJECTION_BASIC,
                query, args, null, null, null);

        // Defaults for a node that no longer exists: the file_gone string resource as the name, no
        // extension and size 0.
        String fileName = mContext.getString(R.string.file_gone);
        String fileExt = "";
        long fileSize = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                // Indices 2, 3 and 4 are name, extension and size in NodeEntry.PROJECTION_BASIC.
                fileName = cursor.getString(2);
                fileExt = cursor.getString(3);
                fileSize = cursor.getLong(4);
            }

            cursor.close();
        }

        // A dot is added only for a non-empty extension: name report with extension pdf gives
        // report.pdf, and with no extension just report.
        fileName += fileExt == null || fileExt.isEmpty() ? "" : ("." + fileExt);

        return createCursor(projection, fileName, fileSize);
    }

    private Cursor queryUpload(Uri uri, String[] projection) {
        File file = new File(mContext.getFilesDir(), uri.getPath());

        // The name is the last path component, and the size comes from File.length(), which is 0
        // when the file does not exist.
        return createCursor(projection, file.getName(), file.length());
    }

    private Cursor createCursor(String[] projection, String fileName, long fileSize) {
        // With no projection, callers get both supported columns in the order name, size.
        if (projection == null) {
            projection = new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE,
            };
        }

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int pos = 0;

        // Only name and size are supported; other requested columns are skipped
        for(String col : projection) {
            if(OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[pos] = OpenableColumns.DISPLAY_NAME;
                values[pos++] = fileName;
            } else if(OpenableColumns.SIZE.equals(col)) {
                cols[pos] = OpenableColumns.SIZE;
                values[pos++] = fileSize;
            }
        }

        // pos counts the matched columns: a projection of {_display_name, other, _size} fills
        // positions 0 and 1 and skips other, so both arrays are cut to length 2.
        cols = copyOf(cols, pos);
        values = copyOf(values, pos);

        // There is always exactly one row; if none of the requested columns is supported, the
        // cursor has no columns.
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);

        return cursor;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted through this provider; it always reports 0 rows.
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String type;

        switch(uriMatcher.match(uri)) {
            case URI_CODE_DOWNLOAD:
                type = getDownloadType(uri);
                break;
            case URI_CODE_UPLOAD:
                type = getUploadType(uri);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return type;
    }

    private String getDownloadType(Uri uri) {
        String nodeId = uri.getLastPathSegment();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = DbContract.NodeEntry._ID + " = ?";
        String[] args = {nodeId};
        Cursor cursor = db.query(
                DbContract.NodeEntry.TABLE,
                DbContract.NodeEntry.PROJECTION_BASIC,
                query, args, null, null, null);

        String fileExt = "";

        if (cursor != null) {
            if (cursor.moveToNext()) {
                fileExt = cursor.getString(3);
            }

            cursor.close();
        }

        return determineType(fileExt);
    }

    private String getUploadType(Uri uri) {
        File file = new File(mContext.getFilesDir(), uri.getPath());
        int dot = file.getName().lastIndexOf('.');

        // This takes the text after the last dot of the file name: a.tar.gz gives gz, and a name
        // without a dot gives an empty extension.
        return determineType(dot < 0 ? "" : file.getName().substring(dot + 1));
    }

    private String determineType(String fileExt) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);

        // Extensions that MimeTypeMap does not know fall back to the generic binary type.
        if (type == null) {
            type = "application/octet-stream";
        }

        return type;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Inserts are not handled; the method always returns null.
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private static String[] copyOf(String[] original, int newLength) {
        String[] copy = new String[newLength];
        // newLength must not exceed original.length or arraycopy throws; createCursor passes pos,
        // which never exceeds it.
        System.arraycopy(original, 0, copy, 0, newLength);

        return copy;
    }

    private static Object[] copyOf(Object[] original, int newLength) {
        Object[] copy = new Object[newLength];
        System.arraycopy(original, 0, copy, 0, newLength);

        return copy;
    }
}
