/*
 * Downloads nodes by id on request, one thread per request, and reports each task's life cycle as
 * broadcasts keyed by node id. onStartCommand reads the node id, then either cancels the task
 * stored for it or, for a download, checks the download cache provider. A FINISHED cache entry is
 * reported as finished at once and its created_at value refreshed; any other state starts a new
 * DownloadTask. The service is also the task callback, turning each callback into an EVENT_
 * broadcast that carries the node id.
 */
package eu.symevia.cb2g.client.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.rest.SdsResponseCode;

import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service implements DownloadTask.Callback {

    public static final String ACTION_DOWNLOAD = "ch.djbobo.cb2g.action.DOWNLOAD";
    public static final String ACTION_CANCEL = "ch.djbobo.cb2g.action.CANCEL";

    public static final String EVENT_CREATED = "ch.djbobo.cb2g.event.DOWNLOAD_CREATED";
    public static final String EVENT_STARTED = "ch.djbobo.cb2g.event.DOWNLOAD_STARTED";
    public static final String EVENT_PROGRESS = "ch.djbobo.cb2g.event.DOWNLOAD_PROGRESS";
    public static final String EVENT_FINISHED = "ch.djbobo.cb2g.event.DOWNLOAD_FINISHED";
    public static final String EVENT_FAILED = "ch.djbobo.cb2g.event.DOWNLOAD_FAILED";
    public static final String EVENT_CANCELED = "ch.djbobo.cb2g.event.DOWNLOAD_CANCELED";

    /**
     * Key of the node id both in incoming intents and in every outgoing broadcast.
     */
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_BYTES_READ = "BYTES_READ";
    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private static final String LOG_TAG = DownloadService.class.getSimpleName();

    private SdsApplication mApplication;
    /**
     * The started tasks by node id, so a cancel reaches the task of its node.
     */
    private final Map<Long, DownloadTask> mDownloadTasks = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (SdsApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }
        // A missing node id extra reads as 0 and is used as is.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        switch (action) {
            case ACTION_DOWNLOAD:
                // A cached download starts no new task.
                if (checkIsFileInCache(nodeId)) {
                    notifyNodeIsInCache(nodeId);
                } else {
                    startDownload(nodeId);
                }
                break;
            case ACTION_CANCEL:
                cancelDownload(nodeId);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
        return START_NOT_STICKY;
    }

    private void startDownload(long nodeId) {
        // Create and run the task
        DownloadTask downloadTask = new DownloadTask(this, mApplication, nodeId);
        mDownloadTasks.put(nodeId, downloadTask);
        // Each request gets its own thread.
        new Thread(downloadTask).start();
    }

    private void cancelDownload(long nodeId) {
        // A cancel for a node whose download was never started does nothing.
        DownloadTask downloadTask = mDownloadTasks.get(nodeId);
        if (downloadTask != null) {
            downloadTask.cancelTask();
        }
    }

    /**
     * Each callback below sends one broadcast with the node id; only started, progress and failed
     * add byte counts or an error number.
     */
    @Override
    public void onTaskCreated(long nodeId) {
        Intent intent = new Intent(EVENT_CREATED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskStarted(long nodeId, long totalBytes) {
        Intent intent = new Intent(EVENT_STARTED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        intent.putExtra(EXTRA_BYTES_TOTAL, totalBytes);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskRunning(long nodeId, long bytesRead, long bytesTotal) {
        Intent intent = new Intent(EVENT_PROGRESS);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        intent.putExtra(EXTRA_BYTES_READ, bytesRead);
        intent.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskFinished(long nodeId, long bytesTotal) {
        Intent intent = new Intent(EVENT_FINISHED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskCanceled(long nodeId) {
        Intent intent = new Intent(EVENT_CANCELED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskFailed(long nodeId, SdsResponseCode errorCode) {
        Intent intent = new Intent(EVENT_FAILED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());
        sendBroadcast(intent);
    }

    /**
     * Checks if the specified node has been downloaded already
     *
     * @return True if the node is in the download cache. Otherwise false
     */
    private boolean checkIsFileInCache(long nodeId) {
        Uri uri = SdsProviderContract.Downloads.buildUri(nodeId);
        String[] projection = SdsProviderContract.Downloads.PROJECTION_ALL;
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        int downloadCacheStatus = SdsConstants.DownloadStatus.NONE;
        if (cursor != null && cursor.moveToNext()) {
            downloadCacheStatus = cursor.getInt(2);
        }
        if (cursor != null) {
            cursor.close();
        }
        boolean downloadCacheHit;
        // 0 means no entry, 1 to 3 mean running and 5 means complete. Only 5 is a hit; any other
        // value leads to a fresh download.
        switch (downloadCacheStatus) {
            // No download cache entry
            case SdsConstants.DownloadStatus.NONE:
                Log.d(LOG_TAG, String.format("Node '%d' not in download cache.", nodeId));
                downloadCacheHit = false;
                break;
            // Download in progress: the file is not complete yet, so it is downloaded anew
            case SdsConstants.DownloadStatus.CREATED:
            case SdsConstants.DownloadStatus.STARTED:
            case SdsConstants.DownloadStatus.RUNNING:
                Log.d(LOG_TAG, String.format("Download for node '%d' not finished.", nodeId));
                downloadCacheHit = false;
                break;
            // Download completed
            case SdsConstants.DownloadStatus.FINISHED:
                Log.d(LOG_TAG, String.format("Node '%d' found in download cache.", nodeId));
                downloadCacheHit = true;
                break;
            default:
                Log.d(LOG_TAG, String.format("Download cache for node '%d' is invalid.", nodeId));
                downloadCacheHit = false;
                break;
        }
        return downloadCacheHit;
    }

    /**
     * Sends the same EVENT_FINISHED as a real completion, so receivers treat a cache hit like a
     * finished download.
     */
    private void notifyNodeIsInCache(long nodeId) {
        // Inform the UI
        Intent intent = new Intent(EVENT_FINISHED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);

        // Update the download cache
        ContentValues updateValues = new ContentValues();
        // Stores the current time in whole seconds; 12,345,678 ms divided by 1,000 gives 12,345.
        updateValues.put("created_at", System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS);
        getContentResolver().update(
                SdsProviderContract.Downloads.buildUri(nodeId),
                updateValues,
                "_id",
                new String[]{String.valueOf(nodeId)});
    }
}
