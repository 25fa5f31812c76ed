/*
 * Keeps a local copy of server banner images in step with the server. Creating the service, or an
 * ACTION_DOWNLOAD intent once an hour has passed since the last complete run, starts one worker
 * thread. The worker lists campaign nodes and walks each campaign's banner rooms down to their
 * image files. It records each file through the banner content provider, downloads new or
 * unfinished ones into the app's banners folder, and deletes rows and files the server no longer
 * lists. Progress goes out as EVENT_FINISHED per downloaded banner or one EVENT_FAILED when a run
 * aborts, and ACTION_CANCEL interrupts the worker.
 */
package eu.symevia.cb2g.client.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.SdsUtils;
import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.client.model.BannerData;
import eu.symevia.cb2g.client.util.FileUtils;
import eu.symevia.cb2g.client.util.HttpUtils;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.SdsService;
import eu.symevia.cb2g.rest.model.Node;
import eu.symevia.cb2g.rest.model.NodeList;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class BannerService extends Service {

    private static final String LOG_TAG = BannerService.class.getSimpleName();

    public static final String ACTION_DOWNLOAD = "ch.example.cb2g.action.DOWNLOAD";
    public static final String ACTION_CANCEL = "ch.example.cb2g.action.CANCEL";

    public static final String EVENT_FINISHED = "ch.example.cb2g.event.BANNER_DOWNLOAD_FINISHED";
    public static final String EVENT_FAILED = "ch.example.cb2g.event.BANNER_DOWNLOAD_FAILED";

    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    /**
     * Chunk size in bytes for each read from the download stream and each write to the banner
     * file.
     */
    private static final int BLOCK_SIZE = 2048;

    /**
     * 1000 × 60 × 60 = 3,600,000 ms, one hour, used as the minimum gap between runs requested
     * through ACTION_DOWNLOAD.
     */
    private static final long UPDATE_INTERVAL = 1000L * 60L * 60L;

    private SdsApplication mApplication;

    /**
     * Current worker. It is read and replaced only from the service callbacks, and is set to null
     * after a cancel so the next download request can start a fresh thread.
     */
    private BannerUpdateThread mBannerUpdateThread;


    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = (SdsApplication)getApplication();


        // Starts a run at creation without consulting the hourly interval; a download request
        // arriving while this thread is alive then starts nothing.
        mBannerUpdateThread = new BannerUpdateThread();
        mBannerUpdateThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by started intents.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // A missing or unknown action is treated as a programming error and throws instead of
        // being ignored.
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        switch (action) {
            case ACTION_DOWNLOAD:
                startDownload();
                break;

            case ACTION_CANCEL:
                cancelDownload();
                break;

            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        // START_NOT_STICKY: if the process is killed, the service is not restarted just to resume;
        // the next request starts a new run.
        return START_NOT_STICKY;
    }

    private void startDownload() {
        long lastBannerUpdateTime = mApplication.getStates().getLastBannerUpdateTime();

        // Example: last complete run at 10:00. A request at 10:59 returns here, and one at 11:01
        // goes on. Only complete runs write that time, so aborted or cancelled runs are retried on
        // the next request.
        if (lastBannerUpdateTime + UPDATE_INTERVAL > System.currentTimeMillis()) {
            return;
        }

        // At most one worker runs at a time; a request while one is alive is dropped.
        if (mBannerUpdateThread == null || !mBannerUpdateThread.isAlive()) {
            mBannerUpdateThread = new BannerUpdateThread();
            mBannerUpdateThread.start();
        }
    }

    private void cancelDownload() {
        if (mBannerUpdateThread != null && mBannerUpdateThread.isAlive()) {
            // The interrupt only takes effect where the worker checks for it: in the retry sleep,
            // or when a stream read or write fails with the flag set. Otherwise the thread runs on
            // until it ends by itself.
            mBannerUpdateThread.interrupt();
            mBannerUpdateThread = null;
        }
    }

    public void broadcastFinished(long nodeId) {
        Intent intent = new Intent(EVENT_FINISHED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    /**
     * The response code travels as its int number, so receivers compare against SdsResponseCode
     * numbers.
     */
    public void broadcastFailed(long nodeId, SdsResponseCode code) {
        Intent intent = new Intent(EVENT_FAILED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(intent);
    }

    /**
     * Carries the id of the node whose step failed (0, a campaign, a room or a banner) plus the
     * code that run() passes to broadcastFailed.
     */
    private static class BannerUpdateException extends Exception {

        private final long mNodeId;

        private final SdsResponseCode mCode;

        BannerUpdateException(String message, long nodeId, SdsResponseCode code) {
            super(message);

            mNodeId = nodeId;
            mCode = code;
        }

        public long getNodeId() {
            return mNodeId;
        }

        public SdsResponseCode getCode() {
            return mCode;
        }

    }

    /**
     * Marks stream failures on the network side so the download's outer catch can map them to
     * NETWORK_COMMUNICATION_ERROR rather than a file-system code.
     */
    private static class NetworkIOException extends IOException {

        NetworkIOException(Throwable cause) {
            super(cause);
        }

    }

    /**
     * Marks write failures on the local file so they map to FS_FILE_WRITE_FAILED.
     */
    private static class FileIOException extends IOException {

        FileIOException(Throwable cause) {
            super(cause);
        }

    }

    private class BannerUpdateThread extends Thread {

        private SdsService mService;

        BannerUpdateThread() {
            // The REST service is taken once when the thread is built and reused for every request
            // in the run.
            mService = mApplication.getSdsService();
        }

        @Override
        public void run() {
            try {
                Log.d(LOG_TAG, "Started banner download.");

                // Get all campaigns
                List<Long> campaignIds = getCampaignIds();

                // Any BannerUpdateException stops the loop at once, so later campaigns, the
                // cleanup below and the timestamp write are all skipped.
                for (Long campaignId : campaignIds) {
                    updateCampaignBanners(campaignId);
                }

                // Delete all campaigns that do not exist on the server anymore
                List<Long> localCampaignIds = getLocalCampaignIds();

                // Campaigns that are present locally but absent from the server list lose every
                // banner row and file. Example: local {3, 7}, server [3] deletes campaign 7's
                // banners.
                for (Long localCampaignId : localCampaignIds) {
                    if (!campaignIds.contains(localCampaignId)) {
                        deleteCampaignBanners(localCampaignId);
                    }
                }

                // Reached only when every step above succeeded, which is what lets startDownload
                // skip the next hour.
                mApplication.getStates().setLastBannerUpdateTime(System.currentTimeMillis());

                Log.d(LOG_TAG, "Finished banner download.");
            } catch (InterruptedException ex) {
                // Cancellation ends the run quietly, without any broadcast.
                Log.i(LOG_TAG, "Canceled banner download.");
            } catch (BannerUpdateException ex) {
                broadcastFailed(ex.getNodeId(), ex.getCode());
            }
        }

        private List<Long> getCampaignIds() throws BannerUpdateException {
            String authToken = mApplication.getAuthToken();

            // Lists the nodes under parent 0 and keeps those whose notes read "campaign".
            Call<NodeList> request = mService.getNodes(authToken, 0L, 0, null, null, null);
            Response<NodeList> response;

            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, request);
            } catch (IOException ex) {
                String message = "Server communication failed at query of campaign rooms!";
                Log.e(LOG_TAG, message, ex);
                // No single node is at fault here, so 0 is reported as the node id.
                throw new BannerUpdateException(message, 0, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            }

            if (!response.isSuccessful()) {
                SdsResponseCode code = ErrorResponseParser.parseNodesQueryError(response);
                String message = String.format("Query of campaign rooms failed with '%s'!", code.name());
                Log.e(LOG_TAG, message);
                throw new BannerUpdateException(message, 0, code);
            }

            Node[] children = response.body().items;

            List<Long> campaignIds = new ArrayList<>();

            for (Node child : children) {
                // SdsUtils.equals is the comparison helper used for the notes string.
                if (SdsUtils.equals(child.notes, "campaign")) {
                    campaignIds.add(child.id);
                }
            }

            return campaignIds;
        }

        private List<Long> getLocalCampaignIds() {
            Cursor cursor = mApplication.getContentResolver().query(SdsProviderContract.Banners.CONTENT_URI,
                    SdsProviderContract.Banners.PROJECTION_ALL, null, null, null);

            HashSet<Long> nodeIds = new HashSet<>();

            while (cursor != null && cursor.moveToNext()) {
                // Column 5 is the campaign id, matching the mapping in getLocalBanners.
                nodeIds.add(cursor.getLong(5));
            }

            if (cursor != null) {
                cursor.close();
            }

            // The set removes repeats, because each banner row carries its campaign id. Three
            // banners in campaign 7 yield a single 7.
            return new ArrayList<>(nodeIds);
        }

        private void updateCampaignBanners(long campaignId) throws BannerUpdateException, InterruptedException {

            List<Node> banners = getBanners(campaignId);
            List<BannerData> localBanners = getLocalBanners(campaignId);

            for (Node banner : banners) {
                // Matches the server node to a local row by id. A null result means the banner is
                // new to this device.
                BannerData localBanner = findBannerData(localBanners, banner.id);

                // if banner exists locally and is already downloaded or corrupt, only update its data
                if (localBanner != null && (
                        localBanner.getStatus() == SdsConstants.DownloadStatus.FINISHED ||
                        localBanner.getStatus() == SdsConstants.DownloadStatus.CORRUPT)) {
                    // Only metadata is refreshed. The status and file are kept, so a corrupt
                    // banner is not downloaded again while the server still lists it.
                    updateBanner(campaignId, banner);
                } else {
                    // New banners, and rows left in any status other than FINISHED or CORRUPT, are
                    // inserted again and then downloaded.
                    insertBanner(campaignId, banner);

                    // Checked after the insert, so the row exists even when the run aborts here.
                    // Example: banner size 5,000 bytes with 4,000 bytes free throws with the
                    // banner's id.
                    if (mApplication.getFilesDir().getFreeSpace() <= banner.size) {
                        String message = "Not enough free space to download banners!";
                        Log.e(LOG_TAG, message);
                        throw new BannerUpdateException(message,
                                banner.id,
                                SdsResponseCode.FS_NOT_ENOUGH_FREE_SPACE);
                    }

                    downloadBanner(banner);
                    // Also sent after a corrupt download, since downloadBanner(Node) returns
                    // normally in that case.
                    broadcastFinished(banner.id);
                }
            }

            // Rows of this campaign that the server no longer lists are removed together with
            // their files.
            for (BannerData localBanner : localBanners) {
                boolean doesNotExist = (findBanner(banners, localBanner.getId()) == null);
                if (doesNotExist) {
                    deleteBanner(localBanner.getId());
                }
            }
        }

        private void deleteCampaignBanners(long campaignId) {
            // Column 0 holds the banner's node id.
            List<Long> ids = getLocalBannerIds(campaignId);
            for (Long id : ids) {
                deleteBanner(id);
            }
        }

        private List<Node> getBanners(long campaignId) throws BannerUpdateException {
            String authToken = mApplication.getAuthToken();

            String roomFilter = "type:eq:room";
            // First level: the campaign's children filtered to rooms. Only rooms whose notes equal
            // the BANNER node type are searched further.
            Call<NodeList> roomsRequest = mService.getNodes(authToken, campaignId, 0, roomFilter, null, null);
            final Response<NodeList> roomsResponse;

            try {
                roomsResponse = HttpUtils.executeHttpRequest(LOG_TAG, roomsRequest);
            } catch (IOException ex) {
                String message = String.format("Server communication failed at query of banner rooms for campaign '%d'!", campaignId);
                Log.e(LOG_TAG, message, ex);
                // Errors name the campaign id, and room-level errors below name the room id, so
                // EVENT_FAILED points at the node whose query failed.
                throw new BannerUpdateException(message, campaignId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            }

            if (!roomsResponse.isSuccessful()) {
                SdsResponseCode code = ErrorResponseParser.parseNodesQueryError(roomsResponse);
                String message = String.format("Query of banner rooms for campaign '%d' failed with '%s'!", campaignId, code.name());
                Log.e(LOG_TAG, message);
                throw new BannerUpdateException(message, campaignId, code);
            }

            Node[] children = roomsResponse.body().items;

            List<Node> banners = new ArrayList<>();

            for (Node child : children) {
                if (!SdsUtils.equals(child.notes, SdsConstants.CB2GNodeTypes.BANNER)) {
                    continue;
                }

                String fileFilter = "type:eq:file";
                // Second level: the file children of each banner room. One failing room query
                // aborts the whole campaign.
                Call<NodeList> filesRequest = mService.getNodes(authToken, child.id, 0, fileFilter, null, null);
                final Response<NodeList> filesResponse;

                try {
                    filesResponse = HttpUtils.executeHttpRequest(LOG_TAG, filesRequest);
                } catch (IOException ex) {
                    String message = String.format("Server communication failed at query of banners for room '%d'!", child.id);
                    Log.e(LOG_TAG, message, ex);
                    throw new BannerUpdateException(message, child.id, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }

                if (!filesResponse.isSuccessful()) {
                    SdsResponseCode code = ErrorResponseParser.parseNodesQueryError(filesResponse);
                    String message = String.format("Query of banners for rooms '%d' failed with '%s'!", child.id, code.name());
                    Log.e(LOG_TAG, message);
                    throw new BannerUpdateException(message, child.id, code);
                }

                Node[] grandChildren = filesResponse.body().items;

                for (Node grandChild : grandChildren) {
                    // keep only images
                    if (FileUtils.isImage(grandChild.fileType)) {
                        banners.add(grandChild);
                    }
                }
            }

            return banners;
        }

        private List<Long> getLocalBannerIds(long campaignId) {
            Cursor cursor = mApplication.getContentResolver().query(SdsProviderContract.Banners.CONTENT_URI,
                    SdsProviderContract.Banners.PROJECTION_ALL, "campaign_id = ?", new String[]{Long.toString(campaignId)}, null);

            List<Long> nodeIds = new ArrayList<>();

            while (cursor != null && cursor.moveToNext()) {
                nodeIds.add(cursor.getLong(0));
            }

            if (cursor != null) {
                cursor.close();
            }

            return nodeIds;
        }

        private List<BannerData> getLocalBanners(long campaignId) {
            Cursor cursor = mApplication.getContentResolver().query(SdsProviderContract.Banners.CONTENT_URI,
                    SdsProviderContract.Banners.PROJECTION_ALL, "campaign_id = ?", new String[]{Long.toString(campaignId)}, null);

            List<BannerData> banners = new ArrayList<>();

            while (cursor != null && cursor.moveToNext()) {
                BannerData banner = new BannerData();
                // Column indices follow the order of PROJECTION_ALL: id, name, extension, size,
                // link, campaign id, status.
                banner.setId(cursor.getLong(0));
                banner.setName(cursor.getString(1));
                banner.setExtension(cursor.getString(2));
                banner.setSize(cursor.getLong(3));
                banner.setLink(cursor.getString(4));
                banner.setCampaignId(cursor.getLong(5));
                banner.setStatus(cursor.getInt(6));
                banners.add(banner);
            }

            if (cursor != null) {
                cursor.close();
            }

            return banners;
        }

        private void downloadBanner(Node banner) throws BannerUpdateException, InterruptedException {
            Log.d(LOG_TAG, String.format("Started download of banner '%d'.", banner.id));

            // The status is set to CREATED before the first attempt, so an interrupted or failed
            // download never leaves a stale FINISHED status.
            updateBanner(banner.id, SdsConstants.DownloadStatus.CREATED);

            BannerUpdateException ex = null;

            int retry = 0;
            // Only network errors are retried. Trace: the first failure sleeps 0 s (retry 0), the
            // second 1 s and the third 2 s. Retry then reaches 3 and the loop ends with ex still
            // set, giving three attempts. Other codes, including a corrupt file, break out after
            // one try.
            while (retry < 3) {
                try {
                    downloadBanner(banner.id);
                    ex = null;
                    break;
                } catch (BannerUpdateException innerEx) {
                    ex = innerEx;

                    if (ex.getCode() == SdsResponseCode.NETWORK_COMMUNICATION_ERROR) {
                        Log.d(LOG_TAG, String.format("Next retry in %d seconds.", retry));
                        Thread.sleep(retry * 1000);
                        //TODO: increase delay and maxCount
                        retry++;
                    } else {
                        break;
                    }
                }
            }

            // Success marks FINISHED and a corrupt image marks CORRUPT, and both return normally.
            // Any other error marks FAILED and is rethrown, aborting the run.
            if (ex == null) {
                Log.d(LOG_TAG, String.format("Successfully downloaded banner '%d'.", banner.id));
                updateBanner(banner.id, SdsConstants.DownloadStatus.FINISHED);
            } else if (ex.getCode() == SdsResponseCode.FS_FILE_CORRUPT) {
                updateBanner(banner.id, SdsConstants.DownloadStatus.CORRUPT);
            } else {
                updateBanner(banner.id, SdsConstants.DownloadStatus.FAILED);
                throw ex;
            }
        }

        private void downloadBanner(long nodeId) throws BannerUpdateException, InterruptedException {
            // Banner files live in the files dir under "banners", each named by its node id, which
            // is the same path deleteBanner removes.
            File directory = new File(mApplication.getFilesDir().getAbsolutePath() + "/banners");

            File file = new File(directory, Long.toString(nodeId));

            String authToken = mApplication.getAuthToken();

            Call<ResponseBody> request = mService.downloadFile(authToken, null, nodeId);

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                Response<ResponseBody> response;

                try {
                    // Called directly rather than through HttpUtils. The IOException is wrapped so
                    // that the outer catch turns it into NETWORK_COMMUNICATION_ERROR.
                    response = request.execute();
                } catch (IOException ex) {
                    throw new NetworkIOException(ex.getCause());
                }

                if (!response.isSuccessful()) {
                    SdsResponseCode code = ErrorResponseParser.parseFileDownloadError(response);
                    // The code is logged as its number here, unlike the node queries, which log
                    // its name.
                    String message = String.format("Download of banner '%d' failed with '%d'!", nodeId, code.getNumber());
                    Log.e(LOG_TAG, message);
                    throw new BannerUpdateException(message, nodeId, code);
                }

                inputStream = new BufferedInputStream(response.body().byteStream());

                outputStream = new FileOutputStream(file.getAbsolutePath());

                byte buffer[] = new byte[BLOCK_SIZE];

                // Copies the body in BLOCK_SIZE chunks until read returns -1 at end of stream,
                // writing only the bytes actually read.
                while (true) {
                    int read;

                    try {
                        read = inputStream.read(buffer);
                    } catch (IOException ex) {
                        // A failed read while the thread's interrupt flag is set is taken as a
                        // cancel rather than a network error.
                        if (isInterrupted()) {
                            // Banner download was cancelled
                            throw new InterruptedException();
                        } else {
                            throw new NetworkIOException(ex.getCause());
                        }
                    }

                    if (read == -1) {
                        break;
                    }

                    try {
                        outputStream.write(buffer, 0, read);
                    } catch (IOException ex) {
                        // The same cancel check for writes. Other write failures become
                        // FileIOException and then FS_FILE_WRITE_FAILED.
                        if (isInterrupted()) {
                            // Banner download was cancelled
                            throw new InterruptedException();
                        } else {
                            throw new FileIOException(ex.getCause());
                        }
                    }
                }

                // Check if the file is corrupt
                if (BitmapFactory.decodeFile(file.getAbsolutePath()) == null) {
                    String message = String.format("Banner '%d' is corrupt!", nodeId);
                    Log.e(LOG_TAG, message);
                    throw new BannerUpdateException(message, nodeId, SdsResponseCode.FS_FILE_CORRUPT);
                }
            } catch (NetworkIOException ex) {
                String message = String.format("Network IO error occurred at download of banner '%d'!", nodeId);
                Log.e(LOG_TAG, message, ex);
                throw new BannerUpdateException(message, nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            } catch (FileNotFoundException | FileIOException ex) {
                String message = String.format("File system IO error occurred at download of banner '%d'!", nodeId);
                Log.e(LOG_TAG, message, ex);
                throw new BannerUpdateException(message, nodeId, SdsResponseCode.FS_FILE_WRITE_FAILED);
            } finally {
                // Runs on every exit, including cancellation. A failure while closing is only
                // logged and does not change the outcome.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ex) {
                    Log.d(LOG_TAG, "Error while closing streams!", ex);
                }
            }
        }

        /**
         * Linear search by node id; returns null when no server banner has that id.
         */
        private Node findBanner(List<Node> banners, long nodeId) {
            for (Node banner : banners) {
                if (banner.id == nodeId) {
                    return banner;
                }
            }

            return null;
        }

        /**
         * Linear search over local rows by id; returns null when the banner is not stored yet.
         */
        private BannerData findBannerData(List<BannerData> banners, long nodeId) {
            for (BannerData banner : banners) {
                if (banner.getId() == nodeId) {
                    return banner;
                }
            }

            return null;
        }

        private void insertBanner(long campaignId, Node node) {
            // The node name is split into name and extension columns; the notes field fills the
            // link column.
            String[] nameExtension = FileUtils.getNameAndExtension(node.name);

            ContentValues values = new ContentValues();
            // The row is keyed by the server node id, so later updates and deletes address it with
            // buildUri(node.id). No status is written here.
            values.put("_id", node.id);
            values.put("name", nameExtension[0]);
            values.put("extension", nameExtension[1]);
            values.put("size", node.size);
            values.put("link", node.notes);
            values.put("campaign_id", campaignId);

            mApplication.getContentResolver().insert(SdsProviderContract.Banners.CONTENT_URI, values);
        }

        private void updateBanner(long campaignId, Node node) {
            String[] nameExtension = FileUtils.getNameAndExtension(node.name);

            ContentValues values = new ContentValues();
            // Leaves status untouched, so download progress recorded by the status overload is
            // kept.
            values.put("name", nameExtension[0]);
            values.put("extension", nameExtension[1]);
            values.put("size", node.size);
            values.put("link", node.notes);
            values.put("campaign_id", campaignId);

            mApplication.getContentResolver().update(SdsProviderContract.Banners.buildUri(node.id), values, null, null);
        }

        /**
         * Writes only the status column, using the DownloadStatus values from SdsConstants.
         */
        private void updateBanner(long bannerId, int status) {
            ContentValues values = new ContentValues();
            values.put("status", status);

            mApplication.getContentResolver().update(SdsProviderContract.Banners.buildUri(bannerId), values, null, null);
        }

        private void deleteBanner(long bannerId) {
            File directory = new File(mApplication.getFilesDir().getAbsolutePath() + "/banners");

            File file = new File(directory, Long.toString(bannerId));

            // If an existing file cannot be deleted, the row is kept too. The banner then still
            // shows locally and deletion is tried again on a later run.
            if (file.exists() && !file.delete()) {
                return;
            }

            mApplication.getContentResolver().delete(SdsProviderContract.Banners.buildUri(bannerId), null, null);
            Log.d(LOG_TAG, String.format("Deleted banner '%d'.", bannerId));
        }

    }

}
