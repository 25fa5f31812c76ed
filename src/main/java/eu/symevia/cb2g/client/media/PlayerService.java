/*
 * Background Android service that plays the audio files of one folder node, one node at a time,
 * through a MyPlayer wrapper. Start intents carry an action that is routed to play, pause, resume,
 * stop, next, previous or a meta-data update. Play builds a playlist of the folder's audio files,
 * sorted by name, from the content provider. playNode then plays a node from one of three sources:
 * a finished download in the local cache, a download that must complete first for encrypted nodes,
 * or a stream from a URL built from a server download token. Player state changes become
 * notifications and broadcasts, with the last broadcast kept in the static sLastEvent, and player
 * errors are mapped to SdsResponseCode values for the bound listener. The flags mDownloading and
 * preparing, and the volatile mDownloadTask, are shared between the main thread and the background
 * tasks and keep track switches from overlapping.
 */
package eu.symevia.cb2g.client.media;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.HttpDataSource;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.client.service.DownloadTask;
import eu.symevia.cb2g.client.util.FileUtils;
import eu.symevia.cb2g.client.util.HttpUtils;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.SdsService;
import eu.symevia.cb2g.rest.model.DownloadToken;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements MyPlayer.Listener so that every player made in createNewPlayer reports its state
 * changes and errors back to this service.
 */
public class PlayerService extends Service implements MyPlayer.Listener {

    private static final String LOG_TAG = PlayerService.class.getSimpleName();

    // Actions
    public static final String ACTION_PLAY = "example.cb2g.action.PLAY";
    public static final String ACTION_PAUSE = "example.cb2g.action.PAUSE";
    public static final String ACTION_RESUME = "example.cb2g.action.RESUME";
    public static final String ACTION_STOP = "example.cb2g.action.STOP";
    public static final String ACTION_NEXT = "example.cb2g.action.NEXT";
    public static final String ACTION_PREVIOUS = "example.cb2g.action.PREVIOUS";

    // Broadcasts
    public static final String EVENT_START = "example.cb2g.event.START";
    public static final String EVENT_PAUSE = "example.cb2g.event.PAUSE";
    public static final String EVENT_STOP = "example.cb2g.event.STOP";
    public static final String EVENT_FAILED = "example.cb2g.event.FAILED";
    public static final String EVENT_META_DATA = "example.cb2g.event.META_DATA";
    public static final String EVENT_DOWNLOADING = "example.cb2g.event.DOWNLOAD";

    // Extras
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
    public static final String EXTRA_PICTURE = "PICTURE";
    public static final String EXTRA_ARTIST = "ARTIST";
    public static final String EXTRA_TITLE = "TITLE";
    public static final String EXTRA_ALBUM = "ALBUM";
    /**
     * Read by ACTION_PLAY. When true and the requested node is already current with a player,
     * playback resumes instead of restarting.
     */
    public static final String EXTRA_CONTINUE_PLAYBACK = "CONTINUE_PLAYBACK";

    /**
     * Local binder handing this service instance to clients bound in the same process.
     */
    private final IBinder mBinder = new PlayerBinder();
    /**
     * Only one listener is kept. Registering replaces the previous one, and every callback is
     * skipped while it is null.
     */
    private AudioPlayerListener mListener;
    private SdsApplication mApplication;
    private PlayerNotifier mNotifier;
    /**
     * Set on the download thread, so it is null for a short while after mDownloading is set.
     */
    private volatile DownloadTask mDownloadTask;
    private SdsService mSdsService;
    /**
     * Tags of the current node. They come from CacheWriter when a player is created, or from an
     * EVENT_META_DATA intent. playNode resets them to null, so getTitle falls back to the node's
     * file name until new tags arrive.
     */
    private MetaTags metaTags;

    // Playlist stuff
    private ArrayList<PlayListItem> mPlaylist;
    private boolean mShuffle = false;
    /**
     * Folder whose audio files form the playlist. It is the default parent for ACTION_PLAY, and
     * getNextNodeId checks each chosen node against it.
     */
    private long mParentNodeId;
    private long mCurrentNodeId;

    /**
     * Volatile because the download callback writes it on the background thread while the main
     * thread reads it.
     */
    private volatile boolean mDownloading = false;
    /**
     * Set by stop(). The next time the player reports READY, EVENT_STOP is broadcast instead of
     * start or pause, and the flag is cleared.
     */
    private boolean mStopped = false;
    /**
     * Set by next() and previous() to ignore further skip requests until the switch is settled. It
     * is cleared in createNewPlayer, after the token task ends, when a download starts or fails,
     * and in playNextNode when there is nothing to play.
     */
    private boolean preparing = false;

