/*
 * Drives the bug report screen under Robolectric, building a fresh activity through the
 * OpenScreens rule for each test. One test types text, presses send and unwraps the chooser to
 * inspect the email intent inside it. The other presses send on an empty field and checks that
 * only a toast appears.
 */
package com.belnedor.penta.pentanote.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.belnedor.penta.pentanote.OpenScreens;
import com.belnedor.penta.pentanote.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BugReportActivityTest {
    @Rule public final OpenScreens screens = new OpenScreens();

    @Test
    public void sendingFeedbackHandsTheTypedTextToAnEmailApp() {
        BugReportActivity activity = screens.build(BugReportActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_bug_content)).setText("crash on save");
        activity.findViewById(R.id.btn_send_bug_report).performClick();

        // getNextStartedActivity removes the intent from the shadow's queue, so it can be read
        // only once. The email is not started directly: it travels inside the chooser under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertArrayEquals(new String[]{activity.getString(R.string.receiver_mail)},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body is the typed text, a newline and an "ID: " line. The part after "ID: " is empty
        // in this setup, so the expected string ends there.
        assertEquals("crash on save\nID: ", email.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyFeedbackIsRefusedAndTheScreenStays() {
        BugReportActivity activity = screens.build(BugReportActivity.class).setup().get();
        activity.findViewById(R.id.btn_send_bug_report).performClick();

        // The toast is matched against the string resource, so the check holds in any locale.
        assertEquals(activity.getString(R.string.bug_report_empty), ShadowToast.getTextOfLatestToast());
        // A null here means nothing was queued, proving no email or chooser was launched.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
