// Stand-in for the player engine's renderers factory: the stand-in player has no renderers.
package k0;

import android.content.Context;

/**
 * Nothing is decoded or drawn, so the arguments are not used.
 */
public final class g_2 {
    public g_2(Context context, Object drmSessionManager, int extensionRendererMode) {
    }
}
