// Stand-in for the player engine's HLS media source: the stream is opened and read, not parsed.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import java.io.IOException;

import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public final class HlsMediaSource {
    private final DefaultHttpDataSourceFactory dataSourceFactory;
    private final Uri uri;
    private final Handler handler;
    private final MediaSourceEventListener listener;

    private HlsMediaSource(DefaultHttpDataSourceFactory dataSourceFactory, Uri uri, Handler handler,
            MediaSourceEventListener listener) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Opens the stream (off the main thread) and reports the load to the listener through the
     * handler; a failure is thrown as well.
     */
    public void load() throws IOException {
        try {
            dataSourceFactory.createDataSource().open(uri);
            report(null);
        } catch (IOException e) {
            report(e);
            throw e;
        }
    }

    private void report(IOException error) {
        if (handler != null && listener != null) {
            handler.post(() -> {
                if (error == null) {
                    listener.onLoadCompleted(uri);
                } else {
                    listener.onLoadError(uri, error);
                }
            });
        }
    }

    /**
     * Factory.
     */
    public static final class Factory {
        private final DefaultHttpDataSourceFactory dataSourceFactory;

        public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** The source of uri with the query starttime=startTs&amp;endtime=stopTs. */
        public HlsMediaSource createMediaSource(Uri uri, Handler handler, MediaSourceEventListener listener,
                String startTs, String stopTs) {
            // The library's createMediaSource takes no times; this stub appends them as starttime
            // then endtime query parameters to the given URI.
            Uri withTimes = uri.buildUpon()
                    .appendQueryParameter("starttime", startTs)
                    .appendQueryParameter("endtime", stopTs)
                    .build();
            return new HlsMediaSource(dataSourceFactory, withTimes, handler, listener);
        }
    }
}
