// Stand-in for the player engine's HLS media source: the stream is opened and read, not parsed.
package z0;

import android.net.Uri;
import android.os.Handler;

import java.io.IOException;

import l1.g_2;
import w0.i_2;

public final class j_2 {
    private final g_2.a_2 dataSourceFactory;
    private final Uri uri;
    private final Handler handler;
    private final i_2 listener;

    private j_2(g_2.a_2 dataSourceFactory, Uri uri, Handler handler, i_2 listener) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Opens the stream (off the main thread) and reports the load to the listener through the
     * handler; a failure is thrown as well.
     */
    public void b() throws IOException {
        try {
            dataSourceFactory.a().a(uri);
            report(null);
        } catch (IOException e) {
            report(e);
            throw e;
        }
    }

    private void report(IOException error) {
        if (handler != null && listener != null) {
            handler.post(() -> listener.a(uri, error));
        }
    }

    /**
     * Factory.
     */
    public static final class b_2 {
        private final g_2.a_2 dataSourceFactory;

        public b_2(g_2.a_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** The source of uri with the query starttime=startTs&amp;endtime=stopTs. */
        public j_2 a(Uri uri, Handler handler, i_2 listener, String startTs, String stopTs) {
            Uri withTimes = uri.buildUpon()
                    .appendQueryParameter("starttime", startTs)
                    .appendQueryParameter("endtime", stopTs)
                    .build();
            return new j_2(dataSourceFactory, withTimes, handler, listener);
        }
    }
}
