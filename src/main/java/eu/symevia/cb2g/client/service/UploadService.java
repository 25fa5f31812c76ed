/*
 * Runs uploads one at a time on a single-thread executor, started or canceled through intents, and
 * turns each upload task's callbacks into broadcasts that carry the upload id and the file's
 * display name. onStartCommand reads the extras and either queues a new UploadTask or cancels
 * tracked tasks, which live in a map keyed by upload id from submission until they finish, fail or
 * are canceled. When a task finishes, the uploaded content is copied into the app's downloads
 * directory under its node id and recorded as a finished download. Then, by file extension, a
 * scaled copy and a thumbnail are produced for images, or only a thumbnail for videos, and file
 * key creation is requested. A temporary photo file is deleted at the end of a successful photo
 * upload.
 */
package eu.symevia.cb2g.client.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.data.FilesProviderContract;
import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.client.util.FileUtils;
import eu.symevia.cb2g.client.util.ImageUtils;
import eu.symevia.cb2g.rest.SdsResponseCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Each UploadTask receives this service as its callback, so the on-task methods below are called
 * by the tasks and decide what is broadcast and what local state is written.
 */
public class UploadService extends Service implements UploadTask.Callback {

    private static final String LOG_TAG = UploadService.class.getSimpleName();

    // Actions
    public static final String ACTION_UPLOAD = "ch.exampleco.cb2g.action.UPLOAD";
    public static final String ACTION_CANCEL = "ch.exampleco.cb2g.action.CANCEL";

    // Extras
    public static final String EXTRA_UPLOAD_ID = "UPLOAD_ID";
    public static final String EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";
    public static final String EXTRA_CLASSIFICATION = "FILE_CLASSIFICATION";
    public static final String EXTRA_RESOLUTION_STRATEGY = "RESOLUTION_STRATEGY";
    public static final String EXTRA_IS_TAKE_PHOTO_UPLOAD = "IS_PHOTO_UPLOAD";
    public static final String EXTRA_FILE_NAME = "FILE_NAME";
    public static final String EXTRA_BYTES_SEND = "BYTES_SEND";
    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    // Send events
    public static final String EVENT_CREATED = "ch.exampleco.cb2g.event.UPLOAD_CREATED";
    public static final String EVENT_STARTED = "ch.exampleco.cb2g.event.UPLOAD_STARTED";
    public static final String EVENT_PROGRESS = "ch.exampleco.cb2g.event.UPLOAD_PROGRESS";
    public static final String EVENT_FINISHED = "ch.exampleco.cb2g.event.UPLOAD_FINISHED";
    public static final String EVENT_CANCELED = "ch.exampleco.cb2g.event.UPLOAD_CANCELED";
    public static final String EVENT_FAILED = "ch.exampleco.cb2g.event.UPLOAD_FAILED";

    /**
     * JPEG quality on the 0 to 100 scale, used only when createScaledImage writes the downscaled
     * copy.
     */
    private static final int IMAGE_QUALITY = 50;

    private SdsApplication mApplication;

    // Queue, thread pool, map references
    private BlockingDeque<Runnable> mUploadTasksQueue;
    private ThreadPoolExecutor mExecutor;
    /**
     * Holds a task from startUpload until it finishes, fails or is canceled. A second upload with
     * an id already present replaces the entry, so only the newer task is then reachable through
     * cancelUpload.
     */
    private ConcurrentHashMap<Integer, UploadTask> mUploadTasksMap;

    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = (SdsApplication) getApplication();

