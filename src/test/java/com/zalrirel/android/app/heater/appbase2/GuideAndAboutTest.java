/*
 * Checks two settings pages that only show text: the troubleshooting guide and About.
 * phone.screen() returns a text dump of the visible views, which the asserts search and also pass
 * as the failure message, so a mismatch prints what was on screen.
 */
package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertTrue;

import com.raldaria.heater.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideAndAboutTest {

    @Test
    public void eachFaultOfTheGuideOpensItsCauseAndRemedy() {
        Phone phone = AppSteps.startPastWizard();
        phone.tap("tab:SETTING");
        phone.tap(phone.app.getString(R.string.troubleshoot_guide));
        // Each row holds a fault title to tap and the cause and remedy strings it must show.
        int[][] faults = {
                {R.string.guide_detail_1, R.string.guide_cause_1, R.string.guide_remedy_1},
                {R.string.guide_detail_2, R.string.guide_cause_2, R.string.guide_remedy_2},
                {R.string.guide_detail_3, R.string.guide_cause_3, R.string.guide_remedy_3}};
        for (int[] fault : faults) {
            phone.tap(phone.app.getString(fault[0]));
            String screen = phone.screen();
            assertTrue(screen, screen.contains(phone.app.getString(fault[1])));
            assertTrue(screen, screen.contains(phone.app.getString(fault[2])));
            // Close goes back to the list so the next title can be tapped.
            phone.tap(phone.app.getString(R.string.close));
        }
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        Phone phone = AppSteps.startPastWizard();
        phone.tap("tab:SETTING");
        phone.tap(phone.app.getString(R.string.about));

        String screen = phone.screen();
        // The match depends on the dump's exact form: id, two spaces, view class, two spaces,
        // quoted text.
        assertTrue(screen, screen.contains("app_name  AppCompatTextView  \"Heater\""));
        // Expects the version string formatted with "1.5".
        assertTrue(screen, screen.contains(phone.app.getString(R.string.app_version, "1.5")));
    }
}
