// Part of the Kohii stand-in (see kohii.v1.exoplayer.Kohii).
package kohii.v1.core;

import android.view.ViewGroup;

import com.google.android.exoplayer2.Player;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A video set up for binding to a container.
 */
public class Binder {
    private final Engine engine;
    private final String url;
    final Options options = new Options();

    Binder(Engine engine, String url) {
        this.engine = engine;
        this.url = url;
    }

    /**
     * Replaces what the container played before; the callback, if any, gets the new Playback.
     */
    public void bind(ViewGroup container, Function1<? super Playback, Unit> callback) {
        Playback playback = engine.bind(container, url, options);
        if (callback != null) {
            callback.invoke(playback);
        }
    }

    public static class Options {
        int repeatMode = Player.REPEAT_MODE_OFF;
        Playback.ArtworkHintListener artworkHintListener;

        public void setRepeatMode(int repeatMode) {
            this.repeatMode = repeatMode;
        }

        public void setArtworkHintListener(Playback.ArtworkHintListener artworkHintListener) {
            this.artworkHintListener = artworkHintListener;
        }
    }
}
