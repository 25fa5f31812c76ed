package eu.symevia.cb2g.client.media;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;

import eu.symevia.cb2g.client.PinCodeSecuredActivity;
import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.util.HttpUtils;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.model.DownloadToken;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;
import retrofit2.Response;

/**
 * Plays the video of the node given as long extra "VideoNode": its stream is fetched through a
 * download token and shown on a surface, with the controller below.
 */
public class VideoPlayerActivity extends PinCodeSecuredActivity implements MyPlayer.Listener, SurfaceHolder.Callback {

    public static final String EXTRA_VIDEO_NODE = "VideoNode";

    private static final String LOG_TAG = VideoPlayerActivity.class.getSimpleName();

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
        mSurfaceView = (SurfaceView) findViewById(R.id.view_surface);
        mSurfaceView.getHolder().addCallback(this);
        mErrorView = (TextView) findViewById(R.id.view_error_message);
        mMediaController = new MediaController(this, MediaController.ControllerType.VideoControl);
        ((FrameLayout) findViewById(R.id.container_player)).addView(mMediaController);

        final long nodeId = getIntent().getLongExtra(EXTRA_VIDEO_NODE, 0);
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    Response<DownloadToken> response = HttpUtils.executeHttpRequest(LOG_TAG,
                            mApplication.getSdsService().getDownloadToken(mApplication.getAuthToken(), nodeId));
                    if (!response.isSuccessful()) {
                        return ErrorResponseParser.parseFileDownloadError(response);
                    }
                    return response.body().token;
                } catch (IOException e) {
                    return SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (isFinishing()) {
                    return;
                }
                if (result instanceof SdsResponseCode) {
                    showError((SdsResponseCode) result);
                } else {
                    play(mApplication.buildApiUrl("downloads", (String) result));
                }
            }
        }.execute();
    }

    private void play(String url) {
        mPlayer = new MyPlayer(new ExtractorRendererBuilder(this, getPackageName(), Uri.parse(url), null,
                ExtractorRendererBuilder.DO_NOT_CACHE, SdsConstants.FileType.VIDEO));
        mPlayer.addListener(this);
        mPlayer.setSurface(mSurfaceView.getHolder().getSurface());
        mPlayer.prepare();
        mPlayer.setPlayWhenReady(true);
        mMediaController.setMediaPlayer(mPlayer.getPlayerControl());
        mMediaController.show(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    private void showError(SdsResponseCode code) {
        mErrorView.setText(code.getTextResId());
        mErrorView.setVisibility(View.VISIBLE);
        mMediaController.setEnabled(false);
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onError(Exception e) {
        showError(SdsResponseCode.MEDIA_PLAYBACK_ERROR);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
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
            mPlayer.setSurface(null);
        }
    }
}
