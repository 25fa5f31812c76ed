/* Stand-in for ExoPlayer r1 (served by no registry here): only the members this app calls. */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in's player: a loader thread reads the stream while playWhenReady is set, as fast as
 * it would play. Media time is counted from the bytes read, at BYTES_PER_MS (128 kbit/s).
 */
final class StandInPlayer implements ExoPlayer {

    /**
     * Fixed rate turning bytes into media milliseconds; the real player takes position and
     * duration from the decoded media, not from a byte count.
     */
    private static final int BYTES_PER_MS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();
    private ExtractorSampleSource source;
    private volatile boolean playWhenReady;
    private volatile int state = STATE_IDLE;
    private volatile boolean released;
    private long bytesRead;
    private long length = -1;
    private long seekBytes = -1;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        for (TrackRenderer renderer : renderers) {
            // Only the last renderer whose source is an ExtractorSampleSource is kept and nothing
            // is rendered, whereas the real player prepares every renderer.
            if (renderer != null && renderer.source instanceof ExtractorSampleSource) {
                source = (ExtractorSampleSource) renderer.source;
            }
        }
        setState(STATE_PREPARING);
        new Thread(this::load, "StandInPlayer").start();
    }

    private void load() {
        byte[] buffer = new byte[8192];
        try {
            long opened = source.dataSource.open(new DataSpec(source.uri, 0, -1));
            synchronized (lock) {
                length = opened;
            }
            setState(STATE_READY);
            while (!released) {
                synchronized (lock) {
                    while (!playWhenReady && seekBytes < 0 && !released) {
                        lock.wait();
                    }
                    if (seekBytes >= 0) {
                        source.dataSource.close();
                        source.dataSource.open(new DataSpec(source.uri, seekBytes, -1));
                        bytesRead = seekBytes;
                        seekBytes = -1;
                        continue;
                    }
                }
                if (released) {
                    break;
                }
                int read = source.dataSource.read(buffer, 0, buffer.length);
                if (read < 0) {
                    break;
                }
                synchronized (lock) {
                    bytesRead += read;
                }
                Thread.sleep(read / BYTES_PER_MS);
            }
            source.dataSource.close();
            if (!released) {
                setState(STATE_ENDED);
            }
        } catch (IOException | RuntimeException e) {
            if (!released) {
                state = STATE_IDLE;
                handler.post(() -> {
                    for (Listener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(e));
                    }
                });
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void setState(int newState) {
        state = newState;
        notifyListeners();
    }

    private void notifyListeners() {
        final boolean play = playWhenReady;
        final int current = state;
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(play, current);
            }
        });
    }

    @Override
    public void setPlayWhenReady(boolean play) {
        boolean changed;
        synchronized (lock) {
            changed = playWhenReady != play;
            playWhenReady = play;
            lock.notifyAll();
        }
        // As ExoPlayer r1: only a change is told, at once, on the caller's thread.
        if (changed && state != STATE_IDLE) {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(play, state);
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void seekTo(long positionMs) {
        synchronized (lock) {
            if (state == STATE_READY) {
                seekBytes = positionMs * BYTES_PER_MS;
                lock.notifyAll();
            }
        }
    }

    @Override
    public long getCurrentPosition() {
        synchronized (lock) {
            return (seekBytes >= 0 ? seekBytes : bytesRead) / BYTES_PER_MS;
        }
    }

    @Override
    public long getDuration() {
        synchronized (lock) {
            // Here duration is the opened byte length over BYTES_PER_MS, so 160000 bytes give
            // 10000 ms, and UNKNOWN_TIME when the source reports no length.
            return length >= 0 ? length / BYTES_PER_MS : UNKNOWN_TIME;
        }
    }

    @Override
    public void release() {
        synchronized (lock) {
            released = true;
            lock.notifyAll();
        }
    }
}