    /**
     * A new instance is made for every node played. finishPlayer releases the old one.
     */
    private MyPlayer mPlayer;
    /**
     * Static so that screens can read the latest start, pause, stop or download event through
     * getLastEvent without binding. EVENT_FAILED broadcasts are never stored here.
     */
    private static Intent sLastEvent;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(LOG_TAG, "onCreate");

        mApplication = (SdsApplication) getApplication();
        // The REST service is taken once from the application and used for download-token
        // requests. The playlist starts empty until the first play.
        mSdsService = mApplication.getSdsService();
        mPlaylist = new ArrayList<>();
        mNotifier = new PlayerNotifier(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed from the recent list. The notification is hidden and
        // the service stops itself.
        super.onTaskRemoved(rootIntent);
        Log.v(LOG_TAG, "onTaskRemoved");

        mNotifier.hideNotification();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * Every start intent must carry one of the ACTION_ constants or EVENT_META_DATA. A missing or
     * unknown action throws; a missing intent (sticky restart) does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed delivers no intent: nothing is to be
        // played then.
        if (intent == null) {
            return START_STICKY;
        }

        // get action
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        Log.d(LOG_TAG, "onStartCommand action " + action);

        switch (action) {
            case ACTION_PLAY:
                // A missing parent extra keeps the current folder. A missing node id gives 0,
                // which play passes to playNextNode, and that ends in stop().
                long parentNodeId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, mParentNodeId);
                long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
                boolean continuePlayback = intent.getBooleanExtra(EXTRA_CONTINUE_PLAYBACK, false);

                // prevent multiple calls on same song if player is still downloading
                if (!(isDownloading() && continuePlayback && nodeId == mCurrentNodeId)) {
                    // Skipped only when all three hold: a download is running, continuing is
                    // requested, and the node is the current one. Tapping the same song again
                    // during its download therefore does not restart the download.
                    play(parentNodeId, nodeId, continuePlayback);
                }
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_RESUME:
                resume();
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_PREVIOUS:
                // Skip requests from intents always start the chosen node playing (startOver
                // true).
                previous(true);
                break;
            case ACTION_NEXT:
                next(true);
                break;
            case EVENT_META_DATA:
                // Meta data arrive as a start intent of their own, and the tags they carry replace
                // the current ones.
                handleMetaData(intent);
                break;
            default:
                // An unknown action throws and so ends the service with an exception.
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        // sticky
        return START_STICKY;
    }

    public void registerListener(AudioPlayerListener listener) {
        mListener = listener;
    }

    public void unregisterListener(AudioPlayerListener listener) {
        mListener = null;
    }

    public PlayerControl getPlayerControl() {
        // Null before the first node has been played.
        return mPlayer != null ? mPlayer.getPlayerControl() : null;
    }

