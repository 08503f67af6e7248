package playback.subtitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import b1.b_2;

import static org.junit.Assert.assertEquals;

/** J14: StaticCueSubtitle shows at most one cue for any time (m1.x_2 reads the SDK level, hence Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class StaticCueSubtitleTest {

    @Test
    public void oneCueFromItsStartUntilTheNextEvent() {
        b_2 hello = new b_2("hello");
        b_2 bye = new b_2("bye");
        // "hello" from 1 s, "bye" from 2 s, nothing from 3 s on.
        StaticCueSubtitle subtitle = new StaticCueSubtitle(new b_2[]{hello, bye, null},
                new long[]{1000000, 2000000, 3000000});

        assertEquals(Collections.emptyList(), subtitle.b(999999));
        assertEquals(Collections.singletonList(hello), subtitle.b(1000000));
        assertEquals(Collections.singletonList(hello), subtitle.b(1999999));
        assertEquals(Collections.singletonList(bye), subtitle.b(2000000));
        assertEquals(Collections.emptyList(), subtitle.b(3000000));
        assertEquals(Collections.emptyList(), subtitle.b(9000000));

        assertEquals(0, subtitle.a(0));
        assertEquals(1, subtitle.a(1000000));
        assertEquals(2, subtitle.a(2500000));
        assertEquals(-1, subtitle.a(3000000));
    }
}
