/*
 * Lets the MediaController drive an ExoPlayer through Android's MediaPlayerControl interface,
 * mapping start and pause to play-when-ready and passing positions and seeks through in
 * milliseconds.
 */
package eu.symevia.cb2g.client.media;

import android.widget.MediaController.MediaPlayerControl;

import com.google.android.exoplayer.ExoPlayer;

/**
 * Controls an ExoPlayer as a {@link MediaPlayerControl}.
 */
public class PlayerControl implements MediaPlayerControl {

    private final ExoPlayer mPlayer;

    public PlayerControl(ExoPlayer player) {
        mPlayer = player;
    }

    @Override
    public void start() {
        mPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        mPlayer.setPlayWhenReady(false);
    }

    @Override
    public int getDuration() {
        long duration = mPlayer.getDuration();
        // An unknown duration becomes 0, which gives the seek bar a maximum of 0 and a time of
        // "0:00".
        return duration == ExoPlayer.UNKNOWN_TIME ? 0 : (int) duration;
    }

    @Override
    public int getCurrentPosition() {
        // The long position is narrowed to int to fit the interface.
        return (int) mPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int timeMillis) {
        mPlayer.seekTo(timeMillis);
    }

    @Override
    public boolean isPlaying() {
        // Reports the play-when-ready flag, so it is also true while the player buffers.
        return mPlayer.getPlayWhenReady();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
