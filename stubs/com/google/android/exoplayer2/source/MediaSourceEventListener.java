// Stand-in for the player engine's media source event listener.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;

/**
 * The library's callbacks carry load details, not just a Uri.
 */
public interface MediaSourceEventListener {
    /** A load of uri succeeded. */
    void onLoadCompleted(Uri uri);

    /** A load of uri failed. */
    void onLoadError(Uri uri, IOException error);
}
