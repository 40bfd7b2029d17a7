// Part of the Kohii stand-in (see kohii.v1.exoplayer.Kohii).
package kohii.v1.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kohii.v1.media.VolumeInfo;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Plays videos in the containers they are bound to. A Manager follows a fragment's view or an
 * activity and watches its buckets (e.g. a carousel): of the bound containers inside them, the
 * most visible one plays while the owner is started, and the others pause.
 */
public abstract class Engine {
    protected final Context context;
    final List<Manager> managers = new ArrayList<>();
    private final Map<ViewGroup, Playback> playbacks = new WeakHashMap<>();
    VolumeInfo volumeInfo = new VolumeInfo(false, 1f);

    protected Engine(Context context) {
        this.context = context;
    }

    public Manager register(Fragment fragment) {
        return register(fragment.getViewLifecycleOwner());
    }

    public Manager register(FragmentActivity activity) {
        return register((LifecycleOwner) activity);
    }

    private Manager register(LifecycleOwner owner) {
        for (Manager manager : managers) {
            if (manager.owner == owner) {
                return manager;
            }
        }
        Manager manager = new Manager(this, owner);
        managers.add(manager);
        return manager;
    }

    public Binder setUp(String url, Function1<? super Binder.Options, Unit> options) {
        Binder binder = new Binder(this, url);
        options.invoke(binder.options);
        return binder;
    }

    /**
     * For Scope.PLAYBACK the target is a Playback; Scope.GLOBAL sets every playback's volume.
     */
    public void applyVolumeInfo(VolumeInfo volumeInfo, Object target, Scope scope) {
        if (scope == Scope.PLAYBACK) {
            ((Playback) target).setVolumeInfo(volumeInfo);
        } else {
            this.volumeInfo = volumeInfo;
            for (Playback playback : playbacks.values()) {
                playback.applyVolume();
            }
        }
    }

    Playback bind(ViewGroup container, String url, Binder.Options options) {
        Playback old = playbacks.remove(container);
        if (old != null) {
            old.unbind();
        }
        Playback playback = new Playback(this, container, url, options);
        playbacks.put(container, playback);
        return playback;
    }

    Manager managerOf(View container) {
        for (ViewParent parent = container.getParent(); parent instanceof View; parent = parent.getParent()) {
            for (Manager manager : managers) {
                if (manager.hasBucket((View) parent)) {
                    return manager;
                }
            }
        }
        return null;
    }
}
