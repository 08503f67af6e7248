// Stand-in for the player engine's player interface: its states and event listener.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    /**
     * The library also defines STATE_ENDED as 4; this stub has no ended state, so no listener ever
     * sees it.
     */
    int STATE_READY = 3;

    /**
     * Player events, delivered on the main thread.
     */
    interface EventListener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /** A position discontinuity with its reason. */
        void onPositionDiscontinuity(int reason);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onPlayerError(ExoPlaybackException error);
    }

    /**
     * Ignores every event; subclasses override those they need.
     */
    abstract class DefaultEventListener implements EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }
    }
}
