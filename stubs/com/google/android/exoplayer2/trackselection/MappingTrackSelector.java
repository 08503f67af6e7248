// Stand-in for the player engine's mapping track selector.
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector {

    /**
     * The current mapped track info: null, since the stand-in player maps no tracks.
     */
    public MappedTrackInfo getCurrentMappedTrackInfo() {
        return null;
    }

    /**
     * Mapped track info.
     */
    public abstract static class MappedTrackInfo {
        /** Support of the renderers of a track type (C.TRACK_TYPE_*). */
        public abstract int getTrackTypeRendererSupport(int trackType);
    }
}
