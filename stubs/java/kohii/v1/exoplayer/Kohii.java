// Stand-in for Kohii's ExoPlayer engine (im.ene.kohii): the served kohii-exoplayer 1.1.0.2011003 is built on ExoPlayer
// 2.11 and fails in Kohii.get on members that the served ExoPlayer 2.14.2 no longer has. This one plays the videos
// with ExoPlayer 2.14.2 itself; see Engine.
package kohii.v1.exoplayer;

import android.content.Context;

import androidx.fragment.app.Fragment;

import kohii.v1.core.Engine;

public class Kohii extends Engine {
    private static Kohii instance;

    private Kohii(Context context) {
        super(context);
    }

    public static Kohii get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new Kohii(app);
        }
        return instance;
    }

    public static Kohii get(Fragment fragment) {
        return get(fragment.requireContext());
    }
}
