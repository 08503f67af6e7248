// Stand-in for the player engine's assertions.
package m1;

public final class a_2 {
    private a_2() {
    }

    /** Throws IllegalArgumentException when the argument check fails. */
    public static void a(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
