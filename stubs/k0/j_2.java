// Stand-in for the player engine's player factory.
package k0;

import k1.c_2;

public final class j_2 {
    private j_2() {
    }

    public static e0_2 a(g_2 renderersFactory, c_2 trackSelector) {
        return new e0_2();
    }
}
