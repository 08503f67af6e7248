// Stand-in for the player engine's track selection array (a type only; the stand-in has no tracks).
package k1;

public final class g_2 {
    private g_2() {
    }
}
