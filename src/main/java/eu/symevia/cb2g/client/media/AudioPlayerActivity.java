/*
 * Audio playback screen that drives PlayerService. A fresh launch with valid parent and node ids
 * starts playback through a service intent. Between onStart and onStop the activity binds to the
 * service and registers itself as its AudioPlayerListener. The service's callbacks fill a cover
 * fragment with title, artist/album, bitmap, download progress or error text, and a playlist
 * fragment; the list toggle swaps the two in one container. Once bound, the media controller sends
 * previous, next and stop to the service as intents, and the shuffle button calls the service
 * directly. The shown fragment, the shuffle state and the last error text are kept across
 * recreation; title, art and playlist are read again from the service when it connects.
 */
package eu.symevia.cb2g.client.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import eu.symevia.cb2g.client.PinCodeSecuredActivity;
import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.rest.SdsResponseCode;

public class AudioPlayerActivity extends PinCodeSecuredActivity implements AudioPlayerListener
{
    public static final String TAG = "AudioPlayerActivity";
    public static final String EXTRA_PARENT_ID = "parent_id";
    public static final String EXTRA_NODE_ID = "node_id";
    /**
     * Keys for the three values kept in the saved state.
     */
    private static final String ACTIVE_FRAGMENT = "fragment_to_be_shown";
    private static final String RANDOM_ENABLED = "random_enabled";
    private static final String ERROR_OCCURRED = "error_occurred";

    private SdsApplication mApplication;
    /**
     * Created once and kept; it keeps receiving media updates even while the list is shown.
     */
    private PlayImageFragment mImageFragment;
    /**
     * Set to null whenever the cover is shown, so list updates only reach a list that is
     * displayed.
     */
    private PlayListFragment mListFragment;
    private MediaController mediaController;

    /**
     * True while the playlist fragment is the one in the container.
     */
    private boolean listShown = false;
    /**
     * Local copy of the service's shuffle state, taken again on each connection.
     */
    private boolean randomized = false;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every callback checks it
     * before use.
     */
    private PlayerService playerService;

    /**
     * Error text shown instead of media info; onMediaChanged clears it, and it is kept across
     * recreation.
     */
    private String error = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mApplication = (SdsApplication) getApplication();

