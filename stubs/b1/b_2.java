// Stand-in for the player engine's subtitle cue.
package b1;

public final class b_2 {
    /** The cue text. */
    public final CharSequence a;

    public b_2(CharSequence text) {
        a = text;
    }
}
