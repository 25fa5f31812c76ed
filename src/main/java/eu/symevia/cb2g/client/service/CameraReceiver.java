/*
 * Starts CameraUploadService with ACTION_START when a new-picture or new-video broadcast arrives,
 * on devices below API 24.
 */
package eu.symevia.cb2g.client.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class CameraReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = CameraReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // From API 24 on, CameraObserver watches the media store through a job instead, so these
        // broadcasts are ignored there; a null intent is ignored too.
        if ((Build.VERSION.SDK_INT < 24) && (intent != null)) {
            String action = intent.getAction();
            Uri uri = intent.getData();

            Log.d(LOG_TAG, "Action: " + action + " Uri:" + uri);

            switch (action) {
                // Both the platform action names and the camera-app names lead to the same upload
                // start.
                case "android.hardware.action.NEW_PICTURE":
                case "android.hardware.action.NEW_VIDEO":
                case "com.android.camera.NEW_PICTURE":
                case "com.android.camera.NEW_VIDEO":
                    startCameraUploadService(context);
                    break;
                default:
                    break;
            }
        }
    }

    private void startCameraUploadService(Context context) {
        Intent i = new Intent(context, CameraUploadService.class);
        i.setAction(CameraUploadService.ACTION_START);
        context.startService(i);
    }
}
