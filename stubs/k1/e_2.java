// Stand-in for the player engine's mapping track selector.
package k1;

public abstract class e_2 {

    /**
     * The current mapped track info: null, since the stand-in player maps no tracks.
     */
    public a_2 f() {
        return null;
    }

    /**
     * Mapped track info.
     */
    public abstract static class a_2 {
        /** Support of the renderers of a track type (1 audio, 2 video). */
        public abstract int f(int trackType);
    }
}
