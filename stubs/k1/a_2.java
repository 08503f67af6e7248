// Stand-in for the player engine's adaptive track selection.
package k1;

import l1.l_2;

public final class a_2 {
    private a_2() {
    }

    /**
     * Selection factory. The stand-in has no tracks to adapt, so the meter is not read.
     */
    public static final class a_3 {
        public a_3(l_2 bandwidthMeter) {
        }
    }
}
