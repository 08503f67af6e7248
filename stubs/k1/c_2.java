// Stand-in for the player engine's default track selector.
package k1;

public final class c_2 extends e_2 {
    public c_2(k1.a_2.a_3 selectionFactory) {
    }
}
