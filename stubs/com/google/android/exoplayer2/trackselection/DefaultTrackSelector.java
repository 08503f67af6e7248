// Stand-in for the player engine's default track selector.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends MappingTrackSelector {
    /**
     * The factory is dropped here; ExoPlayer's selector keeps it to build adaptive selections.
     */
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory selectionFactory) {
    }
}
