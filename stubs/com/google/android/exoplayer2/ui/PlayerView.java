// Stand-in for the player engine's view: a frame with a plain control view; nothing is drawn.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private final View controller;
    private Player player;
    private PlaybackPreparer playbackPreparer;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new View(context);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) {
        // The player is only stored; ExoPlayer's PlayerView also connects the player's video
        // output, subtitles and controls to it.
        this.player = player;
    }

    public void setPlaybackPreparer(PlaybackPreparer preparer) {
        playbackPreparer = preparer;
    }

    /** Shows or hides the control view. */
    public void setUseController(boolean useController) {
        controller.setVisibility(useController ? View.VISIBLE : View.GONE);
    }
}
