/*
 * Keeps file rows in an in-memory SQLite table whose column names match the MediaStore columns,
 * and writes each file's bytes to the app's cache directory. Tests call install to register it
 * under the MediaStore authority, then add to create files. Queries, openFile and getType all go
 * through the same lookup, where a numeric last path segment selects one row.
 */
package eu.symevia.cb2g.client;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's media store for the tests: files with name, size, type and bytes, queried with
 * real SQL, as the app queries MediaStore.Files.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Created in onCreate, which Robolectric runs during install, so add needs install to have run
     * first.
     */
    private SQLiteDatabase mDb;

    static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Adds a file (MEDIA_TYPE_IMAGE, _NONE ...) and gives its content URI. */
    Uri add(String name, byte[] content, String mimeType, int mediaType) throws IOException {
        // A second file with the same name overwrites the bytes on disk, though each call adds its
        // own row.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.SIZE, content.length);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        long id = mDb.insert("files", null, values);
        // The row id becomes the URI's last segment, which byId later turns back into an _id
        // condition.
        Uri uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
        // Observers of the external images URI are notified whatever the media type of the new
        // file.
        getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        return uri;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER,"
                + " mime_type TEXT, media_type INTEGER, _data TEXT)");
        return true;
    }

    private static String byId(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        // Example: for .../files/7 with selection 'media_type = 1' this gives '_id = 7 AND
        // (media_type = 1)'; a non-numeric last segment leaves the selection unchanged.
        return last.matches("\\d+") ? "_id = " + last + (selection != null ? " AND (" + selection + ")" : "") : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return mDb.query("files", projection, byId(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // Opens read-only whatever mode is asked for; a URI without a matching row throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Insert, delete and update change nothing; rows come only from add.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
