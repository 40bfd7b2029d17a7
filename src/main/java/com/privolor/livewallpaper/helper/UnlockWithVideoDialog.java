/*
 * A dialog fragment with a fixed layout that offers to unlock content by watching a video. It
 * shows a message taken from a string resource id, or else a formatted default. Like SimpleDialog,
 * it forwards the first button result to a consumer through a PublishSubject that is subscribed
 * only between onResume and onPause. The positive button switches it into a locked loading state
 * in which back press, outside touch, close and negative do nothing, and it leaves the dialog
 * open. The negative and close buttons report BUTTON_NEGATIVE and dismiss.
 */
package com.privolor.livewallpaper.helper;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.supercolor.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

public class UnlockWithVideoDialog extends DialogFragment {
    /**
     * Found in setupViews and may be null if the layout lacks it, which is why showLoading and
     * hideLoading check it first.
     */
    private ViewGroup loadingParent;

    public static UnlockWithVideoDialog newInstance(int messageId, Consumer<SimpleDialog.Result> consumer) {
        Bundle args = new Bundle();
        args.putInt("arg_message_id", messageId);

        UnlockWithVideoDialog dialog = new UnlockWithVideoDialog();
        dialog.setArguments(args);
        dialog.resultConsumer = consumer;
        return dialog;
    }

    private int getMessageId() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return -1;
        }

        return arguments.getInt("arg_message_id", -1);
    }

    /**
     * Returns an empty string when there are no arguments or no stored name; the default message
     * is then formatted with an empty name.
     */
    private String getShortName() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return "";
        }

        return arguments.getString("arg_shortname", "");
    }

    private Consumer<SimpleDialog.Result> resultConsumer;
    private View.OnClickListener clickListener = this::onNegativeClick;

    private final PublishSubject<SimpleDialog.Result> resultSubject = PublishSubject.create();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set only in onPositiveClick and never cleared, so once true the dialog cannot be closed by
     * back, close or negative.
     */
    private boolean unlockStarted; // unlock in progress


    private void setupViews(View view) {

        TextView txtMessage = view.findViewById(R.id.txtMessage);
        TextView btnPositive = view.findViewById(R.id.btnPositive);
        TextView btnNegative = view.findViewById(R.id.btnNegative);
        ImageView btnClose = view.findViewById(R.id.btnClose);
        loadingParent = view.findViewById(R.id.unlock_video_loading_parent);

        // Starts with the loading view hidden, whatever visibility the layout declares.
        hideLoading();

        final String shortName = getShortName();
        final int messageId = getMessageId();
        String defaultMessage = String.format(getString(R.string.detail_unlock_message), shortName);
        // Only positive ids are used as a resource; -1 from missing arguments, or 0, falls back to
        // the default text.
        txtMessage.setText(messageId > 0 ? getString(messageId) : defaultMessage);

        if (btnPositive != null) {
            // Passes the button itself so the handler can disable it.
            btnPositive.setOnClickListener((v) -> onPositiveClick(btnPositive, v));
        }

        if (btnNegative != null) {
            btnNegative.setOnClickListener(clickListener);
        }

        if (btnClose != null) {
            btnClose.setOnClickListener(clickListener);
        }
    }

    /**
     * A dialog recreated by the system has no consumer to hand the choice to, so it goes at once
     * and a new tap asks again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (resultConsumer == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A custom Dialog subclass so the back key can be swallowed once the unlock has started;
        // before that, back behaves as usual.
        return new Dialog(requireActivity(), getTheme()) {
            @Override public void onBackPressed() {
                if (!unlockStarted) {
                    super.onBackPressed();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_unlock_with_video, container);
        if (getShowsDialog()) {
            // requestFeature must run before the dialog's content is set, so the window is
            // adjusted while the view is being created.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(true);
        }
        return view;
    }

    @Override
    public void onPause() {
        // While paused no consumer is subscribed, and PublishSubject does not replay, so a result
        // emitted then is dropped.
        disposables.clear();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (resultConsumer != null) {
            Disposable disposable = resultSubject.subscribe(resultConsumer, UnlockWithVideoDialog::logError);
            disposables.add(disposable);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The message and listeners are set again each time the view is created.
        setupViews(view);
    }

    /**
     * Does nothing when the layout has no loading view.
     */
    private void showLoading() {
        if (loadingParent == null) {
            return;
        }

        loadingParent.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if (loadingParent == null) {
            return;
        }

        loadingParent.setVisibility(View.GONE);
    }

    /**
     * The buttons, back press and outside touch are all locked before the result is emitted, so a
     * second click or a cancel cannot follow. Unlike the negative path, this does not dismiss.
     */
    private void onPositiveClick(TextView btnPositive, View view) {
        btnPositive.setEnabled(false);
        unlockStarted = true;
        getDialog().setCanceledOnTouchOutside(false);
        showLoading();
        // Clicks arrive while resumed, so the subscription from onResume is normally in place and
        // the consumer runs synchronously inside this onNext.
        resultSubject.onNext(SimpleDialog.Result.BUTTON_POSITIVE);
        // After completion, later onNext calls are ignored.
        resultSubject.onComplete();
    }

    private void onNegativeClick(View view) {
        // Close and Negative are locked too once the unlock has started.
        if (unlockStarted) {
            // Returning here leaves the subject open and the dialog showing.
            return;
        }
        resultSubject.onNext(SimpleDialog.Result.BUTTON_NEGATIVE);
        resultSubject.onComplete();
        if (getShowsDialog()) {
            dismiss();
        }
    }

    private static void logError(Throwable throwable) {
        Log.e("UnlockWithVideoDialog", "Result", throwable);
    }
}
