package playback.subtitle;

import b1.e_2;

import java.util.Collections;
import java.util.List;

import m1.x_2;

/**
 * A {@link e_2} that returns at most one {@link b1.b_2} for any time.
 */
final class StaticCueSubtitle implements e_2 {

  /**
   * Both arrays are read with the same index, so they are expected to have the same length.
   */
  private final b1.b_2[] cues;
  private final long[] cueTimesUs;

  public StaticCueSubtitle(b1.b_2[] cues, long[] cueTimesUs) {
    this.cues = cues;
    this.cueTimesUs = cueTimesUs;
  }

  // Subtitle implementation.

  @Override
  public int a(long timeUs) {
    int index = x_2.b(cueTimesUs, timeUs, false, false);
    // An index at or past the end means there is no such time, given as -1.
    return index >= cueTimesUs.length ? -1 : index;
  }

  @Override
  public List<b1.b_2> b(long timeUs) {
    int index = x_2.d(cueTimesUs, timeUs, true, false);
    // A null slot yields an empty list, so that time shows no cue.
    return index == -1 || cues[index] == null
        ? Collections.<b1.b_2>emptyList()
        : Collections.singletonList(cues[index]);
  }

  @Override
  public long c(int index) {
    m1.a_2.a(index >= 0);
    m1.a_2.a(index < cueTimesUs.length);
    return cueTimesUs[index];
  }

  @Override
  public int d() {
    return cueTimesUs.length;
  }

}
