package com.privolor.keyboard.data;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The keyboard themes: from the server, kept locally. Results arrive on the main thread.
 */
public class ThemesRepository {
    private final ThemesRemoteDataSource remote;
    private final ThemesLocalDataSource local;

    public ThemesRepository(ThemesRemoteDataSource remote, ThemesLocalDataSource local) {
        this.remote = remote;
        this.local = local;
    }

    /**
     * Without force the kept list answers when there is one. A fetch keeps what it got; a failed
     * fetch falls back to the kept list, and fails only when there is none.
     */
    public Observable<List<ThemeAttrib>> getThemes(boolean force) {
        Observable<List<ThemeAttrib>> fetch = remote.getThemes()
                .doOnNext(local::saveThemes)
                .onErrorResumeNext((Throwable error) -> {
                    List<ThemeAttrib> kept = local.getThemes();
                    return kept != null ? Observable.just(kept) : Observable.error(error);
                });
        Observable<List<ThemeAttrib>> themes = force ? fetch : Observable.defer(() -> {
            List<ThemeAttrib> kept = local.getThemes();
            return kept != null ? Observable.just(kept) : fetch;
        });
        return themes.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
