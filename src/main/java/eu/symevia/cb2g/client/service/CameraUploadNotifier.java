/*
 * Turns CameraUploadService event broadcasts into one status notification and handles the request
 * to switch camera upload off. onReceive reads the file name, byte counts and error code from the
 * extras, then dispatches on the action to a notify method. Each notify method builds a
 * notification and posts it under the fixed id CAMERA_UPLOAD_NOTIFIER, so each event replaces the
 * previous one, and cancel removes it. The disable event changes the application setting and posts
 * nothing.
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
import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.rest.SdsResponseCode;

public class CameraUploadNotifier extends BroadcastReceiver {
    private static final String LOG_TAG = CameraUploadNotifier.class.getSimpleName();
    public static final String EVENT_UPLOAD_DISABLE = "ch.acmeclient.cb2g.event.CAMERA_UPLOAD_DISABLE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("FILE_NAME");
        // Missing extras default to 0, and a missing file name stays null; all are read for every
        // action, even where the chosen branch ignores them.
        long progress = intent.getLongExtra("BYTES_SEND", 0);
        long total = intent.getLongExtra("BYTES_TOTAL", 0);
        SdsResponseCode error = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));

        Log.d(LOG_TAG, "Action: " + intent.getAction() + " File name: " + title + " Progress: " + progress + " of " + total);

        // Actions not listed leave the notification unchanged.
        switch (intent.getAction()) {
            case CameraUploadService.EVENT_STARTED:
                notifyStarted(context);
                break;
            case CameraUploadService.EVENT_PROGRESS:
                notifyProgress(context, title, progress, total);
                break;
            case CameraUploadService.EVENT_FINISHED:
                notifyFinished(context);
                break;
            case CameraUploadService.EVENT_CANCELED:
                notifyCanceled(context);
                break;
            case CameraUploadService.EVENT_FAILED:
                notifyFailed(context, title, error);
                break;
            case EVENT_UPLOAD_DISABLE:
                disableUpload(context);
                break;
        }
    }

    private void notifyStarted(Context context) {
        String title = context.getString(R.string.notify_c_upload_title);
        String text = context.getString(R.string.notify_c_upload_text_started);
        // Max 100 with progress 0 shows an empty bar until the first progress event.
        Notification n = buildNotification(context, title, text, null, 0, 100, false);
        updateNotification(context, n);
    }

    private void notifyProgress(Context context, String name, long progress, long total) {
        String title = context.getString(R.string.notify_c_upload_title);
        String text = String.format(context.getString(R.string.notify_c_upload_text_progress), name);
        // Example: 512 of 2048 bytes sent gives (512 * 100) / 2048 = 25; with a total of 0 the bar
        // stays at 0 instead of dividing by zero.
        int percentage = (total > 0) ? (int) ((progress * 100) / total) : 0;

        // Only progress notifications pass cancelable true, so only they carry the disable action.
        Notification n = buildNotification(context, title, text, null, percentage, 100, true);
        updateNotification(context, n);
    }

    private void notifyFinished(Context context) {
        String title = context.getString(R.string.notify_c_upload_title);
        String text = context.getString(R.string.notify_c_upload_text_complete);
        // Max 0 and progress 0 leave no bar on the completed notification.
        Notification n = buildNotification(context, title, text, null, 0, 0, false);
        updateNotification(context, n);
    }

    private void notifyCanceled(Context context) {
        removeNotification(context);
    }

    private void notifyFailed(Context context, String name, SdsResponseCode error) {
        String title = context.getString(R.string.notify_c_upload_title);
        // Without a file name the generic failure text is used; otherwise the name is put into the
        // per-file text.
        String text = (name == null) ?
                context.getString(R.string.notify_c_upload_text_failed) :
                String.format(context.getString(R.string.notify_c_upload_text_failed_file), name);
        // The error's text becomes the subtext in buildNotification and, being non-null, also adds
        // the retry action.
        String message = context.getString(error.getTextResId());

        Notification n = buildNotification(context, title, text, message, 0, 0, false);
        updateNotification(context, n);
    }

    /**
     * Only the stored setting is written here; this branch posts or removes no notification.
     */
    private void disableUpload(Context context) {
        SdsApplication application = (SdsApplication) context.getApplicationContext();
        application.getSettings().setCameraUploadEnabled(false);
    }

    private Notification buildNotification(Context context, String title, String text, String error, int progress, int max, boolean cancelable) {
        // The progress bar is always determinate; title and text come from the caller, and the
        // actions added below depend on error and cancelable.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(max, progress, false)
                .setSmallIcon(R.drawable.ic_photo_white_24dp);

        if (error != null) {
            builder.setSubText(error);

            int icon = R.drawable.ic_retry_black_24dp;
            String actionTitle = context.getString(R.string.notify_c_upload_action_retry);

            Intent retryIntent = new Intent(context, CameraUploadService.class);
            retryIntent.setAction(CameraUploadService.ACTION_START);

            // Retry sends ACTION_START to CameraUploadService again. FLAG_ONE_SHOT lets the
            // pending intent be used once, and FLAG_UPDATE_CURRENT refreshes an existing one with
            // request code 0.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            builder.addAction(icon, actionTitle, pendingIntent);
        }

        if (cancelable) {
            int icon = R.drawable.ic_stop_black_24dp;
            String actionTitle = context.getString(R.string.notify_c_upload_action_disable);

            // The disable action sends EVENT_UPLOAD_DISABLE as a broadcast, an action that
            // onReceive maps to disableUpload.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(EVENT_UPLOAD_DISABLE), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            builder.addAction(icon, actionTitle, pendingIntent);
        }

        return builder.build();
    }

    private void updateNotification(Context context, Notification notification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(SdsConstants.NotificationIds.CAMERA_UPLOAD_NOTIFIER, notification);
    }

    private void removeNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(SdsConstants.NotificationIds.CAMERA_UPLOAD_NOTIFIER);
    }
}
