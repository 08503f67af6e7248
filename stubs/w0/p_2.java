// Stand-in for the player engine's track group array (a type only; the stand-in has no tracks).
package w0;

public final class p_2 {
    private p_2() {
    }
}
