package playback.subtitle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.Collections;
import java.util.List;

/**
 * A {@link Subtitle} that returns at most one {@link Cue} for any time.
 */
final class StaticCueSubtitle implements Subtitle {

  /**
   * Both arrays are read with the same index, so they are expected to have the same length.
   */
  private final Cue[] cues;
  private final long[] cueTimesUs;

  public StaticCueSubtitle(Cue[] cues, long[] cueTimesUs) {
    this.cues = cues;
    this.cueTimesUs = cueTimesUs;
  }

  // Subtitle implementation.

  @Override
  public int getNextEventTimeIndex(long timeUs) {
    int index = Util.binarySearchCeil(cueTimesUs, timeUs, false, false);
    // An index at or past the end means there is no such time.
    return index >= cueTimesUs.length ? C.INDEX_UNSET : index;
  }

  @Override
  public List<Cue> getCues(long timeUs) {
    int index = Util.binarySearchFloor(cueTimesUs, timeUs, true, false);
    // A null slot yields an empty list, so that time shows no cue.
    return index == -1 || cues[index] == null
        ? Collections.<Cue>emptyList()
        : Collections.singletonList(cues[index]);
  }

  @Override
  public long getEventTime(int index) {
    Assertions.checkArgument(index >= 0);
    Assertions.checkArgument(index < cueTimesUs.length);
    return cueTimesUs[index];
  }

  @Override
  public int getEventTimeCount() {
    return cueTimesUs.length;
  }

}
