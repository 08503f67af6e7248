// Stand-in for the player engine's assertions.
package com.google.android.exoplayer2.util;

public final class Assertions {
    private Assertions() {
    }

    /** Throws IllegalArgumentException when the argument check fails. */
    public static void checkArgument(boolean expression) {
        // This always checks; ExoPlayer skips the check when its assertions are turned off.
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
