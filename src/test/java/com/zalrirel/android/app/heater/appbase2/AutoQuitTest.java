/*
 * Checks that the app finishes itself after five minutes in the background, and that returning
 * sooner keeps it running.
 */
package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaria.heater.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoQuitTest {

    @Test
    public void theAppEndsFiveMinutesAfterGoingToTheBackground() {
        Phone phone = AppSteps.startWithHeaters();
        ActivityMain activity = phone.activity();
        phone.home();
        // At 299 seconds the app is not yet finishing; two seconds later, 301 in all, it is
        // destroyed.
        phone.waitSeconds(299);
        assertFalse(activity.isFinishing());

        phone.waitSeconds(2);
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void comingBackBeforeThenKeepsItRunning() {
        Phone phone = AppSteps.startWithHeaters();
        ActivityMain activity = phone.activity();
        phone.home();
        phone.waitSeconds(200);
        phone.open();
        // The app spends 400 seconds in all since going home, but never 300 seconds in a row in
        // the background.
        phone.waitSeconds(200);

        assertFalse(activity.isFinishing());
    }
}
