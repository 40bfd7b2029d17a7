// Part of the Kohii stand-in (see kohii.v1.exoplayer.Kohii).
package kohii.v1.core;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.LinkedHashSet;
import java.util.Set;

import kohii.v1.media.VolumeInfo;

/**
 * A video bound to its container. While the container is attached inside a Manager's bucket, the
 * Manager plays or pauses it; its ExoPlayer is made on the first play and released on detach.
 */
public class Playback implements View.OnAttachStateChangeListener, Player.Listener {
    private final Engine engine;
    private final ViewGroup container;
    private final String url;
    private final Binder.Options options;
    private final Set<StateListener> stateListeners = new LinkedHashSet<>();
    private final Rect visibleRect = new Rect();
    private Manager manager;
    private SimpleExoPlayer player;
    private VolumeInfo volumeInfo;

    Playback(Engine engine, ViewGroup container, String url, Binder.Options options) {
        this.engine = engine;
        this.container = container;
        this.url = url;
        this.options = options;
        container.addOnAttachStateChangeListener(this);
        hintArtwork();
        if (container.isAttachedToWindow()) {
            onViewAttachedToWindow(container);
        }
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        manager = engine.managerOf(container);
        if (manager != null) {
            manager.playbacks.add(this);
            manager.refresh();
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        release();
        if (manager != null) {
            manager.playbacks.remove(this);
            manager = null;
        }
    }

    void unbind() {
        container.removeOnAttachStateChangeListener(this);
        onViewDetachedFromWindow(container);
    }

    float visibleRatio() {
        int area = container.getWidth() * container.getHeight();
        if (area == 0 || !container.getGlobalVisibleRect(visibleRect)) {
            return 0;
        }
        return visibleRect.width() * visibleRect.height() / (float) area;
    }

    void play() {
        if (player == null) {
            // Each playback builds its own player on its first play and releases it when its
            // container detaches, unlike Kohii, which takes its players from a shared pool and
            // returns them there.
            player = new SimpleExoPlayer.Builder(engine.context).build();
            player.addListener(this);
            player.setRepeatMode(options.repeatMode);
            player.setMediaItem(MediaItem.fromUri(url));
            applyVolume();
            if (container instanceof PlayerView) {
                ((PlayerView) container).setPlayer(player);
            }
            player.prepare();
        }
        player.setPlayWhenReady(true);
    }

    void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    private void release() {
        if (player != null) {
            if (container instanceof PlayerView) {
                ((PlayerView) container).setPlayer(null);
            }
            player.release();
            player = null;
            hintArtwork();
        }
    }

    void setVolumeInfo(VolumeInfo volumeInfo) {
        this.volumeInfo = volumeInfo;
        applyVolume();
    }

    void applyVolume() {
        VolumeInfo volume = volumeInfo != null ? volumeInfo : engine.volumeInfo;
        if (player != null) {
            player.setVolume(volume.getMute() ? 0f : volume.getVolume());
        }
    }

    /**
     * The artwork (e.g. a preview image) should show unless the video is playing.
     */
    private void hintArtwork() {
        if (options.artworkHintListener != null) {
            boolean playing = player != null && player.isPlaying();
            options.artworkHintListener.onArtworkHint(this, !playing,
                    player == null ? 0 : player.getCurrentPosition(),
                    player == null ? Player.STATE_IDLE : player.getPlaybackState());
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        hintArtwork();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        hintArtwork();
        if (isPlaying) {
            for (StateListener listener : stateListeners) {
                listener.onPlaying(this);
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        hintArtwork();
        for (StateListener listener : stateListeners) {
            listener.onError(this, error);
        }
    }

    public interface ArtworkHintListener {
        void onArtworkHint(Playback playback, boolean shouldShow, long position, int state);
    }

    public interface StateListener {
        default void onPlaying(Playback playback) {
        }

        default void onError(Playback playback, Exception exception) {
        }
    }
}
