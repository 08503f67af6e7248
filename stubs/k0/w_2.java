// Stand-in for the player engine's playback preparer.
package k0;

/**
 * Asked by the player's view to prepare playback again.
 */
public interface w_2 {
    void preparePlayback();
}
