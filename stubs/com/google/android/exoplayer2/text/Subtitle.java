// Stand-in for the player engine's subtitle.
package com.google.android.exoplayer2.text;

import java.util.List;

public interface Subtitle {
    /** Index of the first event after timeUs, or C.INDEX_UNSET if none. */
    int getNextEventTimeIndex(long timeUs);

    /** The cues to show at timeUs. */
    List<Cue> getCues(long timeUs);

    /** Time of the event at index. */
    long getEventTime(int index);

    /** Number of event times. */
    int getEventTimeCount();
}
