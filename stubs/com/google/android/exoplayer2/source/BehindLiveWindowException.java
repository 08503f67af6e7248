// Stand-in for the player engine's behind-live-window error (a catch-up source never throws it).
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {
}
