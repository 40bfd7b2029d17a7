/*
 * Makes sure both wallpaper lists are cached. For each list, loadDetails builds either an empty
 * Observable, when AppContentHelper already holds it, or a server request that saves the result on
 * arrival. It merges the two, runs them on the io scheduler, and posts true to detailsLoaded on
 * the main thread once both complete. The work is held in a CompositeDisposable that is disposed
 * with the ViewModel.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.WallpapersListRequest;
import com.privolor.keyboard.http.WThemeApi;
import com.privolor.keyboard.theme.supercolor.helper.AppContentHelper;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.livewallpaper.data.AppAttrib;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The wallpaper screen's content: the lists of all and of the best live wallpapers, as the home
 * screen caches them in AppContentHelper. A list not cached yet is fetched from the content server
 * and cached the same way.
 */
public class WallpaperDetailViewModel extends AndroidViewModel {
    /**
     * Has no value until the first successful load. Each success sets true again, and setValue
     * notifies observers even when the value is unchanged.
     */
    private final MutableLiveData<Boolean> detailsLoaded = new MutableLiveData<>();
    private final CompositeDisposable disposables = new CompositeDisposable();

    public WallpaperDetailViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * True once both lists are cached; a failed fetch is only logged.
     */
    public LiveData<Boolean> getDetailsLoaded() {
        return detailsLoaded;
    }

    /**
     * Each call starts a fresh pair of sources. If both lists are already cached, the merge of two
     * empties completes at once, and true is still posted.
     */
    public void loadDetails() {
        Application app = getApplication();
        AppContentHelper content = AppContentHelper.getInstance();
        String fileType = ThemeUtils.getContentType();
        // A cached list gives Observable.empty(), which completes without items, so nothing is
        // fetched or saved again. The last request argument is 1 when ratio matching is enabled,
        // else 0.
        Observable<List<AppAttrib>> wallpapers = content.getLiveWallpapers(app) != null ? Observable.empty()
                : WThemeApi.getInstance().getWallpapers(fileType, 0, "unity", AppSettings.isRatioMatchEnabled(app) ? 1 : 0)
                .doOnNext(list -> content.saveLiveWallpapers(app, list));
        ConfigResponse config = ConfigResponse.load(app);
        // The paired wallpaper's uuid goes into the best-list request as a string, for example 17
        // becomes "17". With an empty config or no paired wallpaper, "" is sent.
        String pairedUuid = !config.isEmpty() && config.hasPairedLW() ? "" + config.pairedLW.uuid : "";
        Observable<List<AppAttrib>> bestWallpapers = content.getBestLiveWallpapers(app) != null ? Observable.empty()
                : WThemeApi.getInstance().getBestWallpapers(fileType, "unity", new WallpapersListRequest(pairedUuid))
                .doOnNext(list -> content.saveBestLiveWallpapers(app, list));
        // merge subscribes to both sources at once, and ignoreElements drops the lists, so only
        // completion matters. The saves run in doOnNext on the io thread. An error from either
        // source ends the whole load with a log entry and no value set.
        disposables.add(Observable.merge(wallpapers, bestWallpapers).ignoreElements()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> detailsLoaded.setValue(true),
                        error -> Log.e("WallpaperDetailVM", "loadDetails", error)));
    }

    @Override
    protected void onCleared() {
        // Disposing cancels any request still running, so no save or setValue happens after the
        // ViewModel is cleared.
        disposables.dispose();
    }
}
