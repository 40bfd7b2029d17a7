/*
 * Checks the timing of the enable-keyboard guide. Its delayed switch animation runs on the RxJava
 * computation scheduler, which two tests replace with a TestScheduler so that virtual time decides
 * when it fires; tearDown resets the global RxJava hooks. Pressing OK or tapping outside the
 * dialog must finish the activity within 200 ms of main-looper time.
 */
package com.privolor.keyboard.ui.activity;

import android.widget.Switch;

import com.privolor.keyboard.theme.supercolor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EnableKeyboardActivityTest {
    /**
     * Virtual clock for the delayed switch; it moves only when advanceTimeBy is called.
     */
    private final TestScheduler scheduler = new TestScheduler();

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void guideTurnsTheSwitchOnThenOkFadesOutAndFinishes() {
        // The handler must be installed before setup, so that the activity schedules its delay on
        // the test scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        ActivityController<EnableKeyboardActivity> controller =
                Robolectric.buildActivity(EnableKeyboardActivity.class).setup();
        EnableKeyboardActivity activity = controller.get();
        Switch toAnimate = activity.findViewById(R.id.switch_to_animate);

        // At 799 ms the switch is still off and at 800 ms it is on; the looper is idled after each
        // step so that work posted to the main thread runs.
        scheduler.advanceTimeBy(799, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        assertFalse(toAnimate.isChecked());
        scheduler.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        assertTrue(toAnimate.isChecked());

        activity.findViewById(R.id.btnOk).performClick();
        // The OK button starts a fade-out, and finishing happens within 200 ms of looper time.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseCancelsThePendingSwitchAnimation() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        ActivityController<EnableKeyboardActivity> controller =
                Robolectric.buildActivity(EnableKeyboardActivity.class).setup();
        // Pausing before the 800 ms mark must cancel the pending animation, so a full second later
        // the switch is still off.
        controller.pause();
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertFalse(((Switch) controller.get().findViewById(R.id.switch_to_animate)).isChecked());
    }

    @Test
    public void tapOutsideTheDialogFinishes() {
        // The scheduler is not replaced here because only the outside tap and the finish are
        // checked.
        EnableKeyboardActivity activity = Robolectric.buildActivity(EnableKeyboardActivity.class).setup().get();
        activity.findViewById(R.id.container).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }
}
