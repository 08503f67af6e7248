// Stand-in for the player engine's subtitle cue.
package com.google.android.exoplayer2.text;

/**
 * Only the text is kept; ExoPlayer's Cue also carries alignment, position and size.
 */
public final class Cue {
    /** The cue text. */
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
