/*
 * Tests the CustomerSupport form: its labels and category spinner, the order in which Submit
 * checks category, e-mail and message, and that only a fully valid form reaches the engine and
 * closes. setUp clears Engine.received and builds a CustomNativeActivity under the
 * Engine.GameActivity shadow before building the form. The submit helper fills all three fields,
 * clicks Submit and returns the latest toast, which carries the validation message. A second test
 * checks that Close and Submit keep their sizes while the message box is resized on focus, and
 * that Close finishes the form without sending anything.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calranor.redlynx.engine.Engine;
import com.calranor.redlynx.trialsfrontier.ggpj.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.GameActivity.class, instrumentedPackages = "com.calranor.redlynx.trialsgo")
public class CustomerSupportTest {
    private CustomerSupport form;

    @Before
    public void setUp() {
        Engine.received.clear();
        Robolectric.buildActivity(CustomNativeActivity.class).setup();
        form = Robolectric.buildActivity(CustomerSupport.class).setup().get();
    }

    /**
     * All three fields are set on every call, so each case is decided by its own arguments alone.
     */
    private String submit(int category, String email, String message) {
        ((Spinner) form.findViewById(R.id.spinner1)).setSelection(category);
        ((EditText) form.findViewById(R.id.emailaddress)).setText(email);
        ((EditText) form.findViewById(R.id.emailmessage)).setText(message);
        // Reset first so the returned text comes from this click and not an earlier submit.
        ShadowToast.reset();
        form.findViewById(R.id.btnSubmit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void formChecksEachFieldThenHandsTheMailToTheEngine() {
        assertEquals("Customer support", ((TextView) form.findViewById(R.id.support)).getText().toString());
        assertEquals("Submit", ((Button) form.findViewById(R.id.btnSubmit)).getText().toString());
        Spinner spinner = form.findViewById(R.id.spinner1);
        // Five entries, with index 0 the prompt, so only indices 1 to 4 pass the category check.
        assertEquals(5, spinner.getAdapter().getCount());
        assertEquals("Pick a category", spinner.getAdapter().getItem(0));
        assertEquals("General", spinner.getAdapter().getItem(4));

        // Checks run in order: category, then e-mail (empty and a bare rider@ both fail), then
        // message; each case keeps the earlier fields valid so exactly one rule is hit.
        assertEquals("Please pick a category.", submit(0, "rider@example.org", "Crash"));
        assertEquals("Please enter a valid e-mail address.", submit(2, "", "Crash"));
        assertEquals("Please enter a valid e-mail address.", submit(2, "rider@", "Crash"));
        assertEquals("Please describe your problem.", submit(2, "rider@example.org", ""));
        // None of the refused submits reached the engine or closed the form.
        assertTrue(Engine.received.isEmpty());
        assertFalse(form.isFinishing());

        submit(2, "rider@example.org", "Crash on level 3");
        // The engine gets the address, the message and the selected index 2, in that order.
        assertEquals("[setEmailAttributes(rider@example.org, Crash on level 3, 2)]", Engine.received.toString());
        assertTrue(form.isFinishing());
    }

    @Test
    public void closeKeepsItsPlaceWhenTheMessageBoxGrowsAndFinishesWithoutSending() {
        // Each time the window gets focus the message box grows down to Submit; the buttons stay.
        View close = form.findViewById(R.id.btnClose);
        View submit = form.findViewById(R.id.btnSubmit);
        // Measured once; Submit must keep this height after every resize pass.
        int submitHeight = submit.getHeight();
        // Two passes check that a repeated focus change neither squeezes Close to zero height nor
        // changes Submit.
        for (int focus = 0; focus < 2; focus++) {
            form.onWindowFocusChanged(true);
            // requestLayout plus a looper drain runs the layout pass that applies the new size.
            form.findViewById(R.id.emailmessage).requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(close.getHeight() > 0);
            assertEquals(submitHeight, submit.getHeight());
        }
        close.performClick();
        assertTrue(form.isFinishing());
        // Close finishes the form without any engine call.
        assertTrue(Engine.received.isEmpty());
    }
}