        setContentView(R.layout.activity_audio_player);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState != null)
        {
            listShown = savedInstanceState.getBoolean(ACTIVE_FRAGMENT, false);
            randomized = savedInstanceState.getBoolean(RANDOM_ENABLED, false);
        }
        else
        {
            Intent intent = getIntent();
            long parentId = intent.getLongExtra(EXTRA_PARENT_ID, -1);
            // Missing extras default to -1 and fail the positive check below, so no playback is
            // requested.
            long nodeId = intent.getLongExtra(EXTRA_NODE_ID, -1);

            // Only a fresh launch starts playback; after recreation the service keeps whatever it
            // was doing.
            if(parentId > 0 && nodeId > 0) {
                Intent i = new Intent(this, PlayerService.class);
                i.setAction(PlayerService.ACTION_PLAY);
                i.putExtra("PARENT_NODE_ID", parentId);
                // The ids are passed under these keys, together with the continue-playback extra.
                i.putExtra("NODE_ID", nodeId);
                i.putExtra("CONTINUE_PLAYBACK", true);
                startService(i);
            }
        }

        initViews();

        initMediaController();

    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Intent playIntent = new Intent(this, PlayerService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in conn.
        bindService(playIntent, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Log.i(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null)
        {
            listShown = savedInstanceState.getBoolean(ACTIVE_FRAGMENT, false);
            randomized = savedInstanceState.getBoolean(RANDOM_ENABLED, false);
            // Makes the two button icons match the restored flags.
            ImageButton button_random = findViewById(R.id.button_randomize);
            if(button_random != null) {
                if(randomized) {
                    button_random.setImageResource(R.drawable.ic_shuffle_white_24dp);
                } else {
                    button_random.setImageResource(R.drawable.ic_shuffle_none_white_24dp);
                }
            }
            ImageButton toggle_list = findViewById(R.id.button_list_toggle);
            if(toggle_list != null) {
                if (!listShown) {
                    toggle_list.setImageResource(R.drawable.ic_audio_queue_white_24dp);
                } else {
                    toggle_list.setImageResource(R.drawable.ic_audio_cover_white_24dp);
                }
            }
            // The stored error is read back only here, not in onCreate.
            error = savedInstanceState.getString(ERROR_OCCURRED);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Every resume puts the current fragment back into the container without animation,
        // replacing what is there.
        if (!listShown)
        {
            setImageFragment(false);
        }
        else
        {
            setPlayListFragment(false);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ACTIVE_FRAGMENT, listShown);
        outState.putBoolean(RANDOM_ENABLED, randomized);
        outState.putString(ERROR_OCCURRED, error);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The listener is removed before unbinding so the service's callbacks stop reaching this
        // stopped screen.
        if(this.playerService != null)
            this.playerService.unregisterListener(this);

        unbindService(conn);
    }

    private void initViews()
    {
        ImageButton switchList = findViewById(R.id.button_list_toggle);
        if (switchList != null)
        {
            switchList.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The icon always shows the view the next tap leads to: the cover icon while
                    // the list is shown, the queue icon while the cover is shown.
                    if (!listShown)
                    {
                        setPlayListFragment(true);
                        switchList.setImageResource(R.drawable.ic_audio_cover_white_24dp);
                    }
                    else
                    {
                        setImageFragment(true);
                        switchList.setImageResource(R.drawable.ic_audio_queue_white_24dp);
                    }
                }
            });
        }

        final ImageButton randomize = findViewById(R.id.button_randomize);
        if (randomize != null)
        {
            randomize.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Taps are ignored until the service is bound; the flag and icon flip first,
                    // then the service shuffles according to the new flag.
                    if(AudioPlayerActivity.this.playerService != null) {
                        if (AudioPlayerActivity.this.randomized) {
                            randomized = false;
                            randomize.setImageResource(R.drawable.ic_shuffle_none_white_24dp);
                        } else {
                            randomized = true;
                            randomize.setImageResource(R.drawable.ic_shuffle_white_24dp);
                        }
                        AudioPlayerActivity.this.playerService.shufflePlayList(AudioPlayerActivity.this.randomized);
                    }
                }
            });
        }
    }

    private void initMediaController()
    {
        mediaController = new MediaController(this, MediaController.ControllerType.AudioControl);
        FrameLayout root = findViewById(R.id.container_player);
        mediaController.setAnchorView(root);
        if (root != null)
        {
            root.addView(mediaController);
        }
        // Placeholder listeners until the service is connected, see setupController()
        mediaController.setPrevNextListeners(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        mediaController.useStopButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        // Volume control does not depend on the service and is wired at once.
        initVolumeControl();
    }

    private void initVolumeControl()
    {
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: with a maximum of 15 and a current volume of 7, the bar is set to max 15 and
        // progress 7.
        final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final SeekBar volumeSeekBar = findViewById(R.id.view_volume_bar);
        final ImageButton volumeButton = findViewById(R.id.button_volume);
        if (volumeSeekBar != null && volumeButton!= null)
        {
            volumeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                    volumeButton.setVisibility(View.GONE);
                }
            });
            volumeSeekBar.setMax(maxVolume);
            volumeSeekBar.setProgress(volume);
            // Secondary progress at the maximum fills the whole track behind the thumb.
            volumeSeekBar.setSecondaryProgress(maxVolume);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // fromUser is not checked, so any change sets the music volume with no flags;
                    // the setProgress call above runs before this listener is attached.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // The bar replaces the button after a tap and gives way to the button again
                    // once a drag ends.
                    volumeSeekBar.setVisibility(View.GONE);
                    volumeButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void setImageFragment(boolean animated)
    {
        if (mImageFragment == null) {
            mImageFragment = new PlayImageFragment();
        }

        // Dropping the list reference stops onMediaChanged from updating a list that is no longer
        // shown; a new list is made next time.
        listShown = false;
        mListFragment = null;

        // Without a service the fragment stays empty until onServiceConnected calls
        // onMediaChanged.
        if (playerService != null)
        {
            // A stored error takes precedence over media info.
            if(error != null)
            {
                mImageFragment.showError(error);
            }
            else {
                mImageFragment.updateText(playerService.getTitle(), playerService.getArtistAlbum());
                mImageFragment.updateBitmap(playerService.getBitmap());
            }
        }

        if (animated)
        {
            // Cover slides in from the left; the list uses the opposite direction.
            getSupportFragmentManager().beginTransaction()
                                       .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                                       .replace(R.id.container_image, mImageFragment, "PlayListFragment")
                                       .commit();
        }
        else
        {
            getSupportFragmentManager().beginTransaction()
                                       .replace(R.id.container_image, mImageFragment, "PlayListFragment")
                                       .commit();
        }
    }

    private void setPlayListFragment(boolean animated)
    {
        if (mListFragment == null) {
            mListFragment = new PlayListFragment();
        }

        listShown = true;

        if (playerService != null)
        {
            // The playlist and the current node id come straight from the service.
            mListFragment.updateList(playerService.getPlaylist(), playerService.getCurrentNodeId());
        }

        if (animated)
        {
            getSupportFragmentManager().beginTransaction()
                                       .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                                       .replace(R.id.container_image, mListFragment, "PlayListFragment")
                                       .commit();
        }
        else
        {
            getSupportFragmentManager().beginTransaction()
                                       .replace(R.id.container_image, mListFragment, "PlayListFragment")
                                       .commit();
        }
    }

    private void setupController(boolean isPlayerControl)
    {
        // isPlayerControl is false while downloading or after an error, and then the controller is
        // not given the service's player control.
        if (mediaController != null && playerService != null)
        {
            Log.e(TAG, "setup Controller " + (isPlayerControl ? "as Player" : "as Download"));
            // Disabled while the listeners are swapped, then enabled and shown again at the end.
            mediaController.setEnabled(false);
            if(isPlayerControl) {
                mediaController.setMediaPlayer(playerService.getPlayerControl());
            }
            mediaController.setPrevNextListeners(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each previous or next press disables the controller until onMediaChanged
                    // calls setupController, which enables it again, so repeated presses are not
                    // sent.
                    mediaController.setEnabled(false);
                    Log.d(TAG, "next");
                    sendIntent(PlayerService.ACTION_NEXT);
                }
            }, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mediaController.setEnabled(false);
                    Log.d(TAG, "previous");
                    sendIntent(PlayerService.ACTION_PREVIOUS);
                }
            });
            mediaController.useStopButton(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sendIntent(PlayerService.ACTION_STOP);
                }
            });
            mediaController.setEnabled(true);
            mediaController.show(0);
        }
    }

    private void sendIntent(String action)
    {
        // The action reaches the service as a start command, not through the binder.
        Intent i = new Intent(this, PlayerService.class);
        i.setAction(action);
        startService(i);
    }

    @Override
    public void onUpdateController()
    {
        if(mediaController != null)
            mediaController.show(0);
    }

    @Override
    public void onMediaChanged(final String title, final String albumArtist, final Bitmap bitmap)
    {
        // The work is posted to the UI thread, so the service may call this from another thread;
        // on the UI thread it runs at once.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // New media clears any stored error.
                error = null;
                if(playerService != null) {
                    if (mImageFragment != null) {
                        mImageFragment.updateText(title, albumArtist);
                        mImageFragment.updateBitmap(bitmap);
                    }

                    if (mListFragment != null) {
                        mListFragment.updateList(playerService.getPlaylist(), playerService.getCurrentNodeId());
                    }

                    // While downloading, the cover shows the title only and the controller gets no
                    // player control.
                    if (playerService.isDownloading()) {
                        setupController(false);
                        if (mImageFragment != null) {
                            mImageFragment.updateText(playerService.getTitle(), null);
                        }
                    } else {
                        setupController(true);
                    }
                }
            }
        });
    }

    @Override
    public void onReceivedInfo(String title, String artistAndAlbum, Bitmap bitmap)
    {
        if(playerService != null && mImageFragment != null)
        {
            mImageFragment.updateText(title, artistAndAlbum);
            // A null bitmap leaves the current cover art in place.
            if(bitmap != null)
                mImageFragment.updateBitmap(bitmap);
        }
    }

    @Override
    public void onDownloadProgress(final int progress)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mImageFragment != null)
                    mImageFragment.updateProgress(progress);
            }
        });
    }

    @Override
    public void onDownloadCanceled()
    {
        if(mImageFragment != null) {
            Log.e("AudioPlayer", "onDownloadCanceled");
            mImageFragment.cancelDownload();
        }
    }

    @Override
    public void onError(final SdsResponseCode errorCode)
    {
        // Checked before posting; the error is shown only when nothing is playing, and it is
        // stored so it returns after recreation or reconnection.
        if(mImageFragment != null && playerService != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!playerService.isPlaying())
                    {
                        error = getText(errorCode.getTextResId()).toString();
                        mImageFragment.showError(error);
                    }
                }
            });
        }
    }

    private ServiceConnection conn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            Log.d(TAG, "connected: " + componentName.getClassName());
            // Only the PlayerService binding is handled, by comparing the component's class name
            // with the service's canonical name.
            if(componentName.getClassName().equals(PlayerService.class.getCanonicalName()))
            {
                PlayerService.PlayerBinder b = (PlayerService.PlayerBinder) iBinder;
                playerService = b.getService();
                playerService.registerListener(AudioPlayerActivity.this);
                // The service is the source of truth for shuffle, so the local flag and icon
                // follow it.
                randomized = playerService.isPlaylistShuffled();

                ImageButton button_random = findViewById(R.id.button_randomize);
                if(button_random != null) {
                    if(randomized) {
                        button_random.setImageResource(R.drawable.ic_shuffle_white_24dp);
                    } else {
                        button_random.setImageResource(R.drawable.ic_shuffle_none_white_24dp);
                    }
                }

                // There are three cases. With a stored error, the error stays and the controller
                // gets no player control. While downloading, progress resets to 0 and only the
                // title is passed. Otherwise full media info is pushed through onMediaChanged,
                // which also sets up the controller.
                if(error != null && mImageFragment != null)
                {
                    mImageFragment.showError(error);
                    setupController(false);
                } else if(playerService.isDownloading() && mImageFragment != null)
                {
                    mImageFragment.updateProgress(0);
                    onMediaChanged(playerService.getTitle(), null, null);
                } else {
                    onMediaChanged(playerService.getTitle(), playerService.getArtistAlbum(), playerService.getBitmap());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            Log.d(TAG, "onServiceDisconnected");
            // Only an unexpected loss of the service lands here; unbinding in onStop does not
            // clear the field.
            playerService = null;
        }
    };
}
