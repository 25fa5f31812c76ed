/*
 * A player controller built in code and placed inline: a column with a row of buttons, a seek bar
 * and a time label. A MediaPlayerControl set through setMediaPlayer is the only source of
 * position, duration and playing state. show starts a self-posting runnable that refreshes the
 * bar, time and play icon every half second until the view is detached; the play button and the
 * seek bar send commands back to the same player.
 */
package eu.symevia.cb2g.client.media;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import eu.symevia.cb2g.client.R;

/**
 * An inline player controller: previous, play/pause, stop (audio only), next, a seek bar and the
 * time. While shown, it polls the player for its position.
 */
public class MediaController extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    /**
     * AudioControl keeps the stop button; VideoControl hides it.
     */
    public enum ControllerType {
        AudioControl, VideoControl
    }

    /**
     * Polling period: two refreshes per second.
     */
    private static final int UPDATE_INTERVAL_MS = 500;

    private final ImageButton mPreviousButton;
    private final ImageButton mPlayButton;
    private final ImageButton mStopButton;
    private final ImageButton mNextButton;
    private final SeekBar mSeekBar;
    private final TextView mTimeView;
    private android.widget.MediaController.MediaPlayerControl mPlayer;
    /**
     * True while the refresh loop runs; guards against posting the runnable twice.
     */
    private boolean mShowing;

    /**
     * Reposts itself only while mShowing, so clearing the flag ends the loop after at most one
     * more run.
     */
    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            update();
            if (mShowing) {
                postDelayed(this, UPDATE_INTERVAL_MS);
            }
        }
    };

    public MediaController(Context context, ControllerType type) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        mPreviousButton = addButton(buttons, R.id.button_previous, android.R.drawable.ic_media_previous);
        mPlayButton = addButton(buttons, R.id.button_play, android.R.drawable.ic_media_play);
        mStopButton = addButton(buttons, R.id.button_stop, R.drawable.ic_stop_black_24dp);
        mNextButton = addButton(buttons, R.id.button_next, android.R.drawable.ic_media_next);
        // Only audio controllers keep the stop button visible.
        if (type != ControllerType.AudioControl) {
            mStopButton.setVisibility(GONE);
        }
        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    } else {
                        mPlayer.start();
                    }
                    // Refreshes at once so the play/pause icon changes without waiting for the
                    // next poll.
                    update();
                }
            }
        });
        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(this);
        mTimeView = new TextView(context);
        mTimeView.setGravity(Gravity.CENTER);
        column.addView(buttons);
        column.addView(mSeekBar);
        column.addView(mTimeView);
        addView(column);
    }

    private ImageButton addButton(LinearLayout parent, int id, int drawableId) {
        ImageButton button = new ImageButton(getContext());
        button.setId(id);
        button.setImageResource(drawableId);
        parent.addView(button);
        return button;
    }

    /**
     * The controller is shown inline, so it needs no anchor.
     */
    public void setAnchorView(View view) {
    }

    public void setMediaPlayer(android.widget.MediaController.MediaPlayerControl player) {
        mPlayer = player;
        update();
    }

    /**
     * Takes next before previous, opposite to the button order on screen.
     */
    public void setPrevNextListeners(OnClickListener next, OnClickListener previous) {
        mNextButton.setOnClickListener(next);
        mPreviousButton.setOnClickListener(previous);
    }

    public void useStopButton(OnClickListener stop) {
        mStopButton.setOnClickListener(stop);
    }

    /**
     * Shows the controller; it stays shown until detached (the timeout is not used).
     */
    public void show(int timeout) {
        setVisibility(VISIBLE);
        // A second show call while already showing starts no second loop.
        if (!mShowing) {
            mShowing = true;
            post(mUpdater);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mShowing = false;
        // Stops the loop as well as clearing the flag, so no pending refresh runs on a detached
        // view.
        removeCallbacks(mUpdater);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPreviousButton.setEnabled(enabled);
        mPlayButton.setEnabled(enabled);
        mStopButton.setEnabled(enabled);
        mNextButton.setEnabled(enabled);
        mSeekBar.setEnabled(enabled);
    }

    /**
     * Without a player the bar and time are blanked and the play icon stays as it was.
     */
    private void update() {
        if (mPlayer == null) {
            mSeekBar.setProgress(0);
            mTimeView.setText("");
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // Max and progress are both in milliseconds, so the bar position maps directly to a seek
        // target.
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(position);
        mTimeView.setText(formatTime(position) + " / " + formatTime(duration));
        mPlayButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    /**
     * Whole minutes and seconds, remainder dropped: 125400 ms gives 125 s and "2:05"; Locale.US
     * keeps the digits ASCII.
     */
    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek; the setProgress calls from update also reach this method
        // and must not seek.
        if (fromUser && mPlayer != null) {
            mPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
