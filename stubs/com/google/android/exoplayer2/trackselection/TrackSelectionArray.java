// Stand-in for the player engine's track selection array (a type only; the stand-in has no tracks).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    private TrackSelectionArray() {
    }
}
