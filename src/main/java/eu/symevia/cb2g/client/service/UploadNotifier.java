/*
 * Turns upload lifecycle broadcasts into one system notification. onReceive reads the upload
 * extras, maps the broadcast action to an event and calls a per-event helper, which formats the
 * text, builds the notification with buildNotification and posts it through updateNotification.
 * Every helper posts under the same notification ID, so each event replaces what the previous one
 * showed. Only progress notifications carry a cancel action, which sends ACTION_CANCEL with the
 * upload ID back to UploadService.
 */
package eu.symevia.cb2g.client.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.rest.SdsResponseCode;

/**
 * Keeps no state between broadcasts; everything a notification needs comes from the received
 * intent's extras.
 */
public class UploadNotifier extends BroadcastReceiver {

    private static final String LOG_TAG = UploadNotifier.class.getSimpleName();

    // ============================================
    // BROADCAST HANDLING
    // ============================================

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get intent extras
        String fileName = intent.getStringExtra("FILE_NAME");
        // Missing extras fall back to 0, so an event without byte counts or an error code still
        // reaches its helper.
        int uploadId = intent.getIntExtra("UPLOAD_ID", 0);
        long writtenBytes = intent.getLongExtra("BYTES_SEND", 0);
        long totalBytes = intent.getLongExtra("BYTES_TOTAL", 0);
        SdsResponseCode responseCode = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));

        Log.d(LOG_TAG, "Upload: " + uploadId + " Action: " + intent.getAction() + " File name: " + fileName + " Progress: " + writtenBytes + " of " + totalBytes);

        // An action matching none of the five UploadService events leaves event at -1, which the
        // second switch ignores, so no notification is posted.
        int event = -1;
        switch (intent.getAction()) {
            case UploadService.EVENT_STARTED: event = 0; break;
            case UploadService.EVENT_PROGRESS: event = 1; break;
            case UploadService.EVENT_FINISHED: event = 2; break;
            case UploadService.EVENT_CANCELED: event = 3; break;
            case UploadService.EVENT_FAILED: event = 4; break;
        }

        switch (event) {
            case 0: notifyStarted(context, fileName); break;
            case 1: notifyProgress(context, uploadId, fileName, writtenBytes, totalBytes); break;
            case 2: notifyFinished(context, fileName); break;
            case 3: notifyCanceled(context, fileName); break;
            case 4: notifyFailed(context, fileName, responseCode); break;
        }
    }

    // ============================================
    // NOTIFICATION HELPER
    // ============================================

    private void notifyStarted(Context context, String fileName) {
        String title = context.getString(R.string.notify_upload_title);
        String text = String.format(context.getString(R.string.notify_upload_text_progress), fileName);

        // A maximum of 100 with value 0 shows an empty determinate bar while the upload starts; no
        // cancel action is offered yet.
        Notification n = buildNotification(context, 0, title, text, null, 0, 100, false);
        updateNotification(context, n);
    }

    private void notifyProgress(Context context, int uploadId, String fileName, long writtenBytes, long totalBytes) {
        String title = context.getString(R.string.notify_upload_title);
        String text = String.format(context.getString(R.string.notify_upload_text_progress), fileName);
        // The multiplication runs in long before the division, so large files do not overflow int
        // and the percentage keeps its precision: 2500 of 10000 bytes gives 250000 / 10000 = 25.
        int progress = (int) (writtenBytes * 100 / totalBytes);

        Notification n = buildNotification(context, uploadId, title, text, null, progress, 100, true);
        updateNotification(context, n);
    }

    private void notifyFinished(Context context, String fileName) {
        String title = context.getString(R.string.notify_upload_title);
        String text = String.format(context.getString(R.string.notify_upload_text_complete), fileName);

        // A maximum of 0 hides the progress bar and leaves only the completion text; the canceled
        // and failed notifications do the same.
        Notification n = buildNotification(context, 0, title, text, null, 0, 0, false);
        updateNotification(context, n);
    }

    private void notifyCanceled(Context context, String fileName) {
        String title = context.getString(R.string.notify_upload_title);
        String text = String.format(context.getString(R.string.notify_upload_text_canceled), fileName);

        Notification n = buildNotification(context, 0, title, text, null, 0, 0, false);
        updateNotification(context, n);
    }

    private void notifyFailed(Context context, String fileName, SdsResponseCode responseCode) {
        String title = context.getString(R.string.notify_upload_title);
        String text = String.format(context.getString(R.string.notify_upload_text_failed), fileName);
        // The subtext is a string resource chosen by the response code decoded in onReceive.
        String errorText = context.getString(responseCode.getTextResId());

        Notification n = buildNotification(context, 0, title, text, errorText, 0, 0, false);
        updateNotification(context, n);
    }

    private Notification buildNotification(Context context, int uploadId, String title, String text, String errorText, int progressValue, int progressMax, boolean cancelable) {

        // setProgress takes the maximum first and the current value second, the reverse of this
        // method's parameter order.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(progressMax, progressValue, false)
                .setSmallIcon(R.drawable.ic_upload_white_24dp);

        if (errorText != null) {nb.setSubText(errorText); }

        // Only notifyProgress passes true, so the cancel button appears only while bytes are being
        // reported.
        if (cancelable) {
            // Cancel Button
            int icon = R.drawable.ic_cancel_black_24dp;
            String text_ = context.getString(R.string.notify_upload_action_cancel);

            Intent intent = new Intent(context, UploadService.class);
            intent.setAction(UploadService.ACTION_CANCEL);
            // UploadService reads this extra to know which upload to cancel.
            intent.putExtra("UPLOAD_ID", uploadId);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and puts the latest
            // upload ID into it on each progress update; FLAG_ONE_SHOT lets it be sent only once.
            PendingIntent pi = PendingIntent.getService(context,
                    0,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            nb.addAction(icon, text_, pi);
        }

        // Build Notification
        return nb.build();
    }

    private void updateNotification(Context context, Notification notification) {
        // Retrieve Notification Manager
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the ID is fixed, a new upload's notification overwrites any earlier one rather
        // than stacking beside it.
        nm.notify(SdsConstants.NotificationIds.UPLOAD_NOTIFIER, notification);
    }
}