    public void shufflePlayList(boolean shuffle) {
        mShuffle = shuffle;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public boolean isPlaying() {
        return mPlayer != null
                && mPlayer.getPlayerControl() != null
                && mPlayer.getPlayerControl().isPlaying();
    }

    /**
     * Decided from the position alone, so it is also true while playing. stop() and finishPlayer
     * seek to 0, so a stopped player reports false.
     */
    public boolean isPaused() {
        return mPlayer != null
                && mPlayer.getPlayerControl() != null
                && mPlayer.getPlayerControl().getCurrentPosition() > 0;
    }

    public long getCurrentNodeId() {
        return mCurrentNodeId;
    }

    public ArrayList<PlayListItem> getPlaylist() {
        // Re-queries the provider on every call and replaces mPlaylist. Items that getNextNodeId
        // dropped come back if the provider still lists them.
        mPlaylist = createPlaylist(mParentNodeId);
        return mPlaylist;
    }

    public boolean isPlaylistShuffled() {
        return mShuffle;
    }

    public String getTitle() {
        if (metaTags != null && metaTags.title != null && !metaTags.title.isEmpty()) {
            return metaTags.title;
        }

        // getFileName returns an empty string when no node is current, and null when the node row
        // is not found.
        return getFileName(mCurrentNodeId);
    }

    /**
     * With artist "A" and album "B" the result is "A\nB", with only "A" it is "A", and with
     * neither it is an empty string. It is null when no tags are loaded.
     */
    public String getArtistAlbum() {
        if (metaTags == null) {
            return null;
        } else if (metaTags.artist != null && metaTags.album != null) {
            return metaTags.artist + "\n" + metaTags.album;
        } else if (metaTags.artist != null) {
            return metaTags.artist;
        } else if (metaTags.album != null) {
            return metaTags.album;
        }
        return "";
    }

    public Bitmap getBitmap() {
        if (metaTags != null && metaTags.picture != null) {
            // The picture bytes are decoded again on every call.
            return encodeBitmap(metaTags.picture);
        }
        return null;
    }

    /**
     * Provides local last event intent.
     *
     * @return intent that contains last broadcast event.
     */
    public static Intent getLastEvent() {
        return sLastEvent;
    }

    /**
     * When a player exists for the same node and continuing is requested, it only resumes if
     * playback is not running. Otherwise any download is canceled, the playlist is rebuilt for the
     * parent, and the node is played directly with startOver true.
     */
    private void play(long parentNodeId, long nodeId, boolean continuePlayback) {
        // check player control
        if (mPlayer != null && mCurrentNodeId == nodeId && continuePlayback) {
            if (!isPlaying()) {
                // continue current media
                resume();
            }
            return;
        }

        // cancel downloading if currently happened
        cancelIfDownloading();

        // play node
        mParentNodeId = parentNodeId;
        mCurrentNodeId = nodeId;
        mPlaylist = createPlaylist(parentNodeId);
        playNextNode(nodeId, true);
    }

    private void pause() {

        // During a download, pause means giving up the download: the notification is hidden, the
        // download is canceled, and stop becomes the last event without being broadcast.
        if (!mDownloading) {
            // player is not downloading
            if (mPlayer != null) {
                // pause player
                mPlayer.getPlayerControl().pause();

                // notify listener
                if (mListener != null) {
                    mListener.onUpdateController();
                }
            }
        } else {
            // player is downloading
            mNotifier.hideNotification();
            cancelIfDownloading();
            sLastEvent = new Intent(EVENT_STOP);
        }
    }

    private void resume() {
        Log.d(LOG_TAG, "resume");

        // Ignored while downloading, since no player exists yet for the node being fetched.
        if (mPlayer != null && !mDownloading) {
            mPlayer.getPlayerControl().start();

            if (mListener != null) {
                mListener.onUpdateController();
            }
        }
    }

    private void stop() {
        Log.d(LOG_TAG, "stop: " + mDownloading);
        // The player is kept, paused and rewound to the start rather than released. mStopped makes
        // the next READY report broadcast EVENT_STOP and hide the notification.
        mStopped = true;

        if (mDownloading) {
            sLastEvent = new Intent(EVENT_STOP);
            cancelIfDownloading();
        } else if (mPlayer != null) {
            mPlayer.getPlayerControl().pause();
            mPlayer.getPlayerControl().seekTo(0);
        }
    }

    private void previous(boolean startOver) {
        // A second skip request arriving before the first has produced a player, a started
        // download or an idle state is dropped.
        if (!preparing) {
            preparing = true;

            // cancel downloading if currently happened
            cancelIfDownloading();

            // get previous node
            long nodeId = getNextNodeId(mCurrentNodeId, true);
            playNextNode(nodeId, startOver);
        }
    }

    private void next(boolean startOver) {
        if (!preparing) {
            preparing = true;

            // cancel downloading if currently happened
            cancelIfDownloading();

            // get next node
            long nodeId = getNextNodeId(mCurrentNodeId, false);
            playNextNode(nodeId, startOver);
        }
    }

    /**
     * Tries the sources in this order: a finished cache entry, then download-then-play for
     * encrypted nodes, then a stream by download token. The download branch sets mDownloading
     * itself in onPreExecute, so only the other two branches clear it here.
     */
    private void playNode(long nodeId, boolean startOver) {
        Log.d(LOG_TAG, "playNode " + nodeId);

        // cancel downloading if currently happened
        cancelIfDownloading();

        // keep track on current node
        mCurrentNodeId = nodeId;
        metaTags = null;

        if (checkIsNodeInCache(nodeId)) {
            mDownloading = false;
            playNodeFromCache(nodeId, startOver);
        } else if (checkIsNodeEncrypted(nodeId)) {
            playNodeFromDownload(nodeId, startOver);
        } else {
            mDownloading = false;
            playNodeFromUrl(nodeId, startOver);
        }
    }

    /**
     * Interprets getNextNodeId's result. A positive id releases the old player and plays the node.
     * 0 stops but keeps the player at its start. A negative id (-1 when the playlist emptied)
     * releases the player. Both non-positive cases end the switch by clearing preparing.
     */
    private void playNextNode(long nodeId, boolean startOver) {
        Log.d(LOG_TAG, "Play next " + nodeId);

        if (nodeId > 0) {

            // clean up old player
            finishPlayer();

            // play node
            playNode(nodeId, startOver);

        } else if (nodeId == 0) {
            // stop player
            stop();
            preparing = false;
        } else {
            finishPlayer();
            preparing = false;
        }
    }

    /**
     * Play file from application cache.
     */
    private void playNodeFromCache(long nodeId, boolean startOver) {

        // generate URI
        File downloadsDir = new File(getFilesDir().getAbsolutePath() + "/downloads");
        // The cached copy is named by the node id inside the downloads folder of the app's private
        // files directory.
        File file = new File(downloadsDir, Long.toString(nodeId));
        String filePath = file.getAbsolutePath();
        Log.d(LOG_TAG, String.format("Playing node '%d' from cache. (%s)", nodeId, filePath));

        // create new Player
        ExtractorRendererBuilder rendererBuilder = new ExtractorRendererBuilder(this, getUserAgent(),
                Uri.parse(filePath), null, -1, SdsConstants.FileType.AUDIO);
        createNewPlayer(rendererBuilder, nodeId, startOver);
    }

    /**
     * Start playing a music file from URL (if not encrypted).
     */
    private void playNodeFromUrl(final long nodeId, final boolean startOver) {
        // The token request is network work, so it runs on the AsyncTask's background thread. The
        // player is built in onPostExecute on the main thread.
        new AsyncTask<Long, Void, String>() {

            private long mNodeId;

            @Override
            protected String doInBackground(Long... params) {
                mNodeId = params[0];
                return getDownloadToken(mNodeId);
            }

            @Override
            protected void onPostExecute(String downloadToken) {
                // The switch to this node is over, so next and previous are accepted again.
                preparing = false;

                // Three outcomes. null means the server refused, an error broadcast was already
                // sent, and nothing plays. An empty string means communication failed, and the
                // next node is tried. Any other value is a token to stream with.
                if (downloadToken != null) {
                    if (downloadToken.equals("")) {
                        // play next node
                        next(false);
                    } else {
                        // get URI
                        String url = mApplication.buildApiUrl("downloads", downloadToken);
                        Log.d(LOG_TAG, String.format("Playing node '%d' from URL. (%s)", mNodeId, url));

                        // create new Player
                        ExtractorRendererBuilder rendererBuilder = new ExtractorRendererBuilder(PlayerService.this, getUserAgent(),
                                Uri.parse(url), null, mNodeId, SdsConstants.FileType.AUDIO);
                        createNewPlayer(rendererBuilder, nodeId, startOver);
                    }
                }
            }
        }.execute(nodeId);
    }

    /**
     * Download file if file is encrypted and not in cache.
     */
    private void playNodeFromDownload(final long nodeId, final boolean startOver) {
        // Progress values travel as pairs of bytesRead and bytesTotal.
        new AsyncTask<Long, Long, SdsResponseCode>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Set on the main thread before the background work starts, so a cancel request in
                // that window still counts as a download. The task itself only exists once
                // doInBackground has made it.
                mDownloading = true;
                // The task of an earlier download must not be canceled for this one.
                mDownloadTask = null;
                String fileName = getFileName(nodeId);

                // send download broadcast
                sendDownloadBroadcast(fileName);

                // show download notification
                mNotifier.showDownloadNotification(fileName);
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);

                // calculate progress
                long bytesRead = values[0];
                long bytesTotal = values[1];
                // For 512 of 2048 bytes read, 100 * 512 / 2048 gives 25.
                int progress = (int) (100 * bytesRead / bytesTotal);

                if (mListener != null) {
                    mListener.onDownloadProgress(progress);
                }
            }

