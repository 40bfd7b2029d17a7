/*
 * Shows a progress dialog while the Play split install API fetches LibgdxModule, and reports the
 * outcome through a PublishSubject. onCreate registers a state listener and then starts the
 * install. The listener keeps only updates for the stored session id, emits SUCCESS on INSTALLED,
 * and sends FAILED into the same path as a rejected request, which logs, shows a toast and
 * dismisses when a context is still attached. Every dismissal emits DISMISSED, so a subscriber can
 * get DISMISSED after SUCCESS as well. onDestroy unregisters the listener.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.privolor.keyboard.theme.supercolor.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Installs the LibgdxModule split that renders the wallpaper preview, and waits for it: SUCCESS
 * once it is installed, DISMISSED when the dialog goes away (a failed install dismisses it).
 */
public class WallpaperDialogWaitModuleInstall extends DialogFragment {
    public enum Result {
        SUCCESS,
        DISMISSED
    }

    /**
     * A PublishSubject delivers only values emitted after subscription, so a caller must subscribe
     * before the dialog can finish.
     */
    private final PublishSubject<Result> results = PublishSubject.create();
    private final SplitInstallStateUpdatedListener installListener = this::onInstallStateUpdate;
    private SplitInstallManager splitInstallManager;
    /**
     * Stays at the default 0 until startInstall's success callback stores the real id. Updates
     * compared before then are measured against 0.
     */
    private int sessionId;

    public static WallpaperDialogWaitModuleInstall newInstance() {
        return new WallpaperDialogWaitModuleInstall();
    }

    public Observable<Result> getResultObservable() {
        return results;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splitInstallManager = SplitInstallManagerFactory.create(requireContext());
        // Registered before startInstall, so updates for the new session cannot arrive before
        // there is a listener.
        splitInstallManager.registerListener(installListener);
        splitInstallManager.startInstall(SplitInstallRequest.newBuilder().addModule("LibgdxModule").build())
                .addOnSuccessListener(id -> sessionId = id)
                .addOnFailureListener(this::onInstallFailed);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.installing_effects)
                .setView(new ProgressBar(requireContext()))
                .create();
    }

    private void onInstallStateUpdate(SplitInstallSessionState state) {
        // The manager sends updates for every split session to this listener, not just this one,
        // so other sessions are filtered out here.
        if (state.sessionId() != sessionId) {
            return;
        }
        if (state.status() == SplitInstallSessionStatus.INSTALLED) {
            results.onNext(Result.SUCCESS);
        } else if (state.status() == SplitInstallSessionStatus.FAILED) {
            onInstallFailed(new IllegalStateException("error " + state.errorCode()));
        }
    }

    private void onInstallFailed(Exception e) {
        Log.e("WlpDialogWaitModule", "LibgdxModule install", e);
        // With no context the fragment is detached: the error is logged, but no toast is shown and
        // there is no dismissal.
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.effects_install_failed, Toast.LENGTH_LONG).show();
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        results.onNext(Result.DISMISSED);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Without it the manager would keep calling into
        // a destroyed fragment.
        splitInstallManager.unregisterListener(installListener);
        super.onDestroy();
    }
}
