/*
 * Logs the user out by clearing local state first and telling the server afterwards. Before the
 * background work, on the main thread, it saves the current token. It then sends a cancel intent
 * to five services and a delete-all intent to the cache service, removes the stored token,
 * credentials, encryption password, node and user data, and zeroes the last banner update time.
 * The background step sends the logout request with the saved token. Its outcome is only logged,
 * with no callback, so local data is gone whether or not the server accepts the logout.
 */
package eu.symevia.cb2g.client.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.service.BannerService;
import eu.symevia.cb2g.client.service.CacheService;
import eu.symevia.cb2g.client.service.CameraUploadService;
import eu.symevia.cb2g.client.service.DownloadService;
import eu.symevia.cb2g.client.service.ThumbnailService;
import eu.symevia.cb2g.client.service.UploadService;
import eu.symevia.cb2g.client.util.HttpUtils;
import eu.symevia.cb2g.rest.SdsService;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class LogoutTask extends AsyncTask<Void, Void, Void> {

    private static final String LOG_TAG = LogoutTask.class.getSimpleName();

    private final SdsApplication mApplication;
    private final SdsService mService;

    /**
     * Must be captured before clearDatabase removes the token, because doInBackground reads this
     * field rather than the application.
     */
    private String mOldAuthToken;

    public LogoutTask(SdsApplication application) {
        mApplication = application;
        mService = mApplication.getSdsService();
    }

    /**
     * AsyncTask runs this on the main thread before doInBackground, so the steps below finish
     * before any network call. They happen even if the request later fails.
     */
    @Override
    protected void onPreExecute() {
        // store old auth token for logout request
        mOldAuthToken = mApplication.getCurrentAuthToken();

        // stop all services
        stopServices();

        // clear database
        clearDatabase();

        // remove all files from cache
        removeFiles();

        // reset states
        resetStates();
    }

    /**
     * Each service is stopped by delivering an intent carrying its cancel action through
     * startService rather than stopService. What cancelling means is decided inside each service,
     * and this method returns without waiting for them.
     */
    private void stopServices() {
        // stop thumbnail service
        Intent cancelThumbnailIntent = new Intent(mApplication, ThumbnailService.class);
        cancelThumbnailIntent.setAction(ThumbnailService.ACTION_CANCEL);
        mApplication.startService(cancelThumbnailIntent);

        // stop download service
        Intent cancelDownloadIntent = new Intent(mApplication, DownloadService.class);
        cancelDownloadIntent.setAction(DownloadService.ACTION_CANCEL);
        mApplication.startService(cancelDownloadIntent);

        // stop upload service
        Intent cancelUploadIntent = new Intent(mApplication, UploadService.class);
        cancelUploadIntent.setAction(UploadService.ACTION_CANCEL);
        mApplication.startService(cancelUploadIntent);

        // stop photo upload service
        Intent cancelPhotoUploadIntent = new Intent(mApplication, CameraUploadService.class);
        cancelPhotoUploadIntent.setAction(CameraUploadService.ACTION_CANCEL);
        mApplication.startService(cancelPhotoUploadIntent);

        // stop banner service
        Intent cancelBannerIntent = new Intent(mApplication, BannerService.class);
        cancelBannerIntent.setAction(BannerService.ACTION_CANCEL);
        mApplication.startService(cancelBannerIntent);
    }

    /**
     * Only stored session data is removed here; files on disk are handled separately by
     * removeFiles.
     */
    private void clearDatabase() {
        mApplication.removeAuthToken();
        mApplication.removeAuthData();
        mApplication.removeEncryptionPassword();
        mApplication.removeNodeData();
        mApplication.removeUserData();
    }

    /**
     * Deletion runs in CacheService after startService returns, so it may still be in progress
     * when the logout request is sent.
     */
    private void removeFiles() {
        // call cache service
        Intent clearCache = new Intent(mApplication, CacheService.class);
        clearCache.setAction(CacheService.ACTION_DELETE_ALL);
        mApplication.startService(clearCache);
    }

    private void resetStates() {
        // Sets the stored last banner update time to 0.
        mApplication.getStates().setLastBannerUpdateTime(0L);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // send logout request
        Call<Void> call = mService.logout(mOldAuthToken);
        Response<Void> response;
        try {
            // An IOException and a non-success status both end the task with null; the difference
            // shows only in the log.
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Logout failed: Communication Error!");
            return null;
        }
        if (response.isSuccessful()) {
            Log.i(LOG_TAG, "Logout Success.");

        } else {
            Log.i(LOG_TAG, "Logout failed: Service Error " + response.code() + "!");
        }
        return null;
    }
}
