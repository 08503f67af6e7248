// Stand-in for the player engine's event logger: it only logs.
package m1;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import k0.h_2;
import k1.c_2;
import w0.i_2;

public final class e_2 extends k0.x_2.a_2 implements i_2 {
    private static final String TAG = "EventLogger";

    /** The stand-in maps no tracks, so the selector is not read. */
    public e_2(c_2 trackSelector) {
    }

    @Override
    public void d(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state [" + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void w(h_2 error) {
        Log.e(TAG, "playerFailed", error);
    }

    @Override
    public void a(Uri uri, IOException error) {
        if (error == null) {
            Log.d(TAG, "loadCompleted " + uri);
        } else {
            Log.e(TAG, "loadError " + uri, error);
        }
    }
}
