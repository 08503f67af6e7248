// Stand-in for the player engine's HTTP data source.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.google.android.exoplayer2.util.Util;

/**
 * One plain GET (the JVM proxy settings apply) with the stream credentials set by
 * Util.setStreamCredentials.
 */
public final class DefaultHttpDataSource {
    private final String userAgent;

    DefaultHttpDataSource(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Reads the whole answer and returns its length. A non-2xx answer throws.
     */
    public long open(Uri uri) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try {
            // These are ten-second timeouts; ExoPlayer's default connect and read timeouts are
            // eight seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", userAgent);
            Util.addStreamHeaders(conn);
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                // ExoPlayer throws InvalidResponseCodeException, an IOException subclass, for such
                // codes.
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
}
