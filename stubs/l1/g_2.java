// Stand-in for the player engine's HTTP data source.
package l1;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import m1.x_2;

/**
 * One plain GET (the JVM proxy settings apply) with the stream credentials set by x_2.G.
 */
public final class g_2 {
    private final String userAgent;

    g_2(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Reads the whole answer and returns its length. A non-2xx answer throws.
     */
    public long a(Uri uri) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", userAgent);
            x_2.addStreamHeaders(conn);
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            long length = 0;
            byte[] buf = new byte[8192];
            try (InputStream in = conn.getInputStream()) {
                for (int n; (n = in.read(buf)) != -1; ) {
                    length += n;
                }
            }
            return length;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Factory. The meter is not read (see l_2).
     */
    public static final class a_2 {
        private final String userAgent;

        public a_2(String userAgent, l_2 bandwidthMeter) {
            this.userAgent = userAgent;
        }

        public g_2 a() {
            return new g_2(userAgent);
        }
    }
}