        mUploadTasksQueue = new LinkedBlockingDeque<>();
        // Core and maximum size are both 1, so tasks run one after another in submission order
        // while the rest wait in mUploadTasksQueue; keeping that queue in a field lets
        // cancelUpload pull out a task that has not started.
        mExecutor = new ThreadPoolExecutor(
                1, 1, 1L, TimeUnit.SECONDS, mUploadTasksQueue);
        mUploadTasksMap = new ConcurrentHashMap<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started with intents, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        // Get extras
        int uploadId = intent.getIntExtra(EXTRA_UPLOAD_ID, 0);
        long parentNodeId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, 0);
        Uri uri = intent.getData();
        // Uploads without a classification extra default to public.
        int classification = intent.getIntExtra(EXTRA_CLASSIFICATION, SdsConstants.NodeClassification.PUBLIC);
        boolean isTakePhotoUpload = intent.getBooleanExtra(EXTRA_IS_TAKE_PHOTO_UPLOAD, false);
        String resolutionStrategy = intent.getStringExtra(EXTRA_RESOLUTION_STRATEGY);

        // Create and start or cancel upload task
        switch (action) {
            case ACTION_UPLOAD:
                startUpload(uploadId, parentNodeId, uri, classification, resolutionStrategy, isTakePhotoUpload);
                break;

            case ACTION_CANCEL:
                if (uploadId != 0) {
                    cancelUpload(uploadId);
                } else {
                    cancelAllUploads();
                }
                break;

            default:
                throw new UnsupportedOperationException(String.format("Unsupported action '%s'!", action));
        }

        // Don't restart the service if it gets killed
        return START_NOT_STICKY;
    }

    private void startUpload(
            int uploadId, long parentNodeId, Uri uri, int classification, String resolutionStrategy, boolean isTakePhotoUpload) {

        UploadTask task = new UploadTask(this, mApplication, uploadId, parentNodeId, uri, classification, resolutionStrategy, isTakePhotoUpload);
        // The task goes into the map before it is submitted, so a cancel intent handled right
        // after this one can already find it.
        mUploadTasksMap.put(uploadId, task);
        mExecutor.execute(task);
    }

    private void cancelUpload(int uploadId) {
        UploadTask task = mUploadTasksMap.remove(uploadId);
        // Remove the task from the queue or try to cancel its request
        if (task != null && !mUploadTasksQueue.remove(task)) {
            task.cancelTask();
        }
    }

    private void cancelAllUploads() {
        // The key set of a ConcurrentHashMap tolerates the removals cancelUpload makes during this
        // loop.
        for (Integer uploadId : mUploadTasksMap.keySet()) {
            cancelUpload(uploadId);
        }
    }

    @Override
    public void onTaskCreated(int uploadId, Uri uri) {
        String fileName = queryFileName(uri);

        Intent intent = new Intent(EVENT_CREATED);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskStarted(int uploadId, Uri uri, long bytesTotal) {
        String fileName = queryFileName(uri);

        Intent intent = new Intent(EVENT_STARTED);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskRunning(int uploadId, Uri uri, long bytesSend, long bytesTotal) {
        String fileName = queryFileName(uri);

        Intent intent = new Intent(EVENT_PROGRESS);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_BYTES_SEND, bytesSend);
        intent.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskFinished(int uploadId, Uri uri, long nodeId, long bytesTotal, boolean isTakePhotoUpload) {
        // Dropping the entry first means a later cancel for this id finds nothing and does
        // nothing.
        mUploadTasksMap.remove(uploadId);

        // Put file into file download cache
        insertIntoFileCache(nodeId, uri);

        String fileName = queryFileName(uri);
        String fileExtension = FileUtils.getExtensionFromName(fileName);
        // For example, a name whose extension maps to IMAGE gets a scaled copy and a thumbnail,
        // one mapping to VIDEO gets only a thumbnail, and any other type gets neither.
        if (FileUtils.getFileTypeFromExtension(fileExtension) == SdsConstants.FileType.IMAGE) {
            // Create a scaled version and create preview
            createScaledImage(nodeId);
            createThumbnail(nodeId);
        } else if (FileUtils.getFileTypeFromExtension(fileExtension) == SdsConstants.FileType.VIDEO) {
            // Create preview
            createThumbnail(nodeId);
        }

        // Delete temporary take photo file
        if (isTakePhotoUpload) {
            // Deletion comes after insertIntoFileCache, which still reads the content through the
            // same uri.
            deleteTakePhotoFile(uri);
        }

        // Create file keys
        createFileKeys(nodeId);

        Intent intent = new Intent(EVENT_FINISHED);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskCanceled(int uploadId, Uri uri) {
        String fileName = queryFileName(uri);

        Intent intent = new Intent(EVENT_CANCELED);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskFailed(int uploadId, Uri uri, SdsResponseCode error) {
        mUploadTasksMap.remove(uploadId);

        String fileName = queryFileName(uri);

        Intent intent = new Intent(EVENT_FAILED);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // The response code travels as its number, since the broadcast extra holds an int.
        intent.putExtra(EXTRA_ERROR_CODE, error.getNumber());
        sendBroadcast(intent);
    }

    /**
     * Asks the content resolver for the display name. A SecurityException is logged and leaves the
     * cursor null, which, like an empty result or a null name, falls back to the uri's last path
     * segment.
     */
    private String queryFileName(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = mApplication.getContentResolver().query(
                    uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        String fileName = null;
        // On a fresh cursor moveToNext moves to the first row; only that row is read.
        if (cursor != null && cursor.moveToNext()) {
            fileName = cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        // If the display name can't be resolved, just take the last path segment.
        if (fileName == null) {
            fileName = FileUtils.getFileNameFromPath(uri.getLastPathSegment());
        }
        return fileName;
    }

    /**
     * Copies the uploaded file into the download cache and marks it as downloaded in the
     * {@link SdsProviderContract.Downloads} and the node entry.
     *
     * @param nodeId The node identifier for the downloaded file.
     * @param uri    The content uri of the uploaded file that shall be read.
     */
    private void insertIntoFileCache(long nodeId, Uri uri) {
        // The copy is named by node id, so node 42 ends up as downloads/42 under the app's files
        // directory; createScaledImage relies on that same path.
        File cacheDirectory = new File(mApplication.getFilesDir().getAbsolutePath() + "/downloads");
        File newFile = new File(cacheDirectory, Long.toString(nodeId));

        long totalBytes = 0;

        InputStream inputStream = null;
        OutputStream outputStream = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            // When no descriptor is returned, the method logs and returns before any database row
            // is written.
            parcelFileDescriptor = mApplication.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor == null) {
                Log.e(LOG_TAG, String.format("File IO error at opening file from uri '%s'!", uri));
                return;
            }

            // When the size can't be determined, getStatSize yields -1, and that value is what
            // gets stored as bytes read and total below.
            totalBytes = parcelFileDescriptor.getStatSize();
            inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());

            outputStream = new FileOutputStream(newFile.getAbsolutePath());
            byte[] buffer = new byte[8192];
            int readBytes;
            // Copies in 8 KiB chunks until read returns -1 at end of stream.
            while ((readBytes = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readBytes);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error at reading image from uri '%s'! " +
                    "(Exception message: %s)", uri, e.getMessage()));
            // The finally block still runs and closes everything, but no download row or node
            // status is written for a failed copy.
            return;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                // A stream on a descriptor leaves the descriptor open.
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (IOException ignored) {
            }
        }

        // Set download complete
        ContentValues values = new ContentValues();
        // The download row reuses the node id as its key, matching the cached file's name.
        values.put("_id", nodeId);
        // The node row below is set to the same status, so both entries stay in step.
        values.put("status", SdsConstants.DownloadStatus.FINISHED);
        // Stored as whole seconds since the epoch, not milliseconds.
        values.put("created_at", System.currentTimeMillis() / 1000);
        values.put("bytes_read", totalBytes);
        values.put("bytes_total", totalBytes);
        values.putNull("error_code");

        mApplication.getContentResolver().insert(SdsProviderContract.Downloads.CONTENT_URI, values);

        // Update the passed nodeId entry
        values = new ContentValues();
        values.put("download_status", SdsConstants.DownloadStatus.FINISHED);
        Uri nodeUri = SdsProviderContract.Nodes.buildUri(nodeId);
        mApplication.getContentResolver().update(nodeUri, values, null, null);
    }

    /**
     * Stores a copy of the cached file, scaled down to the screen size, in the image cache dir.
     *
     * @param id The identifier used as filename.
     */
    private void createScaledImage(long id) {
        // Get device screen dimensions
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int devicePixelsWidth = dm.widthPixels;
        int devicePixelsHeight = dm.heightPixels;
        int devicePixels = -1;
        // The longer screen side is the target size, so a 1080 by 1920 display gives 1920 in
        // either orientation.
        if (devicePixelsHeight > devicePixelsWidth) {
            devicePixels = devicePixelsHeight;
        } else {
            devicePixels = devicePixelsWidth;
        }

        // Read image into byte array
        File cacheDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/downloads");
        File file = new File(cacheDir, Long.toString(id));
        byte[] imageDataArray = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            inputStream = new FileInputStream(file.getAbsolutePath());

            byteArrayOutputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[8192];
            // The whole cached file is read into memory, since the scaling helper takes a byte
            // array.
            for (int readBytes; (readBytes = inputStream.read(buffer)) != -1; ) {
                byteArrayOutputStream.write(buffer, 0, readBytes);
            }
            imageDataArray = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error while reading image '%d'!", id), e);
            return;
        } finally {
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
        }

        // Scale image down to the screen size and compress it into file
        Bitmap bitmap = ImageUtils.getScaledDownBitmap(imageDataArray, devicePixels);
        // A null bitmap, meaning the bytes could not be decoded, ends the method before anything
        // is written to the images directory.
        if (bitmap == null) {
            // If the bitmap is corrupt return
            Log.e(LOG_TAG, String.format("Image '%d' is corrupt! ", id));
            return;
        }

        File scaledImageDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/images");
        // The scaled copy uses the same node id name as the cached original, only in the images
        // directory.
        file = new File(scaledImageDir, Long.toString(id));
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file.getAbsolutePath());
            // compress reports failure by returning false instead of throwing, so that case is
            // only logged and the output file is still closed.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, outputStream)) {
                Log.e(LOG_TAG, String.format("Error while compressing image '%d'!", id));
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error at writing image '%d'!", id), e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private void createThumbnail(long nodeId) {
        // The thumbnail is made by a separate service from the node's download entry, so this call
        // returns before the thumbnail exists.
        Intent intent = new Intent(this, ThumbnailService.class);
        intent.setAction(ThumbnailService.ACTION_CREATE_FROM_URI);
        intent.putExtra("NODE_ID", nodeId);
        intent.setData(FilesProviderContract.Downloads.buildUri(nodeId));
        startService(intent);
    }

    private void createFileKeys(long nodeId) {
        // Key creation is likewise handed to another service by node id alone and runs outside
        // this upload's flow.
        Intent intent = new Intent(this, FileKeyCreatorService.class);
        intent.setAction(FileKeyCreatorService.ACTION_CREATE);
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }

    private void deleteTakePhotoFile(Uri uri) {
        // Only the uri's last path segment is used, so a uri ending in img.jpg deletes
        // uploads/img.jpg under the app's files directory. delete returns false when nothing was
        // removed, and only a successful deletion is logged.
        String fileName = uri.getLastPathSegment();
        File uploadsDirectory = new File(getFilesDir().getAbsolutePath() + "/uploads");
        File takePhotoFile = new File(uploadsDirectory, fileName);
        boolean deleted = takePhotoFile.delete();
        if (deleted) {
            Log.d(LOG_TAG, String.format("Successfully deleted temporary '%s'", uri));
        }
    }

}
