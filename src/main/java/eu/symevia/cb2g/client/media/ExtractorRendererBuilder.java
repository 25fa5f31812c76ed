/*
 * Builds the ExoPlayer renderer set for a single media URI and passes it, with a TrafficControl,
 * to MyPlayer.onRenderers. When no DataSource is supplied, one is picked from the node id. The two
 * sentinel ids select the plain URI source, and any other id selects OkUriDataSource for that
 * node. One ExtractorSampleSource feeds every renderer, and the video renderer is left out for
 * audio files.
 */
package eu.symevia.cb2g.client.media;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import eu.symevia.cb2g.client.SdsConstants;

/**
 * Builds the renderers for streams that can be read using an extractor.
 */
public class ExtractorRendererBuilder {

    /**
     * Segments of 64 × 1024 = 65,536 bytes; 256 of them give a 16,777,216-byte buffer target for
     * the sample source.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;
    /**
     * Sentinel node ids: either one makes buildRenderers use DefaultUriDataSource rather than the
     * node-aware OkUriDataSource.
     */
    public static final long IS_CACHED = -1;
    public static final long DO_NOT_CACHE = -2;

    private final Context context;
    private final String userAgent;
    private final Uri uri;
    /**
     * Filled in by buildRenderers when null, so a later call on the same builder reuses the first
     * source it created.
     */
    private DataSource source = null;
    private long nodeId;
    private SdsConstants.FileType type;


    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri, DataSource source,long nodeId, SdsConstants.FileType type) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
        this.source = source;
        this.nodeId = nodeId;
        this.type = type;
    }

    /**
     * @param player
     *            The player for which renderers are being built. {@link MyPlayer#onRenderers} is
     *            invoked once the renderers have been built.
     */
    public void buildRenderers(MyPlayer player) {
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

        // Build the video and audio renderers.

        Handler mainHandler = player.getMainHandler();

        Log.d("RendererBuilder", "nodeId " + nodeId);

        // This one TrafficControl is given to the data source it creates and also handed to the
        // player, so both refer to the same object.
        TrafficControl trafficControl = new TrafficControl(mainHandler, null);
        if (source == null) {
            if (nodeId == IS_CACHED || nodeId == DO_NOT_CACHE) {
                source = new DefaultUriDataSource(context, trafficControl, userAgent);
            } else {
                // The user agent here is built from the package name and version, not from the
                // userAgent passed to the constructor.
                source = new OkUriDataSource(context, trafficControl, getUserAgent(context, context.getPackageName()), nodeId);
            }
        }

        // Video, audio and text renderers all pull from this single extractor-backed source.
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, source, allocator,
                BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, mainHandler, player, 0);
        MediaCodecVideoTrackRenderer videoRenderer = null;
        // For AUDIO files, slot 0 of the renderer array stays null.
        if (type != SdsConstants.FileType.AUDIO) {
            // The 5000 ms joining time and the threshold of 50 dropped frames follow ExoPlayer's
            // constructor order: joining time, then dropped-frame count to notify.
            videoRenderer = new MediaCodecVideoTrackRenderer(context,
                    sampleSource, MediaCodecSelector.DEFAULT,
                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                    5000, mainHandler, player, 50);
        }
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT, null, true,
                mainHandler, player, AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
        // Build the text renderer.
        TrackRenderer textRenderer = new TextTrackRenderer(sampleSource, player, mainHandler.getLooper());

        // Invoke the callback: video, audio and text renderers, the fourth slot stays empty.
        TrackRenderer[] renderers = new TrackRenderer[4];
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        renderers[2] = textRenderer;
        player.onRenderers(renderers, trafficControl);

    }

    /** Cancel the current loading task of the builder. This is a no-op for this builder. */
    public void cancel() {
        // Do nothing.
    }

    /** @return The user agent. */
    private String getUserAgent(Context context, String applicationName) {
        // If the package lookup fails, the version becomes "?", giving "<package>/? (Linux;Android
        // <release>) ExoPlayerLib/1.5.8".
        String versionName;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") " + "ExoPlayerLib/1.5.8";
    }

}
