// Stand-in for the player engine's playback error.
package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * A playback error. Of {@link #TYPE_SOURCE}, {@link #getSourceException()} gives its cause.
 */
public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;

    public final int type;

    ExoPlaybackException(int type, IOException cause) {
        super(cause);
        this.type = type;
    }

    /**
     * Unlike the library, this never throws when type is not TYPE_SOURCE.
     */
    public IOException getSourceException() {
        return (IOException) getCause();
    }
}
