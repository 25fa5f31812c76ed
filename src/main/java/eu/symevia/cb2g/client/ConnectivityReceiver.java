/*
 * Reacts to any broadcast it receives by refreshing the application's connectivity state, sending
 * a connectivity-changed event and asking the camera upload service to start. The state is
 * refreshed before the event is sent, so code handling the event reads the new state. A nested
 * helper performs the same refresh and event after a delay, merging calls made within that delay
 * into one update.
 */
package eu.symevia.cb2g.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import eu.symevia.cb2g.client.service.CameraUploadService;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = ConnectivityReceiver.class.getSimpleName();

    /**
     * Delay in milliseconds passed to Timer.schedule.
     */
    private static final int UPDATE_DELAY = 3000;

    /**
     * Action of the internal event; receivers must register for exactly this string.
     */
    public static final String EVENT_CONNECTIVITY_CHANGED = "connectivity_changed";

    @Override
    public void onReceive(Context context, Intent intent) {
        updateConnectivityState(context);
        startServices(context);
    }

    private void updateConnectivityState(Context context) {
        SdsApplication application = (SdsApplication) context.getApplicationContext();
        application.initConnectivityState();

        Intent restIntent = new Intent(EVENT_CONNECTIVITY_CHANGED);
        context.sendBroadcast(restIntent);
    }

    private void startServices(Context context) {
        // Sent on every received broadcast, whatever the connection state turns out to be.
        Intent startIntent = new Intent(context.getApplicationContext(), CameraUploadService.class);
        startIntent.setAction(CameraUploadService.ACTION_START);
        context.startService(startIntent);
    }

    private static class DelayedUpdater {
        private static Context sContext;
        private static Timer sDelayedUpdater;

        /**
         * Only the latest context is kept. While a timer is pending, later calls only replace the
         * context, so several calls within 3000 ms produce one update, and it runs on the Timer's
         * thread.
         */
        public static void update(Context context) {
            sContext = context;
            if (sDelayedUpdater == null) {
                sDelayedUpdater = new Timer();
                sDelayedUpdater.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SdsApplication application = (SdsApplication) sContext.getApplicationContext();
                        application.initConnectivityState();

                        Intent intent = new Intent(ConnectivityReceiver.EVENT_CONNECTIVITY_CHANGED);
                        sContext.sendBroadcast(intent);

                        Log.d(LOG_TAG, "Connectivity changed: connected=" + application.isConnected() + " type=" + application.getConnectionType());

                        // Clearing the field lets the next call schedule a new timer.
                        sDelayedUpdater = null;
                    }
                }, UPDATE_DELAY);
            }
        }
    }
}
