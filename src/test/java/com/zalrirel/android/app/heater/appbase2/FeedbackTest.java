/*
 * Goes through the feedback screen in settings: an optional log capture, the question and problem
 * text, and the mail that Send starts. openFeedback and describeAndSend give every test the same
 * route, and sent() then scans the activities Robolectric recorded as started for the first
 * ACTION_SEND. The tests check the recipients, the body, the attached log read back through the
 * content resolver, and that LogExt writes to a file only between capture and send.
 */
package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.raldaria.heater.host.Phone;
import com.zalrirel.android.util.LogExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private static Phone openFeedback() {
        Phone phone = AppSteps.startPastWizard();
        phone.tap("tab:SETTING");
        phone.tap(phone.app.getString(R.string.feedback));
        return phone;
    }

    /** Question 1 answered "not connected", a problem typed, Send tapped. */
    private static void describeAndSend(Phone phone) {
        phone.tap("button_send_feedback");
        phone.tap("button_no");
        phone.type("detail", "It does not heat");
        phone.tap("action");
    }

    /**
     * getNextStartedActivity removes each intent it returns, so this empties the queue up to the
     * mail; a second call will not find the same intent. Returns null when no send was started.
     */
    private static Intent sent(Phone phone) {
        Intent intent;
        while ((intent = shadowOf(phone.app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_SEND.equals(intent.getAction())) return intent;
        }
        return null;
    }

    @Test
    public void theCapturedLogGoesWithTheMailThroughTheFileProvider() throws Exception {
        Phone phone = openFeedback();
        phone.tap("button_capture_log");
        phone.tap("OK");
        // Confirming the capture turns file logging on, and sending the mail turns it off again.
        assertTrue(LogExt.isLogToFileEnabled());

        describeAndSend(phone);

        assertFalse(LogExt.isLogToFileEnabled());
        Intent mail = sent(phone);
        assertArrayEquals(new String[] {phone.app.getString(
                com.zalrirel.android.app.base.app.R.string.mail_to)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("It does not heat"));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is shared as a content Uri under the app's file provider authority, and its text
        // must contain "LogExt".
        assertEquals("com.raldaria.heater.fileprovider", log.getAuthority());
        try (InputStream in = phone.app.getContentResolver().openInputStream(log)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("LogExt"));
        }

        // Back from the mail flow must land on the settings screen.
        phone.tap("back");
        assertTrue(phone.screen().contains(phone.app.getString(R.string.settings)));
    }

    @Test
    public void withoutACapturedLogNothingIsAttached() {
        Phone phone = openFeedback();
        describeAndSend(phone);

        Intent mail = sent(phone);
        assertNotNull(mail);
        // With no capture there is no EXTRA_STREAM, though the mail is still sent.
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withoutAMailAppTheAppSaysSo() {
        Phone phone = openFeedback();
        // With no mail app, no ACTION_SEND is recorded and a toast says so.
        phone.setMailApp(false);
        describeAndSend(phone);

        assertNull(sent(phone));
        assertEquals(phone.app.getString(com.zalrirel.android.app.base.app.R.string.no_email_client),
                ShadowToast.getTextOfLatestToast());
    }
}
