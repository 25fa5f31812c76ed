/*
 * Wraps an ExoPlayer with four renderer slots and fans its events out to registered Listeners.
 * prepare hands this player to the ExtractorRendererBuilder, which calls back onRenderers with the
 * built renderers, and only then is the ExoPlayer prepared. PlayerControl gives the
 * MediaController a MediaPlayerControl view of the same ExoPlayer, and release cancels the builder
 * before releasing the player.
 */
package eu.symevia.cb2g.client.media;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextRenderer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player over ExoPlayer whose renderers an {@link ExtractorRendererBuilder} builds. Listeners
 * learn of every state change and of errors.
 */
public class MyPlayer implements ExoPlayer.Listener, ExtractorSampleSource.EventListener,
        MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener, TextRenderer {

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /**
     * Passed to the ExoPlayer factory as the number of renderers the player handles.
     */
    private static final int RENDERER_COUNT = 4;

    private final ExtractorRendererBuilder mRendererBuilder;
    private final ExoPlayer mPlayer;
    private final PlayerControl mPlayerControl;
    private final Handler mMainHandler;
    /**
     * Copy-on-write so listeners can be added while callbacks iterate over the list.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private Surface mSurface;

    public MyPlayer(ExtractorRendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
        mPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        mPlayer.addListener(this);
        mPlayerControl = new PlayerControl(mPlayer);
        // A Handler made with no looper argument binds to the looper of the constructing thread,
        // so the player must be created on the main thread for this name to hold.
        mMainHandler = new Handler();
    }

    public PlayerControl getPlayerControl() {
        return mPlayerControl;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    /**
     * Renderer building does not prepare the player itself; the ExoPlayer is prepared only when
     * onRenderers is called back.
     */
    public void prepare() {
        mRendererBuilder.buildRenderers(this);
    }

    /**
     * Called by the renderer builder once the renderers are built.
     */
    void onRenderers(TrackRenderer[] renderers, TrafficControl trafficControl) {
        mPlayer.prepare(renderers);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayer.setPlayWhenReady(playWhenReady);
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public void release() {
        // The builder is cancelled first so it cannot hand renderers to a released player.
        mRendererBuilder.cancel();
        mSurface = null;
        mPlayer.release();
    }

    Handler getMainHandler() {
        return mMainHandler;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (Listener listener : mListeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        for (Listener listener : mListeners) {
            listener.onError(error);
        }
    }

    /**
     * Load errors are left to the ExoPlayer, which reports them to the listeners through
     * onPlayerError.
     */
    @Override
    public void onLoadError(int sourceId, IOException e) {
        // The player reports the failed load through onPlayerError.
    }
}
