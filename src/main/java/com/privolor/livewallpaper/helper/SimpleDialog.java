/*
 * A dialog fragment that inflates the layout id given to newInstance and reports which button was
 * tapped to a consumer. Clicks are pushed into a PublishSubject, and the consumer is subscribed to
 * it only between onResume and onPause. A close or "no" button reports BUTTON_NEGATIVE and a "yes"
 * button reports BUTTON_POSITIVE. Each emits once, completes the subject and dismisses when shown
 * as a dialog.
 */
package com.privolor.livewallpaper.helper;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.supercolor.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

public class SimpleDialog extends DialogFragment {
    private Consumer<Result> resultConsumer;
    /**
     * Shared by the close and "no" buttons, so both report the same negative result.
     */
    private View.OnClickListener clickListener = this::onNegativeClick;

    public enum Result {
        BUTTON_POSITIVE,
        BUTTON_NEGATIVE
    }

    /**
     * PublishSubject does not replay, so a result emitted while no consumer is subscribed is lost.
     * Completing it after the first result makes any later onNext a no-op, so only the first tap
     * counts.
     */
    private final PublishSubject<Result> resultSubject = PublishSubject.create();
    private final CompositeDisposable disposables = new CompositeDisposable();

    public SimpleDialog() {
    }

    /**
     * The result of the layout's buttons goes to the consumer. Like the layout id, it is set only
     * here: a dialog recreated by the system reports to nobody.
     */
    public static SimpleDialog newInstance(int layoutId, Consumer<Result> consumer) {
        Bundle args = new Bundle();
        args.putInt("arg_layout_id", layoutId);
        SimpleDialog dialog = new SimpleDialog();
        dialog.setArguments(args);
        dialog.resultConsumer = consumer;
        return dialog;
    }

    private void onNegativeClick(View view) {
        resultSubject.onNext(Result.BUTTON_NEGATIVE);
        resultSubject.onComplete();
        // getShowsDialog is false when the fragment is embedded as a plain view, and then it stays
        // on screen after reporting.
        if (getShowsDialog()) {
            dismiss();
        }
    }

    private static void logError(Throwable throwable) {
        Log.e("SimpleDialog", "Result", throwable);
    }

    /**
     * Returns -1 when there are no arguments or no stored id; onCreateView passes the value
     * straight to inflate.
     */
    private int getLayoutId() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return -1;
        }

        return arguments.getInt("arg_layout_id", -1);
    }

    private void onPositiveClick(View view) {
        resultSubject.onNext(Result.BUTTON_POSITIVE);
        resultSubject.onComplete();
        if (getShowsDialog()) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window changes apply only when hosted in a dialog. requestFeature has to run before
        // the dialog's content is set, which is why it happens here rather than later.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(true);
        }

        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear disposes the subscription but keeps the container usable, so the next onResume can
        // add a new one.
        disposables.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume adds one subscription and each pause removes it, so at most one is active at
        // a time.
        if (resultConsumer != null) {
            Disposable disposable = resultSubject.subscribe(resultConsumer, SimpleDialog::logError);
            disposables.add(disposable);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Any of the three buttons may be absent from a given layout; only the ones found get
        // listeners.
        View btnClose = view.findViewById(R.id.btnClose);
        View btnYes = view.findViewById(R.id.btnYes);
        View btnNo = view.findViewById(R.id.btnNo);

        if (btnClose != null) {
            btnClose.setOnClickListener(clickListener);
        }
        if (btnNo != null) {
            btnNo.setOnClickListener(clickListener);
        }
        if (btnYes != null) {
            btnYes.setOnClickListener(this::onPositiveClick);
        }

    }
}
