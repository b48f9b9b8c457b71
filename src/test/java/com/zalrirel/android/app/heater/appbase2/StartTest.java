/*
 * Starts the app with no saved state and checks the first run. At first only a welcome fragment
 * shows. After four seconds it gives way to the main fragment with its five tabs, with the wizard
 * fragment added on top.
 */
package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldaria.heater.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void welcomeThenMainTabsWithTheWizardOnAFirstRun() {
        Phone phone = new Phone(System.out);
        phone.start();
        ActivityMain activity = phone.activity();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentWelcome"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentMain"));

        // Four seconds is enough for the welcome fragment to hand over to the main screen.
        phone.waitSeconds(4);

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentWelcome"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentMain"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentWizard"));
        String screen = phone.screen();
        for (String tab : new String[] {"LIST", "POWER", "TIMER", "COLOUR", "SETTING"}) {
            assertTrue(screen, screen.contains("tab:" + tab));
        }
        // The screen dump lists view names, so layout_wizard means the wizard's layout is on
        // screen.
        assertTrue(screen, screen.contains("layout_wizard"));
        // Only one window is open, so the wizard shows inside the activity's window rather than in
        // a window of its own.
        assertEquals(1, phone.windows().size());
    }
}
