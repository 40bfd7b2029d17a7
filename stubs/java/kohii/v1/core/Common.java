// Part of the Kohii stand-in (see kohii.v1.exoplayer.Kohii).
package kohii.v1.core;

import com.google.android.exoplayer2.Player;

public final class Common {
    public static final int REPEAT_MODE_ONE = Player.REPEAT_MODE_ONE;
    public static final int STATE_READY = Player.STATE_READY;

    private Common() {
    }
}
