// Stand-in for the player engine's subtitle.
package b1;

import java.util.List;

public interface e_2 {
    /** Index of the first event after timeUs, or -1 if none. */
    int a(long timeUs);

    /** The cues to show at timeUs. */
    List<b_2> b(long timeUs);

    /** Time of the event at index. */
    long c(int index);

    /** Number of event times. */
    int d();
}
