// Stand-in for the player engine's renderers factory: the stand-in player has no renderers.
package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Nothing is decoded or drawn, so the arguments are not used.
 */
public final class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;

    /**
     * All arguments are ignored here, while the library's factory keeps them to build renderers.
     */
    public DefaultRenderersFactory(Context context, Object drmSessionManager, int extensionRendererMode) {
    }
}
