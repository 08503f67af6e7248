// Stand-in for the player engine's player: nothing is decoded or drawn.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;

/**
 * Preparing a source reports buffering, opens the source on a background thread, then reports
 * ready, or a source error and idle. Listener calls run on the main looper. Call it from the main
 * thread.
 */
public final class SimpleExoPlayer implements Player {
    private final Set<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private int window;
    /** Position in ms at readyAt; it advances while ready and playing. */
    private long position;
    private long readyAt;
    /** Counts prepares, so that the result of an older one is dropped. */
    private int generation;
    private boolean released;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /** With no renderers the audio debug listener gets the player events (once, with addListener). */
    public void addAudioDebugListener(EventListener listener) {
        listeners.add(listener);
    }

    /** Video debug listener, as {@link #addAudioDebugListener}. */
    public void addVideoDebugListener(EventListener listener) {
        listeners.add(listener);
    }

    /** Metadata output, as {@link #addAudioDebugListener}. */
    public void addMetadataOutput(EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean play) {
        position = getCurrentPosition();
        readyAt = SystemClock.elapsedRealtime();
        playWhenReady = play;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getCurrentWindowIndex() {
        return window;
    }

    /**
     * No duration exists here, so while ready and playing the position grows with the clock
     * without limit; the library's player stops at the media's end and enters STATE_ENDED.
     */
    public long getCurrentPosition() {
        return state == STATE_READY && playWhenReady
                ? position + SystemClock.elapsedRealtime() - readyAt
                : position;
    }

    /**
     * Only the fields change and no listener is called, while the library's seekTo reports a
     * position discontinuity and rebuffers.
     */
    public void seekTo(int windowIndex, long positionMs) {
        window = windowIndex;
        position = positionMs;
        readyAt = SystemClock.elapsedRealtime();
    }

    /**
     * resetState is not used: the stand-in keeps no timeline.
     */
    public void prepare(final HlsMediaSource source, boolean resetPosition, boolean resetState) {
        if (resetPosition) {
            window = 0;
        }
        position = resetPosition ? 0 : getCurrentPosition();
        readyAt = SystemClock.elapsedRealtime();
        state = STATE_BUFFERING;
        final int gen = ++generation;
        report(gen, STATE_BUFFERING, null);
        Thread loader = new Thread(() -> {
            try {
                source.load();
                report(gen, STATE_READY, null);
            } catch (IOException e) {
                report(gen, STATE_IDLE, new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e));
            }
        }, "player-source");
        loader.setDaemon(true);
        loader.start();
    }

    public void release() {
        position = getCurrentPosition();
        state = STATE_IDLE;
        released = true;
        listeners.clear();
        main.removeCallbacksAndMessages(null);
    }

    private void report(final int gen, final int newState, final ExoPlaybackException error) {
        main.post(() -> {
            if (released || gen != generation) {
                return;
            }
            position = getCurrentPosition();
            readyAt = SystemClock.elapsedRealtime();
            state = newState;
            if (error != null) {
                for (EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, newState);
            }
        });
    }
}
