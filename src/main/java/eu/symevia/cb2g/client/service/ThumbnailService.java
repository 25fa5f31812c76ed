package eu.symevia.cb2g.client.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.SdsConstants.FileType;
import eu.symevia.cb2g.client.SdsConstants.SortMethod;
import eu.symevia.cb2g.client.data.SdsProviderContract.Nodes;
import eu.symevia.cb2g.client.util.DbUtils;
import eu.symevia.cb2g.client.util.FileUtils;
import eu.symevia.cb2g.client.util.ImageUtils;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.SdsService;
import eu.symevia.cb2g.rest.model.DownloadToken;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Creates thumbnails for nodes, either from a local image/video URI or by downloading a folder's
 * children. It stores them under files/thumbnails/<nodeId> and records the state in has_thumbnail:
 * 0 none, 1 stored, -1 corrupt.
 */
public class ThumbnailService extends Service {

    private static final String LOG_TAG = ThumbnailService.class.getSimpleName();

    public static final String ACTION_CREATE_FROM_DOWNLOAD =
            "org.example.cb2g.action.CREATE_FROM_DOWNLOAD";
    public static final String ACTION_CREATE_FROM_URI = "org.example.cb2g.action.CREATE_FROM_URI";
    public static final String ACTION_CANCEL = "org.example.cb2g.action.CANCEL";
    public static final String EVENT_CREATION_FAILED = "org.example.cb2g.event.CREATION_FAILED";
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    /**
     * Target size handed to ImageUtils.getScaledDownBitmap for both the local and the download
     * path.
     */
    private static final int THUMBNAIL_SIZE = 300;

    /**
     * JPEG quality on the 0–100 scale. It is ignored when the thumbnail is stored as PNG.
     */
    private static final int THUMBNAIL_QUALITY = 60;


    private SdsApplication mApplication;
    private DownloadThread mDownloadThread;


    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = (SdsApplication) getApplication();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Only started via intents; binding is not supported.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // 1. Get data
        final String action = intent.getAction();
        // Every start intent must carry one of the three actions. A missing or unknown action
        // throws and does not start any work.
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        // A missing extra reads as 0. For ACTION_CANCEL that means every download is stopped.
        final long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        final Uri data = intent.getData();

