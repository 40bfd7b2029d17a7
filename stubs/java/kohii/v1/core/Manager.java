// Part of the Kohii stand-in (see kohii.v1.exoplayer.Kohii).
package kohii.v1.core;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The playbacks in one owner's buckets: the most visible one, if at least 65 % of it shows, plays
 * while the owner is started; the owner's end releases them all.
 */
public class Manager implements LifecycleEventObserver {
    private static final float THRESHOLD = 0.65f;

    private final Engine engine;
    final LifecycleOwner owner;
    private final List<View> buckets = new ArrayList<>();
    final List<Playback> playbacks = new ArrayList<>();
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::refresh;

    Manager(Engine engine, LifecycleOwner owner) {
        this.engine = engine;
        this.owner = owner;
        owner.getLifecycle().addObserver(this);
    }

    public Manager addBucket(View view) {
        if (buckets.contains(view)) {
            return this;
        }
        buckets.add(view);
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        if (view instanceof RecyclerView) {
            ((RecyclerView) view).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    refresh();
                }
            });
        }
        return this;
    }

    boolean hasBucket(View view) {
        return buckets.contains(view);
    }

    void refresh() {
        boolean started = owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        Playback selected = null;
        float best = THRESHOLD;
        for (Playback playback : playbacks) {
            float visible = playback.visibleRatio();
            if (visible >= best) {
                best = visible;
                selected = playback;
            }
        }
        for (Playback playback : new ArrayList<>(playbacks)) {
            if (started && playback == selected) {
                playback.play();
            } else {
                playback.pause();
            }
        }
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event != Lifecycle.Event.ON_DESTROY) {
            refresh();
            return;
        }
        for (Playback playback : new ArrayList<>(playbacks)) {
            playback.unbind();
        }
        for (View bucket : buckets) {
            bucket.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        buckets.clear();
        engine.managers.remove(this);
    }
}
