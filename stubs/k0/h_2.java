// Stand-in for the player engine's playback error.
package k0;

import java.io.IOException;

/**
 * A playback error. Type {@link #b} 0 is a source error; {@link #d()} gives its cause.
 */
public final class h_2 extends Exception {
    public final int b;

    h_2(int type, IOException cause) {
        super(cause);
        b = type;
    }

    public IOException d() {
        return (IOException) getCause();
    }
}
