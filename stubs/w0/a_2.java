// Stand-in for the player engine's behind-live-window error (a catch-up source never throws it).
package w0;

import java.io.IOException;

public final class a_2 extends IOException {
}