            @Override
            protected SdsResponseCode doInBackground(Long... params) {

                long nodeId = params[0];

                // The callbacks forward progress through publishProgress, which delivers it to
                // onProgressUpdate on the main thread.
                DownloadTask.Callback callback = new DownloadTask.Callback() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onTaskCreated(long nodeId) {
                        mDownloading = true;
                        Log.d(LOG_TAG, "onTaskCreated " + nodeId);
                        if (mListener != null) {
                            String title = getFileName(nodeId);
                            mListener.onMediaChanged(title, "", null);
                            mListener.onDownloadProgress(0);
                        }
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onTaskStarted(long nodeId, long bytesTotal) {
                        Log.d(LOG_TAG, "onTaskStarted");
                        publishProgress(0L, bytesTotal);
                        // Once the transfer has begun, skip requests are accepted again. They
                        // cancel this download through cancelIfDownloading.
                        preparing = false;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onTaskRunning(long nodeId, long bytesRead,
                                              long bytesTotal) {
                        publishProgress(bytesRead, bytesTotal);
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onTaskFinished(long nodeId, long bytesTotal) {
                        publishProgress(bytesTotal, bytesTotal);
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onTaskCanceled(long nodeId) {
                        Log.d(LOG_TAG, "onTaskCanceled");
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onTaskFailed(long nodeId,
                                             SdsResponseCode errorResponse) {
                        Log.d(LOG_TAG, "onTaskFailed " + errorResponse.name());
                        // Only records stop as the last event. The failure code itself is reported
                        // by onPostExecute.
                        sLastEvent = new Intent(EVENT_STOP);
                    }
                };
                // Assigned on the background thread, which is why the field is volatile and may
                // still be null when cancelIfDownloading runs.
                mDownloadTask = new DownloadTask(callback, mApplication, nodeId);
                // Blocks this background thread until the download ends, then returns its response
                // code to onPostExecute.
                return mDownloadTask.runWithResult();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                Log.e(LOG_TAG, "playFromDownload onCancelled");
                mDownloading = false;
            }

            @Override
            protected void onPostExecute(final SdsResponseCode errorResponse) {
                // On success the cached file is played. Failures are broadcast, and reported to the
                // listener when one is registered.
                if (errorResponse.isSuccess()) {
                    Log.d(LOG_TAG, "onPostExecute: " + errorResponse.name());
                    mDownloading = false;

                    // try to play node
                    playNodeFromCache(nodeId, startOver);

                } else {
                    // Nothing is downloading or being prepared any more.
                    mDownloading = false;
                    preparing = false;
                    if (mListener != null) {
                        mListener.onError(errorResponse);
                    }
                    // The broadcast carries the node id and the numeric code from getNumber().
                    sendErrorBroadcast(nodeId, errorResponse);
                }
            }
        }.execute(nodeId);
    }

    /**
     * startOver becomes play-when-ready. With false the player prepares paused at position 0, so
     * onStateChanged broadcasts nothing for it. Registering this service as listener routes the
     * player's state and errors back here.
     */
    private void createNewPlayer(ExtractorRendererBuilder rendererBuilder, long nodeId, boolean startOver) {
        Log.d(LOG_TAG, "create new player " + nodeId);

        mPlayer = new MyPlayer(rendererBuilder);
        mPlayer.setPlayWhenReady(startOver);
        mPlayer.addListener(this);
        mPlayer.prepare();

        CacheWriter writer = new CacheWriter(this);
        // fetchTags may return null. getTitle then falls back to the file name and getArtistAlbum
        // returns null.
        metaTags = writer.fetchTags(nodeId);
        Bitmap bm = null;
        if (metaTags != null) {
            byte[] pic = metaTags.picture;
            if (pic != null) {
                bm = encodeBitmap(pic);
            }
        }

        if (mListener != null) {
            mListener.onMediaChanged(getTitle(), getArtistAlbum(), bm);
        }

        // Ends the switch started by next() or previous(), so further skip requests are accepted.
        preparing = false;
    }

    private void finishPlayer() {
        // The player is paused and rewound before release. mPlayer keeps pointing to the released
        // instance until the next createNewPlayer.
        if (mPlayer != null) {
            mPlayer.getPlayerControl().pause();
            mPlayer.getPlayerControl().seekTo(0);
            mPlayer.release();
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                Log.d(LOG_TAG, "Player state changed: Idle.");
                break;
            case ExoPlayer.STATE_PREPARING:
                Log.d(LOG_TAG, "Player state changed: Preparing.");
                break;
            case ExoPlayer.STATE_BUFFERING:
                Log.d(LOG_TAG, "Player state changed: Buffering.");
                break;
            case ExoPlayer.STATE_READY:
                Log.d(LOG_TAG, "Player state changed: Ready.");
                Intent intent;
                // mStopped is consumed by one READY report, which hides the notification and
                // broadcasts stop.
                if (mStopped) {
                    mNotifier.hideNotification();
                    intent = new Intent(EVENT_STOP);
                    this.sendBroadcast(intent);
                    sLastEvent = intent;
                    mStopped = false;
                } else {
                    String title = getTitle();
                    // A playing player gives a start event and a notification with play state. A
                    // paused player past position 0 gives a pause event. A player paused at 0, for
                    // example one prepared with startOver false, gives neither.
                    if (mPlayer.getPlayerControl().isPlaying()) {
                        mNotifier.showNotification(true, title);
                        intent = new Intent(EVENT_START);
                        intent.putExtra(EXTRA_TITLE, title);
                        this.sendBroadcast(intent);
                        sLastEvent = intent;
                    } else if (mPlayer.getCurrentPosition() > 0) {
                        mNotifier.showNotification(false, title);
                        intent = new Intent(EVENT_PAUSE);
                        intent.putExtra(EXTRA_TITLE, title);
                        this.sendBroadcast(intent);
                        sLastEvent = intent;
                    }
                }
                break;
            case ExoPlayer.STATE_ENDED:
                Log.d(LOG_TAG, "Player state changed: Ended.");
                // A finished track advances on its own and starts playing. Without shuffle, the
                // last item wraps to the first because getNextNodeId wraps.
                next(true);
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        Log.e(LOG_TAG, "onError");

        // Translate surfaced exceptions to response codes
        SdsResponseCode code = SdsResponseCode.MEDIA_PLAYBACK_ERROR;
        if (e instanceof UnsupportedDrmException) {
            code = SdsResponseCode.MEDIA_UNSUPPORTED_DRM;
        } else if (e instanceof ExoPlaybackException) {
            if (e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
                MediaCodecTrackRenderer.DecoderInitializationException decoderException =
                        (MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();

                // No decoder name means no decoder could be chosen. The cause then picks query
                // failure, missing secure decoder or missing decoder. A named decoder that failed
                // maps to an instantiation failure.
                if (decoderException.decoderName == null) {
                    if (decoderException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        code = SdsResponseCode.MEDIA_DECODER_QUERY_FAILED;
                    } else if (decoderException.secureDecoderRequired) {
                        code = SdsResponseCode.MEDIA_NO_SECURE_DECODER;
                    } else {
                        code = SdsResponseCode.MEDIA_NO_DECODER;
                    }
                } else {
                    code = SdsResponseCode.MEDIA_DECODER_INSTANTIATING_FAILURE;
                }

            } else if (e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException httpException =
                        (HttpDataSource.InvalidResponseCodeException) e.getCause();

                if (httpException.responseCode == 404) {
                    code = SdsResponseCode.MEDIA_FILE_DELETED;
                }

            } else if (e.getCause() instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
                code = SdsResponseCode.MEDIA_NOT_SUPPORTED;
            }
        }

        // Errors reach only the listener. Nothing is broadcast and sLastEvent is left as it was.
        if (mListener != null) {
            mListener.onError(code);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    /**
     * Returns sorted (ascending by name) playlist array list. Contains only audio files.
     *
     */
    private ArrayList<PlayListItem> createPlaylist(long parentNodeId) {
        // Selects the file nodes under the parent, sorted by name, then keeps only those whose
        // extension maps to an audio file type. A null cursor gives an empty list.
        Cursor c = getContentResolver().query(
                SdsProviderContract.Nodes.CONTENT_URI,
                SdsProviderContract.Nodes.PROJECTION_BASIC,
                "parent_id = ? AND type = ?",
                new String[]{Long.toString(parentNodeId), "file"},
                "name ASC");
        ArrayList<PlayListItem> newPlaylist = new ArrayList<>();
        while (c != null && c.moveToNext()) {
            long nodeId = c.getLong(0);
            String name = c.getString(2);
            String extension = c.getString(3);
            if (FileUtils.getFileTypeFromExtension(extension) == SdsConstants.FileType.AUDIO) {
                newPlaylist.add(new PlayListItem(nodeId, name));
            }
        }

        if (c != null) {
            c.close();
        }
        return newPlaylist;
    }

    /**
     * Loops until it has an item or the playlist is empty. It finds the current item, then picks a
     * random or neighbouring item. With none, it wraps to the first item (forward) or the last
     * (reverse). If the chosen node is no longer under the parent in the provider, it is removed
     * from the playlist and the loop retries. Example: with [A, B, C], current C and forward, it
     * wraps to A. If A is gone, it is removed, and [B, C] then wraps to B.
     */
    private long getNextNodeId(long currentNodeId, boolean reverse) {

        Log.d(LOG_TAG, "getNextNodeId " + mPlaylist.size());

        PlayListItem nextItem = null;

        while (nextItem == null && !mPlaylist.isEmpty()) {
            // determine current node in playlist
            PlayListItem currentItem = findCurrentPlaylistItem(currentNodeId);

            // get next item
            if (mShuffle) {
                nextItem = findRandomPlaylistItem(currentItem);
            } else {
                nextItem = findNextPlaylistItem(currentItem, reverse);
            }

            if (nextItem == null) {
                if (!reverse) {
                    nextItem = mPlaylist.get(0);
                } else {
                    nextItem = mPlaylist.get(mPlaylist.size() - 1);
                }
            }

            if (nextItem != null && !checkExistsNode(mParentNodeId, nextItem.getNodeId())) {
                mPlaylist.remove(nextItem);
                Log.d(LOG_TAG, "remove item");
                nextItem = null;
            }

        }

        // results
        if (mPlaylist.isEmpty()) {
            // nowhere to go to
            return -1;
        } else if (nextItem == null) {
            // nowhere to go to
            return 0;
        } else {
            // go to next node
            return nextItem.getNodeId();
        }
    }

    /**
     * Returns null when the current node is not in the playlist. The caller then wraps to the
     * first or last item.
     */
    private PlayListItem findCurrentPlaylistItem(long currentNodeId) {
        PlayListItem currentItem = null;

        for (PlayListItem item : mPlaylist) {
            if (item.getNodeId() == currentNodeId) {
                currentItem = item;
                break;
            }
        }

        return currentItem;
    }

    /**
     * A one-item list returns that same item, so it repeats. Otherwise random indices are drawn
     * until one differs from the current index.
     */
    private PlayListItem findRandomPlaylistItem(PlayListItem currentItem) {
        if (currentItem == null) {
            // item not found!
            return null;
        } else if (mPlaylist.size() == 1) {
            // there is no next one!
            return mPlaylist.get(0);
        } else {
            // take a different random one
            int currentIndex = mPlaylist.indexOf(currentItem);
            int nextIndex;
            do {
                nextIndex = new Random().nextInt(mPlaylist.size());
            } while (nextIndex == currentIndex);
            return mPlaylist.get(nextIndex);
        }
    }

    /**
     * Returns null past either end of the list. getNextNodeId turns that into a wrap-around.
     */
    private PlayListItem findNextPlaylistItem(PlayListItem currentItem, boolean reverse) {
        PlayListItem nextItem = null;
        if (currentItem != null) {
            int currentIndex = mPlaylist.indexOf(currentItem);
            if (reverse) {
                if (currentIndex > 0 && currentIndex < mPlaylist.size()) {
                    nextItem = mPlaylist.get(currentIndex - 1);
                }
            } else {
                if (currentIndex >= 0 && currentIndex < mPlaylist.size() - 1) {
                    nextItem = mPlaylist.get(currentIndex + 1);
                }
            }
        }
        return nextItem;
    }

    /**
     * True when at least one row has both the given parent and id.
     */
    private boolean checkExistsNode(long parentNodeId, long nodeId) {

        Cursor c = getContentResolver().query(
                SdsProviderContract.Nodes.CONTENT_URI,
                SdsProviderContract.Nodes.PROJECTION_ALL,
                "parent_id = ? AND _id = ?",
                new String[]{Long.toString(parentNodeId), Long.toString(nodeId)},
                null);

        boolean result = false;
        if (c != null && c.moveToNext()) {
            result = true;
        }

        if (c != null) {
            c.close();
        }

        return result;
    }

    /**
     * Only FINISHED counts as cached. With no row the state stays NONE, and unknown states are
     * logged as invalid and treated as not cached, so playNode goes on to the encryption check.
     */
    private boolean checkIsNodeInCache(long nodeId) {
        Cursor c = getContentResolver().query(
                SdsProviderContract.Downloads.buildUri(nodeId),
                SdsProviderContract.Downloads.PROJECTION_ALL, null, null, null);
        int state = SdsConstants.DownloadStatus.NONE;
        if (c != null && c.moveToNext()) {
            state = c.getInt(2);
        }

        if (c != null) {
            c.close();
        }

        boolean isInCache = false;
        switch (state) {
            case SdsConstants.DownloadStatus.NONE:
            case SdsConstants.DownloadStatus.CREATED:
            case SdsConstants.DownloadStatus.STARTED:
            case SdsConstants.DownloadStatus.RUNNING:
                Log.d(LOG_TAG, String.format("Node '%d' not in download cache.", nodeId));
                break;
            case SdsConstants.DownloadStatus.FINISHED:
                Log.d(LOG_TAG, String.format("Node '%d' found in download cache.", nodeId));
                isInCache = true;
                break;
            default:
                Log.d(LOG_TAG, String.format("Download cache for node '%d' is invalid.", nodeId));
                break;
        }

        return isInCache;
    }

    /**
     * Reads an integer column by position and treats any positive value as encrypted. A node that
     * is not found counts as unencrypted and is streamed.
     */
    private boolean checkIsNodeEncrypted(long nodeId) {
        Cursor c = mApplication.getContentResolver().query(
                SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        boolean isEncrypted = false;
        if (c != null && c.moveToNext()) {
            isEncrypted = c.getInt(9) > 0;
        }

        if (c != null) {
            c.close();
        }

        return isEncrypted;
    }

    /**
     * Does nothing unless a download is in progress. A download whose task is not made yet is not
     * canceled.
     */
    private void cancelIfDownloading() {

        // mDownloading is not cleared here. The download AsyncTask's onPostExecute clears it once
        // runWithResult returns. The listener is told the download was canceled even when the task
        // did not exist yet.
        if (mDownloading) {
            DownloadTask downloadTask = mDownloadTask;
            if (downloadTask != null) {
                downloadTask.cancelTask();
            }

            if (mListener != null) {
                mListener.onDownloadCanceled();
            }
        }
    }

    /**
     * Returns an empty string for ids of 0 or below without querying, and null when the node row
     * is missing.
     */
    private String getFileName(long nodeId) {
        String fileName;

        if (nodeId <= 0) {
            fileName = "";
        } else {
            Cursor c = getContentResolver().query(
                    SdsProviderContract.Nodes.buildUri(nodeId),
                    new String[]{"name"}, null, null, null);
            fileName = null;
            if (c != null && c.moveToNext()) {
                fileName = c.getString(0);
            }

            if (c != null) {
                c.close();
            }
        }

        return fileName;
    }

    /**
     * Runs on the token task's background thread. It returns the token on success, an empty string
     * on a communication failure (the caller then skips to the next node), and null on an HTTP
     * error. Both failure cases send an error broadcast first.
     */
    private String getDownloadToken(long nodeId) {
        // get auth token
        String authToken = mApplication.getAuthToken();

        // get response
        Call<DownloadToken> call = mSdsService.getDownloadToken(authToken, nodeId);
        Response<DownloadToken> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of download token for file '%d'!", nodeId));
            sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);

            // trigger next
            return "";
        }

        // parse response
        if (!response.isSuccessful()) {
            SdsResponseCode code = ErrorResponseParser.parseFileDownloadError(response);
            Log.e(LOG_TAG, String.format("Creation of download token for file '%d' failed with '%d'!", nodeId, code.getNumber()));
            sendErrorBroadcast(nodeId, code);

            return null;
        }

        // return token
        DownloadToken downloadToken = response.body();
        // On a successful response the body is read directly, without a null check.
        return downloadToken.token;
    }

    /**
     * Replaces the tags as a whole, so any extra missing from the intent becomes null. The
     * listener gets onReceivedInfo rather than onMediaChanged.
     */
    private void handleMetaData(Intent intent) {
        MetaTags tags = new MetaTags();
        tags.title = intent.getStringExtra(EXTRA_TITLE);
        tags.artist = intent.getStringExtra(EXTRA_ARTIST);
        tags.album = intent.getStringExtra(EXTRA_ALBUM);
        tags.picture = intent.getByteArrayExtra(EXTRA_PICTURE);
        metaTags = tags;

        Bitmap bm = encodeBitmap(tags.picture);

        Log.d(LOG_TAG, "handle meta data " + tags.title);
        if (mListener != null) {
            mListener.onReceivedInfo(getTitle(), getArtistAlbum(), bm);
        }
    }

    /**
     * Decodes the image bytes. It returns null both for null input and for bytes BitmapFactory
     * cannot decode.
     */
    private Bitmap encodeBitmap(byte[] data) {
        if (data == null) {
            return null;
        }
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bm == null) {
            Log.e(LOG_TAG, "Bitmap is null");
        }
        return bm;
    }

    private void sendErrorBroadcast(long nodeId, SdsResponseCode errorResponse) {
        // Sent without being stored in sLastEvent.
        Intent i = new Intent(EVENT_FAILED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        i.putExtra(EXTRA_ERROR_CODE, errorResponse.getNumber());
        sendBroadcast(i);
    }

    private void sendDownloadBroadcast(String fileName) {
        Log.d(LOG_TAG, "send download broadcast");
        Intent intent = new Intent(EVENT_DOWNLOADING);
        intent.putExtra(EXTRA_TITLE, fileName);
        sendBroadcast(intent);
        // Stored so that a screen opened during the download can see it through getLastEvent.
        sLastEvent = intent;
    }

    /**
     * @return The User-Agent string that should be used.
     */
    private String getUserAgent() {
        String packageName = getPackageName();
        String versionName = "?";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") " + "ExoPlayerLib/1.5.8";
    }

    /**
     * Bound clients cast the IBinder from onBind to this class to reach the service directly. This
     * works only within the same process.
     */
    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
