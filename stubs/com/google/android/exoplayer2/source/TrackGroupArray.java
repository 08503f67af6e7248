// Stand-in for the player engine's track group array (a type only; the stand-in has no tracks).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    private TrackGroupArray() {
    }
}
