// Stand-in for the player engine's playback preparer.
package com.google.android.exoplayer2;

/**
 * Asked by the player's view to prepare playback again.
 */
public interface PlaybackPreparer {
    void preparePlayback();
}
