/*
 * Stores the single Application object in a static field during onCreate, so the static getters
 * work from anywhere after the app has started. They need onCreate to have run first.
 */
package com.forcetech.android.videoplayer;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

/**
 * The application: gives the app context and resources to code without a Context, and builds the
 * player's HTTP data source factory.
 */
public class AppMain extends Application {
    private static AppMain instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getAppCtx() {
        return instance.getApplicationContext();
    }

    public static Resources getAppRes() {
        return instance.getResources();
    }

    /** A null meter is allowed. */
    public static DefaultHttpDataSourceFactory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Each call builds a new factory with the user agent "playback". The meter, when given,
        // receives transfer events for bandwidth estimates.
        return new DefaultHttpDataSourceFactory("playback", bandwidthMeter);
    }

    public static boolean useExtensionRenderers() {
        return false;
    }
}