        // 2. Start action
        switch (action) {
            // Start thumbnail download for the folder
            case ACTION_CREATE_FROM_DOWNLOAD: {
                startDownload(nodeId);
                break;
            }
            // Create thumbnail from local file
            case ACTION_CREATE_FROM_URI: {
                createFromLocalFile(nodeId, data);
                break;
            }
            case ACTION_CANCEL: {
                cancelDownload(nodeId);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        // A killed service is not restarted with a null intent, which would otherwise reach
        // getAction() above.
        return START_NOT_STICKY;
    }


    /**
     * Starts thumbnail download for the given node id.
     *
     * @param nodeId The node id of the node to download the thumbnail for.
     */
    private synchronized void startDownload(long nodeId) {

        // Check download settings (connection type 0 is a mobile connection)
        if (mApplication.getConnectionType() == 0
                && !mApplication.getSettings().isThumbnailDownloadMobile()) {
            return;
        }

        // Start download
        Log.d(LOG_TAG, String.format("Starting thumbnails download for node '%d'.", nodeId));
        // A live thread takes the new folder onto its stack. If the thread is null or finished, a
        // new one is created.
        if (mDownloadThread != null && !mDownloadThread.isFinished()) {
            // Download thread is running
            mDownloadThread.enqueueNodeId(nodeId);
        } else {
            // Download thread is not running
            mDownloadThread = new DownloadThread();
            // The id is pushed before start() so that run() never sees an empty stack and finishes
            // at once. A Thread cannot be started twice, which is why a finished thread is
            // replaced rather than restarted.
            mDownloadThread.enqueueNodeId(nodeId);
            mDownloadThread.start();
        }

    }


    /**
     * Cancels the download for the given node. If the node id is 0, then all downloads are aborted.
     *
     * @param nodeId The node id of the node to which the thumbnail was downloaded, or 0 for all
     *               downloads.
     */
    private void cancelDownload(long nodeId) {

        Log.d(LOG_TAG, String.format("Stopping thumbnails download for node '%d'.", nodeId));
        if (mDownloadThread != null && !mDownloadThread.isFinished()) {
            // A non-zero id only removes that folder from the queue. 0 interrupts the worker and
            // drops the reference, so the next start request builds a fresh thread.
            if (nodeId != 0) {
                mDownloadThread.dequeueNodeId(nodeId);
            } else {
                mDownloadThread.interrupt();
                mDownloadThread = null;
            }
        }

    }


    /**
     * Creates a thumbnail from a local file.
     *
     * @param nodeId The node id to add the thumbnail for.
     * @param uri    The uri of the local image.
     */
    private void createFromLocalFile(long nodeId, Uri uri) {

        // Start thread
        new UriThread(nodeId, uri).start();

    }


    /**
     * Tags the thumbnail of the node with the given node id as corrupted.
     *
     * @param nodeId The node id of the node to tag.
     */
    private void tagAsCorrupted(long nodeId) {

        // Put values
        final ContentValues values = new ContentValues();
        values.put("has_thumbnail", SdsConstants.ThumbnailStatus.CORRUPTED_IMAGE);
        getContentResolver()
                .update(Nodes.buildUri(nodeId), values, "_id",
                        new String[]{String.valueOf(nodeId)});

    }


    /**
     * Receivers get the node id and the numeric response code under the two EXTRA keys.
     */
    private void sendErrorBroadcast(long nodeId, SdsResponseCode code) {

        final Intent intent = new Intent(EVENT_CREATION_FAILED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(intent);

    }


    /**
     * Abstract thumbnail action thread class.
     */
    private abstract class ThumbnailThread extends Thread {

        /**
         * Checks if the node is encrypted.
         *
         * @param nodeId The node id of the node to check.
         * @return Returns true if the node is encrypted, false if not.
         */
        protected boolean isNodeEncrypted(long nodeId) {

            final Cursor cursor = getContentResolver().query(
                    Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null, null);

            boolean isEncrypted = false;

            // If the node has no row, it is treated as not encrypted.
            if (cursor != null && cursor.moveToNext()) {
                // Column 9 holds the encryption flag
                isEncrypted = cursor.getInt(9) > 0;
            }

            if (cursor != null) {
                cursor.close();
            }

            return isEncrypted;

        }


        /**
         * Checks if there is space available on the used storage.
         *
         * @return Returns true if there is enough space available, false otherwise.
         */
        protected boolean checkIsSpaceAvailable() {

            final File path = getFilesDir();
            // More than 100000 bytes must be free on the partition that holds the app's files
            // directory. At exactly 100000 bytes the check fails.
            return path.getFreeSpace() > 100000L;

        }


        /**
         * Stores the given thumbnail as a file.
         *
         * @param nodeId  The node id of the node to store the thumbnail for.
         * @param bitmap The image content as bitmap.
         * @return Returns true if storage was successful, false if not.
         */
        protected boolean storeFile(long nodeId, Bitmap bitmap) {

            // 1. Create output file
            final File path = new File(
                    mApplication.getFilesDir().getAbsolutePath() + "/thumbnails");
            // The file is named by node id, e.g. node 42 goes to <files>/thumbnails/42. The open
            // below truncates any earlier thumbnail. If the thumbnails directory is absent, the
            // open throws and false is returned.
            final File file = new File(path, Long.toString(nodeId));

            // 2. Write the file
            OutputStream os = null;
            boolean isSuccessful = false;

            try {
                os = new FileOutputStream(file.getAbsolutePath(), false);
                // Bitmaps with alpha are stored as PNG to keep transparency, and all others as
                // JPEG at quality 60. For example, a PNG with an alpha channel stays PNG, and
                // THUMBNAIL_QUALITY has no effect on it.
                isSuccessful = bitmap.compress(bitmap.hasAlpha()
                        ? CompressFormat.PNG : CompressFormat.JPEG, THUMBNAIL_QUALITY, os);
            } catch (IOException e) {
                Log.e(LOG_TAG, String.format(
                        "File IO error at writing thumbnail for node '%d'! " +
                                "(Exception message: %s)", nodeId, e.getMessage()));
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) { /* Can be ignored */ }
            }

            return isSuccessful;

        }


        /**
         * Updates the database.
         *
         * @param nodeId            The id of the node to update the database entry from.
         * @param thumbnailStatus The new has_thumbnail value.
         * @return Returns true if the update was successful, false if not.
         */
        protected boolean updateDatabase(long nodeId, int thumbnailStatus) {

            // Store thumbnail state within database
            final ContentValues values = new ContentValues();
            values.put("has_thumbnail", thumbnailStatus);

            int rows = mApplication.getContentResolver()
                    .update(Nodes.buildUri(nodeId), values, null, null);

            // false only means no row matched. The thumbnail file is kept either way.
            return rows > 0;

        }

    }


    /**
     * Create thumbnail from local file thread class.
     */
    private class UriThread extends ThumbnailThread {

        private long mNodeId;
        private Uri mUri;


        public UriThread(long nodeId, Uri uri) {
            mNodeId = nodeId;
            mUri = uri;
        }


        @Override
        public void run() {

            // 1. Check whether node is encrypted
            if (isNodeEncrypted(mNodeId)) {
                // Tried to create a thumbnail from an encrypted file.
                return;
            }

            // 2. Check space available
            if (!checkIsSpaceAvailable()) {
                // Not enough free disk space.
                sendErrorBroadcast(mNodeId, SdsResponseCode.FS_NOT_ENOUGH_FREE_SPACE);
                return;
            }

            // 3. Read image/video
            final String mimeType = mApplication.getContentResolver().getType(mUri);
            final FileType fileType = FileUtils.getFileTypeFromMimeType(mimeType);

            byte[] readContent = null;
            if (fileType == FileType.IMAGE) {
                readContent = readImage(mNodeId, mUri);
            } else if (fileType == FileType.VIDEO) {
                readContent = readVideoFrame(mNodeId, mUri);
            }

            // The readers have already broadcast any error. An interrupted read returns here
            // silently and leaves has_thumbnail unchanged.
            if (readContent == null) {
                // File/frame could not be read. Unable to create thumbnail.
                return;
            }

            // 4. Scale down
            final Bitmap bitmap = ImageUtils.getScaledDownBitmap(readContent, THUMBNAIL_SIZE);
            // Bytes that cannot be decoded are recorded as -1 in has_thumbnail, and
            // FS_FILE_CORRUPT is broadcast.
            if (bitmap == null) {

                boolean updatedDataBase = updateDatabase(mNodeId, -1);
                if (!updatedDataBase) {
                    Log.e(LOG_TAG, String.format("Error at updating database of node '%d'!",
                            mNodeId));
                }

                Log.e(LOG_TAG, String.format("Image of node '%d' is corrupt!", mNodeId));
                sendErrorBroadcast(mNodeId, SdsResponseCode.FS_FILE_CORRUPT);

            } else {

                // 5. Store thumbnail file
                boolean storedFile = storeFile(mNodeId, bitmap);
                if (!storedFile) {

                    Log.e(LOG_TAG, String.format("File IO error at writing thumbnail of node '%d'!",
                            mNodeId));
                    sendErrorBroadcast(mNodeId, SdsResponseCode.FS_FILE_CORRUPT);

                } else {

                    // 6. Store thumbnail state within database
                    boolean updatedDataBase = updateDatabase(mNodeId, SdsConstants.ThumbnailStatus.HAS_THUMBNAIL);
                    if (!updatedDataBase) {
                        Log.e(LOG_TAG, String.format("Error at updating database of node '%d'!",
                                mNodeId));
                    }

                }

            }

        }


        /**
         * Reads a local image.
         *
         * @param nodeId The node id of the node to read.
         * @param uri    The uri to the local image.
         * @return Returns the image as byte array.
         */
        private byte[] readImage(long nodeId, Uri uri) {

            InputStream is = null;
            byte[] readContent = null;

            try {

                // 1. Try to open input stream
                Log.d(LOG_TAG, String.format("Started reading image '%d'.", nodeId));
                is = getContentResolver().openInputStream(uri);

                // 2. Read image
                ByteArrayOutputStream os = null;
                try {

                    os = new ByteArrayOutputStream();
                    byte[] readBytes = new byte[8192];
                    int readLength;

                    // If openInputStream gave no stream, the loop is skipped and an empty byte
                    // array is returned.
                    while (is != null) {
                        readLength = is.read(readBytes);
                        if (readLength == -1) {
                            break;
                        }
                        os.write(readBytes, 0, readLength);
                        // Checked after each 8 KB chunk. On a cancel the partial content is thrown
                        // away and null is returned, with no broadcast.
                        if (isInterrupted()) {
                            return null;
                        }
                    }

                    Log.d(LOG_TAG, String.format("Successfully read image '%d'.", nodeId));
                    readContent = os.toByteArray();

                } catch (IOException e) {
                    // File IO error while reading image.
                    Log.e(LOG_TAG, String.format("File IO error while reading image '%d'! " +
                            "(Exception message: %s)", nodeId, e.getMessage()));
                    sendErrorBroadcast(nodeId, SdsResponseCode.FS_FILE_READ_FAILED);
                } finally {
                    // 3. Close input stream
                    try {
                        if (os != null) {
                            os.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) { /* Can be ignored */ }
                }

            } catch (FileNotFoundException e) {
                // Source image could not be opened.
                Log.e(LOG_TAG, String.format("File IO error while reading image '%d'! " +
                        "(Exception message: %s)", nodeId, e.getMessage()));
                // openInputStream throws FileNotFoundException outside the inner try, so the inner
                // IOException catch never sees it.
                sendErrorBroadcast(nodeId, SdsResponseCode.FS_FILE_READ_FAILED);
                return null;
            }

            return readContent;

        }


        /**
         * Reads a frame from a local video.
         *
         * @param nodeId The node id of the node to read.
         * @param uri    The uri to the local video.
         * @return Returns the frame as a byte array.
         */
        private byte[] readVideoFrame(long nodeId, Uri uri) {

            Log.d(LOG_TAG, String.format("Started reading frame from video '%d'.", nodeId));
            byte[] readContent = null;
            MediaMetadataRetriever retriever = null;

            try {

                retriever = new MediaMetadataRetriever();

                // Set data source local file
                retriever.setDataSource(mApplication, uri);

                // Check for video
                final String hasVideo = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                // extractMetadata returns null when there is no video track, so the constant goes
                // first to keep the comparison null-safe. Such a file is tagged -1 so it is not
                // picked up again.
                if (!"yes".equals(hasVideo)) {
                    // File is not a video file.
                    Log.e(LOG_TAG, String.format("File '%d' is no video file!", nodeId));
                    tagAsCorrupted(nodeId);
                    return null;
                }

                // Get video frame
                Bitmap bitmap = retriever.getFrameAtTime();
                if (bitmap == null) {
                    // Frame could not be retrieved.
                    Log.e(LOG_TAG, String.format("File IO error while retrieving frame of video " +
                            "'%d'!", nodeId));
                    sendErrorBroadcast(nodeId, SdsResponseCode.FS_FILE_READ_FAILED);
                    return null;
                }

                // Log
                Log.d(LOG_TAG, String.format("Successfully read frame from video '%d'.", nodeId));

                // Write frame to byte array
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Same as for downloads: the frame becomes PNG bytes so getScaledDownBitmap can
                // take it like an image file.
                bitmap.compress(CompressFormat.PNG, 100, os);
                readContent = os.toByteArray();

            } catch (Exception e) {
                // Unknown error.
                Log.e(LOG_TAG, String.format("Unknown error while retrieving frame from video" +
                        " '%d'! (Exception message: %s)", nodeId, e.getMessage()));
                sendErrorBroadcast(nodeId, SdsResponseCode.UNKNOWN);
            } finally {
                // release() frees the retriever's native resources on every path, including the
                // early returns and exceptions above.
                if (retriever != null) {
                    try {
                        // Declared to throw since API 29; the retriever is done with either way.
                        retriever.release();
                    } catch (IOException e) {
                        Log.w(LOG_TAG, "Release of the retriever failed!", e);
                    }
                }
            }

            return readContent;

        }

    }


    /**
     * Download thumbnail thread class.
     */
    private class DownloadThread extends ThumbnailThread {

        private SdsService mService;
        private Stack<Long> mNodeIds;
        private boolean mIsFinished;


        public DownloadThread() {
            mNodeIds = new Stack<Long>();
            mService = mApplication.getSdsService();
            mIsFinished = false;
        }


        /**
         * Adds a node id to the queue.
         *
         * @param nodeId The node id for add.
         */
        public void enqueueNodeId(long nodeId) {
            // Stack is LIFO, so the folder enqueued last is worked on first. run() peeks rather
            // than pops, so the id stays on the stack until its folder is finished.
            mNodeIds.push(nodeId);
        }


        /**
         * Removes a node id from the queue.
         *
         * @param nodeId The node id to remove.
         */
        public void dequeueNodeId(long nodeId) {
            // Boxing selects remove(Object), so this removes a node id rather than an index, and
            // only its first occurrence. An id that is not queued leaves the stack unchanged.
            mNodeIds.remove(nodeId);
        }


        /**
         * States whether the download thread has finished.
         *
         * @return Returns true if the download thread has finished, false if not.
         */
        public boolean isFinished() {
            return mIsFinished;
        }


        @Override
        public void run() {

            // 1. Loop
            boolean isInterrupted = false;
            boolean hasFailed = false;
            // Ends when the stack is empty, on a cancel or a connection/setting change, or when a
            // single thumbnail fails hard. In all three cases mIsFinished is set afterwards, so
            // the next start request creates a new thread.
            while (!mNodeIds.isEmpty() && !isInterrupted && !hasFailed) {

                // 2. Check whether node is encrypted
                final long nodeId = mNodeIds.peek();
                // Encrypted folders are dropped from the queue without a query or a broadcast.
                if (isNodeEncrypted(nodeId)) {
                    // Node can not have a thumbnail.
                    mNodeIds.remove(nodeId);
                    continue;
                }

                // 3. Get sort method of node
                final SortMethod sortMethod = mApplication.getGlobals().getSortMethod();

                // 4. Get all images within folder
                final List<Node> nodeIds = getImageIds(nodeId, sortMethod);

                // 5. For each: Create thumbnail
                boolean hasChangedActiveNode = false;
                for (Node node : nodeIds) {

                    // Download the thumbnail
                    hasFailed = !createThumbnail(node);
                    // A false result (no space, download failed three times, or the file write
                    // failed) stops the whole queue, not just this folder.
                    if (hasFailed) {
                        break;
                    }

                    // Interrupt
                    if (interrupted()) {
                        Log.d(LOG_TAG, "Thumbnail creation was canceled!");
                        isInterrupted = true;
                        break;
                    }

                    // Check download settings (connection type 0 is a mobile connection)
                    if (mApplication.getConnectionType() == 0
                            && !mApplication.getSettings().isThumbnailDownloadMobile()) {
                        // Checked again after every thumbnail, so a switch to a mobile connection
                        // partway through a folder stops the run if mobile downloads are not
                        // allowed.
                        Log.d(LOG_TAG, "Thumbnail creation was canceled! " +
                                "(Connectivity or setting changed.)");
                        isInterrupted = true;
                        break;
                    }

                    // Check whether current node queue was changed (a cancel may have emptied it)
                    if (mNodeIds.isEmpty() || nodeId != mNodeIds.peek()) {
                        hasChangedActiveNode = true;
                        break;
                    }

                    // Check whether sort method was changed
                    if (sortMethod != mApplication.getGlobals().getSortMethod()) {
                        // A changed sort method leaves the folder on the stack, so the same folder
                        // is queried again in the new order.
                        hasChangedActiveNode = true;
                        break;
                    }

                }

                // 6. Remove node id from stack
                if (!hasChangedActiveNode) {
                    // The long is boxed, so Stack.remove(Object) is called, not remove(int index).
                    // It removes only the first, oldest occurrence; if the same folder was pushed
                    // twice, one entry stays and is visited again, and that pass finds only
                    // children still at has_thumbnail 0.
                    mNodeIds.remove(nodeId);
                }

            }

            mIsFinished = true;

        }


        /**
         * Returns all node ids of the children of the given node which have no thumbnail and are
         * supported node types.
         *
         * @param parentNodeId The parent node id to get the children from.
         * @param sortMethod   The sort method for sorting to children.
         * @return Returns a list of {@link Node} objects of the children's node ids,
         * fulfilling the criteria.
         */
        private List<Node> getImageIds(long parentNodeId, SortMethod sortMethod) {

            // 1. Create selection string
            final String selection = "parent_id = " + parentNodeId + " AND "
                    + "extension IN ("
                    + DbUtils.toSelectionString(SdsConstants.SupportedFileExtensions.IMAGE)
                    + ","
                    + DbUtils.toSelectionString(SdsConstants.SupportedFileExtensions.VIDEO)
                    + ") AND "
                    + "has_thumbnail = 0";

            // 2. Get all image nodes of the parent folder
            final Cursor cursor = getContentResolver().query(Nodes.CONTENT_URI,
                    Nodes.PROJECTION_BASIC, selection, null,
                    getSortOrderString(sortMethod));

            // The selection keeps only direct children of the folder that have a supported image
            // or video extension and has_thumbnail = 0. Nodes already marked 1 (stored) or -1
            // (corrupt) are never returned.
            List<Node> imageIds = new ArrayList<Node>();

            while (cursor != null && cursor.moveToNext()) {

                // 3. Add node id (column 0: id, column 3: extension)
                final long id = cursor.getLong(0);
                final String extension = cursor.getString(3);
                final FileType fileType = FileUtils.getFileTypeFromExtension(extension);
                imageIds.add(new Node(id, fileType));

            }

            if (cursor != null) {
                cursor.close();
            }

            return imageIds;

        }


        /**
         * Translates a {@link SortMethod} into a database sort order string.
         *
         * @param sortMethod The sort method to translate.
         * @return Returns the sort string.
         */
        private String getSortOrderString(SortMethod sortMethod) {

            final String sortOrder;

            // The children are processed in the same order as the chosen sort method. Any unknown
            // method falls back to name order.
            switch (sortMethod) {
                case EXTENSION:
                    sortOrder = "extension ASC";
                    break;
                case LAST_MODIFIED:
                    sortOrder = "changed_at DESC";
                    break;
                case NAME:
                    sortOrder = "name ASC";
                    break;
                case SIZE_USED:
                    sortOrder = "size DESC";
                    break;
                default:
                    sortOrder = "name ASC";
            }

            return sortOrder;

        }


        /**
         * Downloads and creates a thumbnail.
         *
         * @param node The node to create the thumbnail for.
         * @return Returns false if the thumbnail creation failed, true otherwise.
         */
        private boolean createThumbnail(Node node) {

            final long nodeId = node.nodeId;
            final FileType fileType = node.fileType;

            // 1. Check space availability
            if (!checkIsSpaceAvailable()) {
                sendErrorBroadcast(nodeId, SdsResponseCode.FS_NOT_ENOUGH_FREE_SPACE);
                return false;
            }

            // 2. Download image/video frame
            byte[] readContent = null;
            int retries = 0;
            // There are at most three attempts. After each failed attempt the thread waits retries
            // seconds, so 0 s, then 1 s, then 2 s; after the third failure retries reaches 3 and
            // the loop ends with readContent still null.
            do {

                if (fileType == FileType.IMAGE) {
                    readContent = downloadImage(nodeId);
                } else if (fileType == FileType.VIDEO) {
                    readContent = downloadVideoFrame(nodeId);
                }

                if (readContent == null) {

                    // Wait
                    Log.d(LOG_TAG, String.format("Next retry in %d seconds.", retries));
                    try {
                        Thread.sleep(retries * DateUtils.SECOND_IN_MILLIS);
                        retries++;
                    } catch (InterruptedException e) {
                        // Setting the interrupt flag again and returning true (not a failure) lets
                        // the caller's interrupted() check end the run loop quietly, with no error
                        // broadcast. A read loop that returned null because of an interrupt also
                        // ends up here, because sleep() throws at once while the flag is set.
                        interrupt();
                        return true;
                    }

                }
            } while (readContent == null && retries < 3);

            if (readContent == null) {
                // File/frame could not be read. Unable to create thumbnail.
                return false;
            }

            // 3. Scale down
            final Bitmap bitmap = ImageUtils.getScaledDownBitmap(readContent, THUMBNAIL_SIZE);
            if (bitmap == null) {

                boolean updatedDataBase = updateDatabase(nodeId, -1);
                if (!updatedDataBase) {
                    Log.e(LOG_TAG, String.format("Error at updating database of node '%d'!",
                            nodeId));
                }

                Log.e(LOG_TAG, String.format("Image of node '%d' is corrupt!", nodeId));
                sendErrorBroadcast(nodeId, SdsResponseCode.FS_FILE_CORRUPT);
                // A corrupt image counts as handled, not as a failure. It is stored with
                // has_thumbnail -1 so later folder queries skip it, and the loop goes on with the
                // next node.
                return true;

            }

            // 4. Store thumbnail file
            boolean storedFile = storeFile(nodeId, bitmap);
            if (!storedFile) {

                Log.e(LOG_TAG, String.format("File IO error at writing thumbnail of node '%d'!",
                        nodeId));
                sendErrorBroadcast(nodeId, SdsResponseCode.FS_FILE_CORRUPT);
                return false;

            }

            // 5. Store thumbnail state within database
            boolean updatedDataBase = updateDatabase(nodeId, SdsConstants.ThumbnailStatus.HAS_THUMBNAIL);
            if (!updatedDataBase) {
                Log.e(LOG_TAG, String.format("Error at updating database of node '%d'!",
                        nodeId));
            }

            return true;

        }


        /**
         * Downloads an image.
         *
         * @param nodeId The node id of the node to download.
         * @return Returns the image as byte array.
         */
        private byte[] downloadImage(long nodeId) {

            // Prepare result
            byte[] result = null;
            InputStream is = null;
            Call<ResponseBody> downloadCall;

            // 1. Prepare download
            final String authToken = mApplication.getAuthToken();
            downloadCall = mService.downloadFile(authToken, null, nodeId);

            try {

                // 2. Start download
                Response<ResponseBody> response = downloadCall.execute();

                // 3. Check HTTP response status code
                if (!response.isSuccessful()) {
                    final SdsResponseCode code = ErrorResponseParser
                            .parseFileDownloadError(response);
                    Log.e(LOG_TAG, String.format("Download of image '%d' failed with '%d'!",
                            nodeId, code.getNumber()));
                    sendErrorBroadcast(nodeId, code);
                    return null;
                }

                // 4. Get response input stream
                Log.d(LOG_TAG, String.format("Started download of image '%d'.", nodeId));
                is = new BufferedInputStream(response.body().byteStream());

                // 5. Start reading data
                ByteArrayOutputStream os = null;
                try {

                    os = new ByteArrayOutputStream();
                    byte[] readBytes = new byte[8192];

                    while (true) {
                        int readLength = is.read(readBytes);
                        if (readLength == -1) {
                            break;
                        }
                        os.write(readBytes, 0, readLength);
                        // Same per-chunk cancel check as for local reads; the null return then
                        // reaches the retry sleep with the interrupt flag set.
                        if (isInterrupted()) {
                            return null;
                        }
                    }

                    Log.d(LOG_TAG, String.format("Successfully downloaded image '%d'.", nodeId));
                    result = os.toByteArray();

                } catch (InterruptedIOException e) {
                    // InterruptedIOException is a subclass of IOException, so it has to be caught
                    // first. Restoring the interrupt flag makes the retry sleep in createThumbnail
                    // throw, which turns the cancel into a quiet stop rather than a network error
                    // broadcast.
                    interrupt();
                } catch (IOException e) {
                    // Network IO error at download.
                    Log.e(LOG_TAG, String.format("Network IO error at download of image '%d'! " +
                            "(Exception message: %s)", nodeId, e.getMessage()));
                    sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                } finally {

                    // 6. Close output stream
                    try {
                        if (os != null) {
                            os.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) { /* Can be ignored */ }

                }

            } catch (InterruptedIOException e) {
                // Same as the inner catch: a timeout or interrupt during execute() becomes a set
                // interrupt flag instead of a NETWORK_COMMUNICATION_ERROR broadcast.
                interrupt();
            } catch (IOException e) {
                // Network IO error at download.
                Log.e(LOG_TAG, String.format("Network IO error at download of image '%d'! " +
                        "(Exception message: %s)", nodeId, e.getMessage()));
                sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            }

            return result;

        }


        /**
         * Downloads a frame of a video.
         *
         * @param nodeId The node id of the node to download.
         * @return Returns the frame as a byte array.
         */
        private byte[] downloadVideoFrame(long nodeId) {

            byte[] result = null;
            Call<DownloadToken> downloadTokenCall;

            // 1. Prepare download
            final String authToken = mApplication.getAuthToken();
            downloadTokenCall = mService.getDownloadToken(authToken, nodeId);

            // 2. Request the creation of a download token
            Response<DownloadToken> tokenResponse;
            try {
                tokenResponse = downloadTokenCall.execute();
            } catch (IOException e) {
                // Network IO error at creation of download token.
                Log.e(LOG_TAG, String.format(
                        "Network IO error occurred at creation of download token for " +
                                "video '%d'! (Exception message: %s)", nodeId, e.getMessage()));
                sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                return null;
            }

            // 3. Check HTTP response status code
            if (!tokenResponse.isSuccessful()) {
                // Creation of download token failed.
                final SdsResponseCode code = ErrorResponseParser
                        .parseFileDownloadError(tokenResponse);
                Log.e(LOG_TAG, String.format("Creation of download token for video '%d' " +
                        "failed with '%d'!", nodeId, code.getNumber()));
                sendErrorBroadcast(nodeId, code);
                return null;
            }

            // 4. Get download token
            final DownloadToken downloadToken = tokenResponse.body();
            // The token from a successful response is put into the downloads URL. Each frame
            // download asks for a new token.
            final String url = mApplication.buildApiUrl("downloads", downloadToken.token);

            // Get video frame
            MediaMetadataRetriever retriever = null;

            try {

                // Set data source to URL
                Log.d(LOG_TAG, String
                        .format("Started download of frame from video '%d'.", nodeId));
                retriever = new MediaMetadataRetriever();
                // The retriever gets only a URL and an empty header map, so access rests on the
                // download token in the URL. That is why a token is requested first instead of
                // calling downloadFile.
                retriever.setDataSource(url, new HashMap<String, String>());

                // Check for video
                final String hasVideo = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                // Same check as for local videos: null or anything other than "yes" tags the node
                // as corrupt.
                if (!"yes".equals(hasVideo)) {
                    // File is not a video file.
                    Log.e(LOG_TAG, String.format("File '%d' is no video file!", nodeId));
                    tagAsCorrupted(nodeId);
                    return null;
                }

                // Get video frame
                Bitmap bitmap = retriever.getFrameAtTime();
                if (bitmap == null) {
                    // Frame could not be retrieved.
                    Log.e(LOG_TAG, String.format("Network IO error while retrieving frame of " +
                            "video '%d'!", nodeId));
                    sendErrorBroadcast(nodeId, SdsResponseCode.FS_FILE_READ_FAILED);
                    return null;
                }

                // Log
                Log.d(LOG_TAG, String
                        .format("Successfully downloaded frame from video '%d'.", nodeId));

                // Write frame to byte array
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The frame is encoded as lossless PNG (the quality value has no effect on PNG) so
                // it can go through the same byte-array scaling path as a downloaded image.
                // storeFile then re-encodes the scaled result.
                bitmap.compress(CompressFormat.PNG, 100, os);
                result = os.toByteArray();

            } catch (Exception e) {
                // Unknown error.
                Log.e(LOG_TAG, String.format("Unknown error while retrieving frame from video" +
                        " '%d'! (Exception message: %s)", nodeId, e.getMessage()));
                sendErrorBroadcast(nodeId, SdsResponseCode.UNKNOWN);
            } finally {
                // Released on every path, including early returns after the token step succeeded.
                if (retriever != null) {
                    try {
                        // Declared to throw since API 29; the retriever is done with either way.
                        retriever.release();
                    } catch (IOException e) {
                        Log.w(LOG_TAG, "Release of the retriever failed!", e);
                    }
                }
            }

            return result;

        }

    }


    /**
     * Pairs a child's id with the file type derived from its extension. createThumbnail uses the
     * type to choose between image and video download.
     */
    private static class Node {

        public long nodeId;
        public FileType fileType;


        public Node(long nodeId, FileType fileType) {
            this.nodeId = nodeId;
            this.fileType = fileType;
        }

    }

}
