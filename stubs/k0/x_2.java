// Stand-in for the player engine's event listener.
package k0;

import k1.g_2;
import w0.p_2;

/**
 * Player events, delivered on the main thread. States: 1 idle, 2 buffering, 3 ready.
 */
public interface x_2 {

    void d(boolean playWhenReady, int playbackState);

    /** A position discontinuity with its reason. */
    void h(int reason);

    void q(p_2 trackGroups, g_2 trackSelections);

    void w(h_2 error);

    /**
     * Ignores every event; subclasses override those they need.
     */
    abstract class a_2 implements x_2 {
        @Override
        public void d(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void h(int reason) {
        }

        @Override
        public void q(p_2 trackGroups, g_2 trackSelections) {
        }

        @Override
        public void w(h_2 error) {
        }
    }
}
