/*
 * Posts and removes the audio player notification, whose custom layout has previous, pause or
 * resume and next buttons sending actions to PlayerService, and whose icon and title open
 * AudioPlayerActivity. Both show methods post under the same AUDIO_PLAYER_NOTIFIER id, so each
 * call replaces whichever of the two is on screen, and hideNotification removes it.
 */
package eu.symevia.cb2g.client.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsConstants;

public class PlayerNotifier {
    private NotificationManager mNotificationManager;
    private Context mContext;
    public PlayerNotifier(Context context){
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);;
    }

    /**
     * onGoing true shows a pause icon bound to ACTION_PAUSE and makes the notification ongoing so
     * it cannot be swiped away; false shows a play icon bound to ACTION_RESUME and lets it be
     * dismissed.
     */
    public void showNotification(boolean onGoing, String trackName){

        RemoteViews customView = new RemoteViews(mContext.getPackageName(),R.layout.notification_view);
        // The layout is inflated anew on each call, so the spinner and button visibility are set
        // explicitly for this state.
        customView.setViewVisibility(R.id.spinner, View.GONE);
        customView.setViewVisibility(R.id.image_pause_resume, View.VISIBLE);
        customView.setOnClickPendingIntent(R.id.image_icon, createActivityIntent());
        customView.setTextViewText(R.id.view_name, trackName);
        customView.setOnClickPendingIntent(R.id.view_name, createActivityIntent());
        customView.setOnClickPendingIntent(R.id.image_previous, createPreviousIntent());
        customView.setImageViewResource(R.id.image_pause_resume, onGoing? R.drawable.ic_pause_black_24dp: R.drawable.ic_play_arrow_black_24dp);
        customView.setOnClickPendingIntent(R.id.image_pause_resume, onGoing ? createPauseIntent() : createResumeIntent());
        customView.setOnClickPendingIntent(R.id.image_next, createNextIntent());


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                        .setAutoCancel(false)
                        .setOngoing(onGoing)
                        .setOnlyAlertOnce(true);

        Notification notification = mBuilder.build();
        // The custom layout is set on the built Notification itself, in place of the builder's
        // default content view.
        notification.contentView = customView;
        mNotificationManager.notify(SdsConstants.NotificationIds.AUDIO_PLAYER_NOTIFIER, notification);
    }

    /**
     * Shows the track as loading: a spinner replaces the pause/resume button, which is INVISIBLE
     * so it still takes its space, and no pause or resume action is bound. It is not ongoing, so
     * it can be swiped away.
     */
    public void showDownloadNotification(String trackName){

        RemoteViews customView = new RemoteViews(mContext.getPackageName(),R.layout.notification_view);
        customView.setViewVisibility(R.id.image_pause_resume, View.INVISIBLE);
        customView.setViewVisibility(R.id.spinner, View.VISIBLE);
        customView.setOnClickPendingIntent(R.id.image_icon, createActivityIntent());
        customView.setTextViewText(R.id.view_name, "Loading: " + trackName);
        customView.setOnClickPendingIntent(R.id.view_name, createActivityIntent());
        customView.setOnClickPendingIntent(R.id.image_previous, createPreviousIntent());
        customView.setOnClickPendingIntent(R.id.image_next, createNextIntent());

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                        .setAutoCancel(false)
                        .setOngoing(false)
                        .setOnlyAlertOnce(true);

        Notification notification = mBuilder.build();
        notification.contentView = customView;
        mNotificationManager.notify(SdsConstants.NotificationIds.AUDIO_PLAYER_NOTIFIER, notification);
    }

    public void hideNotification(){
        mNotificationManager.cancel(SdsConstants.NotificationIds.AUDIO_PLAYER_NOTIFIER);
    }



    /**
     * Request code 0 with flags 0 means a matching PendingIntent made earlier is returned again on
     * later calls.
     */
    private PendingIntent createActivityIntent(){
        Intent intent = new Intent(mContext, AudioPlayerActivity.class);
        return PendingIntent.getActivity(mContext, 0, intent, 0);
    }

    private PendingIntent createPreviousIntent(){
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction(PlayerService.ACTION_PREVIOUS);
        return createPendingIntent(intent, 1);
    }

    private PendingIntent createPauseIntent(){
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction(PlayerService.ACTION_PAUSE);
        return createPendingIntent(intent, 2);
    }

    private PendingIntent createResumeIntent(){
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction(PlayerService.ACTION_RESUME);
        return createPendingIntent(intent, 3);
    }

    private PendingIntent createNextIntent(){
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction(PlayerService.ACTION_NEXT);
        return createPendingIntent(intent, 4);
    }

    /**
     * Each action passes its own request code, 1 to 4, so the four service PendingIntents never
     * match one another; with flags 0 an existing matching PendingIntent is returned as it is.
     */
    private PendingIntent createPendingIntent(Intent intent, int requestCode) {
        return PendingIntent.getService(mContext, requestCode, intent, 0);
    }
}
