/*
 * Deletes locally stored node files on request and keeps the content provider in step with what
 * remains on disk. onHandleIntent runs each intent on the IntentService worker thread, one at a
 * time, and dispatches on its action. The cache action removes downloads and images whose node is
 * not being downloaded, the thumbnail action removes thumbnails, and the delete-all action empties
 * five folders under getFilesDir(). File names in these folders are read as node ids, which tie
 * each file to its Downloads and Nodes rows.
 */
package eu.symevia.cb2g.client.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.data.SdsProviderContract;

import java.io.File;

public class CacheService extends IntentService {
    public static final String ACTION_DELETE_CACHE = "ch.acmeclient.cb2g.action.DELETE_CACHE";
    public static final String ACTION_DELETE_THUMBNAILS = "ch.acmeclient.cb2g.action.DELETE_THUMBNAILS";
    public static final String ACTION_DELETE_ALL = "ch.acmeclient.cb2g.action.DELETE_ALL";


    public static final String EVENT_CACHE_DELETED = "ch.acmeclient.cb2g.event.CACHE_DELETED";
    public static final String EVENT_THUMBNAILS_DELETED = "ch.acmeclient.cb2g.event.THUMBNAILS_DELETED";
    private static final String LOG_TAG = CacheService.class.getSimpleName();

    public CacheService() {
        super(CacheService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();

        // Intents with any other action are ignored and no event is broadcast.
        switch (action) {
            case ACTION_DELETE_CACHE:
                handleDeleteCache();
                break;
            case ACTION_DELETE_THUMBNAILS:
                handleDeleteThumbnails();
                break;
            case ACTION_DELETE_ALL:
                handleDeleteAll();
                break;
            default:
                break;
        }
    }

    private void handleDeleteCache() {
        // Both folders hold files named by node id, so the same per-file check and database reset
        // apply to each.
        File dir = new File(getFilesDir().getAbsolutePath() + "/downloads");
        deleteCache(dir);

        dir = new File(getFilesDir().getAbsolutePath() + "/images");
        deleteCache(dir);

        // Sent once after both folders are processed, even if no file was deleted.
        Intent i = new Intent(EVENT_CACHE_DELETED);
        sendBroadcast(i);

    }

    /**
     * Each name is parsed as a node id before anything else, and a name that is not a decimal long
     * makes parseLong throw and ends the pass. A file whose node has an active download is kept.
     * The database is reset only when delete() returns true, so a file that stays on disk keeps
     * its node marked as before.
     */
    private void deleteCache(File dir) {
        for (String fileName : dir.list()) {
            long nodeId = Long.parseLong(fileName);
            if ((!isNodeDownloading(nodeId)) && (!isNodeInUse(nodeId))) {
                File file = new File(dir, fileName);
                boolean deleted = file.delete();
                if (deleted) {
                    updateDatabase(nodeId);
                    Log.d(LOG_TAG, String.format("Deleted cache file '%s'.", fileName));
                }
            }
        }
    }

    private boolean isNodeDownloading(long nodeId) {
        // Looks up the download row for the node; with no row or a null cursor the node counts as
        // not downloading.
        Cursor cursor = getContentResolver().query(SdsProviderContract.Downloads.buildUri(nodeId),
                SdsProviderContract.Downloads.PROJECTION_ALL, null, null, null);
        boolean downloading = false;
        if ((cursor != null) && (cursor.moveToNext())) {
            // Column index 2 of PROJECTION_ALL is read as the status; any status other than the
            // three below lets the file be deleted.
            int downloadStatus = cursor.getInt(2);
            // Created, started and running mean the download is still active
            downloading = ((downloadStatus == SdsConstants.DownloadStatus.CREATED)
                    || (downloadStatus == SdsConstants.DownloadStatus.STARTED)
                    || (downloadStatus == SdsConstants.DownloadStatus.RUNNING));
        }
        if (cursor != null) cursor.close();
        return downloading;
    }

    private boolean isNodeInUse(long nodeId) {
        // No node is currently treated as in use
        return false;
    }

    /**
     * The download row is removed first and the node's download_status is then set to NONE, so the
     * node no longer shows a local copy that is gone.
     */
    private void updateDatabase(long nodeId) {
        // delete download entry
        getContentResolver().delete(SdsProviderContract.Downloads.buildUri(nodeId), null, null);

        // reset download status of the node
        ContentValues values = new ContentValues();
        values.put("download_status", SdsConstants.DownloadStatus.NONE);

        getContentResolver().update(SdsProviderContract.Nodes.buildUri(nodeId), values, null, null);
    }

    private void handleDeleteThumbnails() {
        File dir = new File(getFilesDir().getAbsolutePath() + "/thumbnails");
        // Only a deleted file's name is parsed as a node id, and only that node's has_thumbnail is
        // reset, so a thumbnail that stays on disk keeps its flag.
        for (String fileName : dir.list()) {
            File file = new File(dir, fileName);

            Log.d(LOG_TAG, String.format("Deleting thumbnail file '%s'.", fileName));

            boolean deleted = file.delete();

            if (deleted) {
                long nodeId = Long.parseLong(fileName);

                ContentValues values = new ContentValues();
                values.put("has_thumbnail", SdsConstants.ThumbnailStatus.HAS_NO_THUMBNAIL);

                getContentResolver().update(SdsProviderContract.Nodes.buildUri(nodeId), values, null, null);
            }
        }

        Intent i = new Intent(EVENT_THUMBNAILS_DELETED);
        sendBroadcast(i);
    }

    /**
     * Unlike the cache action, every file goes regardless of download state, uploads and banners
     * are included, no provider rows change and no event is broadcast.
     */
    private void handleDeleteAll() {
        File dir = new File(getFilesDir().getAbsolutePath() + "/downloads");
        clearDirectory(dir);

        dir = new File(getFilesDir().getAbsolutePath() + "/uploads");
        clearDirectory(dir);

        dir = new File(getFilesDir().getAbsolutePath() + "/images");
        clearDirectory(dir);

        dir = new File(getFilesDir().getAbsolutePath() + "/thumbnails");
        clearDirectory(dir);

        dir = new File(getFilesDir().getAbsolutePath() + "/banners");
        clearDirectory(dir);
    }

    private void clearDirectory(File dir) {
        // The result of delete() is ignored, so a file that cannot be removed only shows up in the
        // log line written before the attempt.
        for (String fileName : dir.list()) {
            Log.d(LOG_TAG, String.format("Deleting file '%s/%s'.", dir.getPath(), fileName));
            File file = new File(dir, fileName);
            file.delete();
        }
    }
}
