// Stand-in for the player engine's event logger: it only logs.
package com.google.android.exoplayer2.util;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

public final class EventLogger extends Player.DefaultEventListener implements MediaSourceEventListener {
    private static final String TAG = "EventLogger";

    /** The stand-in maps no tracks, so the selector is not read. */
    public EventLogger(MappingTrackSelector trackSelector) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Logs the bare state number; ExoPlayer's logger adds the session time and a state name
        // such as READY.
        Log.d(TAG, "state [" + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(TAG, "playerFailed", error);
    }

    @Override
    public void onLoadCompleted(Uri uri) {
        Log.d(TAG, "loadCompleted " + uri);
    }

    @Override
    public void onLoadError(Uri uri, IOException error) {
        Log.e(TAG, "loadError " + uri, error);
    }
}
