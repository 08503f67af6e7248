// Stand-in for the player engine's media source event listener.
package w0;

import android.net.Uri;

import java.io.IOException;

public interface i_2 {
    /** A load of uri ended; error is null when it succeeded. */
    void a(Uri uri, IOException error);
}
