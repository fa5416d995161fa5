/*
 * Checks with Robolectric that the splash screen starts SignInActivity and finishes itself only
 * once about four seconds of simulated clock have passed. At 3904 ms nothing has started; by 4112
 * ms the sign-in intent is out and the splash is finishing.
 */
package com.velletor.gebecertnfctool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void opensSignInAfterTheFadeAndLeavesTheBackStack() {
        // Frames come only as the clock is moved on, not all at once.
        ShadowChoreographer.setPaused(true);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Just short of the deadline the splash has started nothing and is not finishing, so the
        // switch cannot have come early.
        advance(3900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // Crossing the deadline must both start SignInActivity and finish the splash, which keeps
        // the splash off the back stack.
        advance(200);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Moves the clock on a frame at a time, as the display would. */
    private static void advance(int ms) {
        // Steps are whole 16 ms frames, so the time is rounded up: 3900 gives 244 steps or 3904
        // ms, and 200 gives 13 steps or 208 ms.
        for (int passed = 0; passed < ms; passed += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }
}
