/*
 * Checks StaticCueSubtitle's lookup on events at 1, 2 and 3 s in microseconds. getCues gives the
 * cue of the latest event at or before the time, and is empty before the first event and once the
 * null entry applies. getNextEventTimeIndex gives the first event strictly after the time, or -1.
 */
package playback.subtitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import com.google.android.exoplayer2.text.Cue;

import static org.junit.Assert.assertEquals;

/** StaticCueSubtitle shows at most one cue for any time (Util reads the SDK level, hence Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class StaticCueSubtitleTest {

    @Test
    public void oneCueFromItsStartUntilTheNextEvent() {
        Cue hello = new Cue("hello");
        Cue bye = new Cue("bye");
        // "hello" from 1 s, "bye" from 2 s, nothing from 3 s on.
        StaticCueSubtitle subtitle = new StaticCueSubtitle(new Cue[]{hello, bye, null},
                new long[]{1000000, 2000000, 3000000});

        assertEquals(Collections.emptyList(), subtitle.getCues(999999));
        assertEquals(Collections.singletonList(hello), subtitle.getCues(1000000));
        assertEquals(Collections.singletonList(hello), subtitle.getCues(1999999));
        assertEquals(Collections.singletonList(bye), subtitle.getCues(2000000));
        assertEquals(Collections.emptyList(), subtitle.getCues(3000000));
        assertEquals(Collections.emptyList(), subtitle.getCues(9000000));

        // At 1000000 the event at index 0 is not after it, so the next is 1. At 2500000 it is 2,
        // and from 3000000 on none is left.
        assertEquals(0, subtitle.getNextEventTimeIndex(0));
        assertEquals(1, subtitle.getNextEventTimeIndex(1000000));
        assertEquals(2, subtitle.getNextEventTimeIndex(2500000));
        assertEquals(-1, subtitle.getNextEventTimeIndex(3000000));
    }
}
