/*
 * Plays one node's video on a SurfaceView with an inline MediaController. onCreate runs an
 * AsyncTask whose result is a File, a download token String or an SdsResponseCode: an encrypted
 * node is first downloaded with DownloadTask into the files directory, any other node gets a
 * download token from the API. onPostExecute either shows the error or calls play with a local
 * path or a downloads URL, and play builds a MyPlayer, starts it and attaches the controller.
 * Surface callbacks keep the player's surface in step with the view.
 */
package eu.symevia.cb2g.client.media;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import eu.symevia.cb2g.client.PinCodeSecuredActivity;
import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.client.service.DownloadTask;
import eu.symevia.cb2g.client.util.HttpUtils;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.model.DownloadToken;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;
import retrofit2.Response;

/**
 * Plays the video of the node given as long extra "VideoNode": its stream is fetched through a
 * download token, or an encrypted video is downloaded and decrypted into the cache first, and
 * shown on a surface, with the controller below.
 */
public class VideoPlayerActivity extends PinCodeSecuredActivity implements MyPlayer.Listener, SurfaceHolder.Callback {

    /**
     * Intent extra holding the node id as a long; a missing extra reads as 0.
     */
    public static final String EXTRA_VIDEO_NODE = "VideoNode";

    private static final String LOG_TAG = VideoPlayerActivity.class.getSimpleName();

    /** The video shows no download progress. */
    private static final DownloadTask.Callback NO_PROGRESS = new DownloadTask.Callback() {
        @Override
        public void onTaskCreated(long nodeId) {
        }

        @Override
        public void onTaskStarted(long nodeId, long bytesTotal) {
        }

        @Override
        public void onTaskRunning(long nodeId, long bytesProgress, long bytesTotal) {
        }

        @Override
        public void onTaskCanceled(long nodeId) {
        }

        @Override
        public void onTaskFailed(long nodeId, SdsResponseCode errorCode) {
        }

        @Override
        public void onTaskFinished(long nodeId, long bytesTotal) {
        }
    };

    private SdsApplication mApplication;
    private MyPlayer mPlayer;
    private MediaController mMediaController;
    private SurfaceView mSurfaceView;
    private TextView mErrorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (SdsApplication) getApplication();
        setContentView(R.layout.activity_video_player);
        mSurfaceView = findViewById(R.id.view_surface);
        mSurfaceView.getHolder().addCallback(this);
        mErrorView = findViewById(R.id.view_error_message);
        mMediaController = new MediaController(this, MediaController.ControllerType.VideoControl);
        ((FrameLayout) findViewById(R.id.container_player)).addView(mMediaController);

        // The lookup, download and token request run off the main thread; the result type tells
        // onPostExecute which path was taken.
        final long nodeId = getIntent().getLongExtra(EXTRA_VIDEO_NODE, 0);
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                if (isEncrypted(nodeId)) {
                    // runWithResult runs the download on this background thread and returns its
                    // response code once done.
                    SdsResponseCode code = new DownloadTask(NO_PROGRESS, mApplication, nodeId).runWithResult();
                    // On success the file is expected at downloads/<nodeId> in the app's files
                    // directory.
                    return code.isSuccess() ? new File(getFilesDir(), "downloads/" + nodeId) : code;
                }
                try {
                    Response<DownloadToken> response = HttpUtils.executeHttpRequest(LOG_TAG,
                            mApplication.getSdsService().getDownloadToken(mApplication.getAuthToken(), nodeId));
                    // A failed response is turned into a response code by the file download error
                    // parser.
                    if (!response.isSuccessful()) {
                        return ErrorResponseParser.parseFileDownloadError(response);
                    }
                    return response.body().token;
                } catch (IOException e) {
                    // Any I/O failure of the token request is reported as a network error.
                    return SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Skips all view work once the activity is closing.
                if (isFinishing()) {
                    return;
                }
                if (result instanceof SdsResponseCode) {
                    showError((SdsResponseCode) result);
                } else if (result instanceof File) {
                    // A local file is played as cached; a token becomes a "downloads" API URL
                    // played without caching.
                    play(((File) result).getAbsolutePath(), ExtractorRendererBuilder.IS_CACHED);
                } else {
                    play(mApplication.buildApiUrl("downloads", (String) result), ExtractorRendererBuilder.DO_NOT_CACHE);
                }
            }
        }.execute();
    }

    private boolean isEncrypted(long nodeId) {
        Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        // A value above zero in column 9 of the basic projection marks the node as encrypted; no
        // cursor or no row counts as not encrypted.
        boolean encrypted = cursor != null && cursor.moveToNext() && cursor.getInt(9) > 0;
        if (cursor != null) {
            cursor.close();
        }
        return encrypted;
    }

    /**
     * cacheId is one of ExtractorRendererBuilder.IS_CACHED or DO_NOT_CACHE.
     */
    private void play(String url, long cacheId) {
        mPlayer = new MyPlayer(new ExtractorRendererBuilder(this, getPackageName(), Uri.parse(url), null,
                cacheId, SdsConstants.FileType.VIDEO));
        // The listener is added before prepare so errors during preparation already reach onError.
        mPlayer.addListener(this);
        // Takes the surface if it already exists; otherwise surfaceCreated supplies it later.
        mPlayer.setSurface(mSurfaceView.getHolder().getSurface());
        mPlayer.prepare();
        mPlayer.setPlayWhenReady(true);
        // Setting the player before show means the first refresh already has position and
        // duration.
        mMediaController.setMediaPlayer(mPlayer.getPlayerControl());
        mMediaController.show(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player exists only if play ran, which does not happen on an error or when the
        // activity finished first.
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    private void showError(SdsResponseCode code) {
        mErrorView.setText(code.getTextResId());
        mErrorView.setVisibility(View.VISIBLE);
        // Disabling the controller stops further commands to a player that failed or never
        // started.
        mMediaController.setEnabled(false);
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onError(Exception e) {
        // Any player error is shown as a playback error; the exception itself is not shown.
        showError(SdsResponseCode.MEDIA_PLAYBACK_ERROR);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Covers a surface that appears after play, or again after being destroyed.
        if (mPlayer != null) {
            mPlayer.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mPlayer != null) {
            // Clears the stored surface so the player keeps no surface the view has destroyed.
            mPlayer.setSurface(null);
        }
    }
}
