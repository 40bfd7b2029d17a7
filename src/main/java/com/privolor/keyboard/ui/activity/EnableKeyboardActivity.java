/*
 * Shows a dialog-style screen that, 800 ms after each resume, turns a switch on, and closes with a
 * short fade when the OK button or the surrounding container is tapped. onResume schedules the
 * delayed switch change through RxJava and onPause disposes it, so the switch only changes while
 * the screen is in front. Both taps go through fadeOutAndFinish, the common exit path.
 */
package com.privolor.keyboard.ui.activity;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.google.android.exoplayer2.util.Log;
import com.privolor.keyboard.theme.supercolor.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/** A UI to guide user to enable SuperColor keyboard. */
public class EnableKeyboardActivity extends Activity {
  /**
   * The pending delayed switch update; set by scheduleSwitchAnimation and cleared in onPause.
   */
  private Disposable disposable;
  private Switch animateSwitch;
  private View okButton;
  private View container;
  private View dialogContainer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_enable_keyboard);
    okButton = findViewById(R.id.btnOk);
    okButton.setOnClickListener(this::onOkClicked);
    animateSwitch = findViewById(R.id.switch_to_animate);
    container = findViewById(R.id.container);
    dialogContainer = findViewById(R.id.containerDialog);
    // A layout without this view still works, only without tap-outside-to-close.
    if (container != null) {
      container.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              fadeOutAndFinish();
            }
          });
    }
  }

  private void scheduleSwitchAnimation() {
    // Disposing an earlier subscription first keeps at most one timer pending, so repeated resumes
    // never stack switch changes.
    if (disposable != null) {
      disposable.dispose();
    }
    // The single true value waits 800 ms on the computation scheduler and is delivered on the main
    // thread, where views may be changed; any error is only logged.
    disposable =
        Observable.just(true)
            .delay(800, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                b -> setSwitchChecked(b),
                e -> logAnimateError(e));
  }

  private void fadeOutAndFinish() {
    // Fades the dialog to alpha 0 over 120 ms; finish runs on both end and cancel, so an
    // interrupted animation still closes the activity.
    if (dialogContainer != null) {
      dialogContainer
          .animate()
          .alpha(0f)
          .setDuration(120L)
          .setListener(
              new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                  finish();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                  finish();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationStart(Animator animation) {}
              })
          .start();
    } else {
      // Without a dialog view there is nothing to fade, so the activity closes at once.
      finish();
    }
  }

  private void setSwitchChecked(Boolean b) {
    animateSwitch.setChecked(b);
  }

  private static void logAnimateError(Throwable e) {
    Log.d("EnableKeyboardActivity", "animateSwitch", e);
  }

  private void onOkClicked(View v) {
    fadeOutAndFinish();
  }

  @Override
  protected void onPause() {
    // Cancels a not-yet-fired switch change so it cannot touch the view while paused; onResume
    // starts a fresh 800 ms wait.
    if (disposable != null) {
      disposable.dispose();
      disposable = null;
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    scheduleSwitchAnimation();
  }
}
