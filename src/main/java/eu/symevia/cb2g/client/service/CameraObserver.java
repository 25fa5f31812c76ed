/*
 * Watches the external image store through JobScheduler on API 24 and up, and starts
 * CameraUploadService whenever the store changes. schedule() registers a content-trigger job under
 * the fixed id CAMERA_OBSERVER unless one is already pending, and cancel() removes it, with
 * isScheduled() backing both checks. Each time the job fires, onStartJob starts the upload service
 * and queues a fresh schedule() call, so observation carries on from one change to the next.
 */
package eu.symevia.cb2g.client.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.util.Log;

import eu.symevia.cb2g.client.SdsConstants;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RequiresApi(api = Build.VERSION_CODES.N)
public class CameraObserver extends JobService {
    private static final String LOG_TAG = CameraObserver.class.getSimpleName();
    /**
     * The job uses the shared id, so scheduling it again replaces it rather than adding a second
     * one. FLAG_NOTIFY_FOR_DESCENDANTS makes changes under any image item URI fire it, not only
     * changes to the collection URI itself.
     */
    private static JobInfo createJobInfo(Context context) {
        // The component is this app's own job service.
        JobInfo.Builder builder = new JobInfo.Builder(SdsConstants.JobIds.CAMERA_OBSERVER,
                new ComponentName(context.getPackageName(),
                        CameraObserver.class.getName()));
        builder.addTriggerContentUri(
                new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        return builder.build();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.v(LOG_TAG, "onStartJob " + params.getJobId());

        Intent i = new Intent(this, CameraUploadService.class);
        i.setAction(CameraUploadService.ACTION_START);
        startService(i);

        // Re-schedule the observer job shortly after it has fired
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        scheduledThreadPoolExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                schedule(CameraObserver.this);
            }
        }, 1, TimeUnit.SECONDS);
        // The scheduled job still runs; the executor's thread ends after it.
        scheduledThreadPoolExecutor.shutdown();

        // Returning false tells the system the job's work is done here; the upload itself runs in
        // CameraUploadService.
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        Log.v(LOG_TAG, "onStartJob " + params.getJobId());

        return false;
    }

    public static void schedule(Context context) {
        if (!isScheduled(context)) {
            JobScheduler js = context.getSystemService(JobScheduler.class);
            js.schedule(createJobInfo(context));

            Log.d(LOG_TAG, "Camera observer job scheduled.");
        } else {
            Log.d(LOG_TAG, "Camera observer job already scheduled.");
        }
    }

    public static void cancel(Context context) {
        if (isScheduled(context)) {
            JobScheduler js = context.getSystemService(JobScheduler.class);
            js.cancel(SdsConstants.JobIds.CAMERA_OBSERVER);

            Log.d(LOG_TAG, "Camera observer job was canceled.");
        } else {
            Log.d(LOG_TAG, "Camera observer job was already canceled.");
        }
    }

    /**
     * Returns true when any pending job has the CAMERA_OBSERVER id; a null list counts as not
     * scheduled.
     */
    private static boolean isScheduled(Context context) {
        boolean result = false;
        JobScheduler js = context.getSystemService(JobScheduler.class);

        List<JobInfo> jobs = js.getAllPendingJobs();
        if (jobs != null) {
            for (JobInfo job : jobs) {
                if (job.getId() == SdsConstants.JobIds.CAMERA_OBSERVER) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
