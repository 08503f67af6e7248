// Stand-in for the player engine's player: nothing is decoded or drawn.
package k0;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import z0.j_2;

/**
 * Preparing a source reports buffering (2), opens the source on a background thread, then reports
 * ready (3), or a source error and idle (1). Listener calls run on the main looper. Call it from
 * the main thread.
 */
public final class e0_2 {
    private final Set<x_2> listeners = new CopyOnWriteArraySet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean playWhenReady;
    private int state = 1;
    private int window;
    /** Position in ms at readyAt; it advances while ready and playing. */
    private long position;
    private long readyAt;
    /** Counts prepares, so that the result of an older one is dropped. */
    private int generation;
    private boolean released;

    e0_2() {
    }

    public void r(x_2 listener) {
        listeners.add(listener);
    }

    /** Audio debug listener: with no renderers it gets the player events (once, with r). */
    public void U(x_2 listener) {
        listeners.add(listener);
    }

    /** Video debug listener, as {@link #U}. */
    public void V(x_2 listener) {
        listeners.add(listener);
    }

    /** Metadata output, as {@link #U}. */
    public void W(x_2 listener) {
        listeners.add(listener);
    }

    public void d(boolean play) {
        position = h();
        readyAt = SystemClock.elapsedRealtime();
        playWhenReady = play;
    }

    public boolean n() {
        return playWhenReady;
    }

    public int v() {
        return window;
    }

    public long h() {
        return state == 3 && playWhenReady
                ? position + SystemClock.elapsedRealtime() - readyAt
                : position;
    }

    public void k(int windowIndex, long positionMs) {
        window = windowIndex;
        position = positionMs;
        readyAt = SystemClock.elapsedRealtime();
    }

    /**
     * resetState is not used: the stand-in keeps no timeline.
     */
    public void a(final j_2 source, boolean resetPosition, boolean resetState) {
        if (resetPosition) {
            window = 0;
        }
        position = resetPosition ? 0 : h();
        readyAt = SystemClock.elapsedRealtime();
        state = 2;
        final int gen = ++generation;
        report(gen, 2, null);
        Thread loader = new Thread(() -> {
            try {
                source.b();
                report(gen, 3, null);
            } catch (IOException e) {
                report(gen, 1, new h_2(0, e));
            }
        }, "player-source");
        loader.setDaemon(true);
        loader.start();
    }

    public void release() {
        position = h();
        state = 1;
        released = true;
        listeners.clear();
        main.removeCallbacksAndMessages(null);
    }

    private void report(final int gen, final int newState, final h_2 error) {
        main.post(() -> {
            if (released || gen != generation) {
                return;
            }
            position = h();
            readyAt = SystemClock.elapsedRealtime();
            state = newState;
            if (error != null) {
                for (x_2 listener : listeners) {
                    listener.w(error);
                }
            }
            for (x_2 listener : listeners) {
                listener.d(playWhenReady, newState);
            }
        });
    }
}
