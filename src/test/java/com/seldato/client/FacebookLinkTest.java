/*
 * Tests the path of a Facebook user the account server does not know. The game's Facebook login
 * reports the user as not linked and starts the link screen, from which the user links an existing
 * account, fills the Facebook create form, or takes the automatic create-and-link screen. Before
 * each test the shared local graph user gets an unknown id; afterwards the usual id and e-mail are
 * put back so other tests see the normal user. The game's login callback collects its responses
 * into a list that each login clears and then waits on. Screens are built from the intents the
 * previous screen started, and the flows end with a second Facebook login that must now sign in
 * directly.
 */
package com.seldato.client;

import static com.seldato.client.HostedTabTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.LocalGraph;
import com.facebook.Session;
import com.seldato.InGameSharedMethods;
import com.seldato.client.linkFB.LinkData;
import com.uplaysdklib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** A Facebook user the account server does not know: the link screen and the Facebook create form. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLinkTest extends HostedTabTest {
    /**
     * Holds every response the game's login callback delivers, in order; tests read the first one.
     */
    private final List<Object> results = new ArrayList<Object>();
    /**
     * The method reference makes each callback response append to results.
     */
    private final InGameSharedMethods.InGameResponse collect = results::add;

    @Before
    public void unknownFacebookUser() throws Exception {
        // LocalGraph.user is static and shared across tests, so this id change is undone in the
        // @After method.
        LocalGraph.user.put("id", "100009");
    }

    @After
    public void restoreFacebookUser() throws Exception {
        // The e-mail is restored along with the id because several tests change it.
        LocalGraph.user.put("id", "100001").put("email", "alex@example.com");
    }

    /**
     * Last intent found by nextStarted; kept so the automatic-create test can copy the link
     * screen's intent and its Facebook data.
     */
    private ShadowActivity.IntentForResult next;

    private Intent nextStarted(Activity from, String what) {
        // The assignment inside the condition keeps the polled intent, since
        // getNextStartedActivityForResult consumes it and a second call would return the next one
        // or null.
        waitFor(what, () -> (next = shadowOf(from).getNextStartedActivityForResult()) != null);
        return next.intent;
    }

    private void facebookLogin() {
        results.clear();
        gameInFront();
        InGameSharedMethods.onStartFbLogin(collect);
        // peek leaves the intent queued, so the sign-in step can still take it.
        if (shadowOf(game).peekNextStartedActivityForResult() != null) // no Facebook token cached yet: the user signs in
            signInToFacebook();
        // The callback may arrive after server work, so the wait ends only once a response has
        // been collected.
        waitFor("the Facebook login", () -> !results.isEmpty());
    }

    /** The game's Facebook login of a user not linked yet, up to the link screen it opens. */
    private UplayGeneralActivity openLinkScreen() {
        facebookLogin();
        assertEquals("AUTHENTICATION_NOT_LINK", results.get(0));
        Intent link = nextStarted(game, "the link screen");
        assertEquals("LOAD_LINKACCOUNT", link.getStringExtra("actionState"));
        LinkData data = (LinkData) link.getSerializableExtra("fbObject");
        // The link data must carry the graph user's e-mail and the active session's token, which
        // the later link and create calls rely on.
        assertEquals(LocalGraph.user.optString("email"), data.email);
        assertEquals(Session.getActiveSession().getAccessToken(), data.token);
        UplayGeneralActivity screen = Robolectric.buildActivity(UplayGeneralActivity.class, link).setup().get();
        // The title is the welcome text, a space, then the user's name.
        assertTrue(text(screen, R.id.link_title).startsWith(screen.getString(R.string.ip_Welcome) + " "));
        return screen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is also an AlertDialog, so it is excluded explicitly; null for no
        // dialog, a progress dialog or a closed one keeps waits from ending on a spinner.
        return alert == null || alert instanceof ProgressDialog || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void existingAccountLinksAndNextFacebookLoginSignsInDirectly() throws Exception {
        // This e-mail belongs to an existing account, so the link screen offers linking it with
        // its password.
        LocalGraph.user.put("email", "rival@example.com");
        UplayGeneralActivity screen = openLinkScreen();
        // The description switches once the server's account search has finished, which tells the
        // test which choice the screen offers.
        waitFor("the account search", () -> text(screen, R.id.link_desc).equals(screen.getString(R.string.ip_LinkExistingDesc)));

        ((EditText) screen.findViewById(R.id.link_password)).setText("wrong");
        screen.findViewById(R.id.link_go).performClick();
        // A wrong password only raises an alert; the screen stays open for another try.
        waitFor("the wrong password alert", () -> screen.getString(R.string.ip_WrongCredentialsErrorMessage).equals(alertMessage()));

        ((EditText) screen.findViewById(R.id.link_password)).setText("Secret456");
        screen.findViewById(R.id.link_go).performClick();
        waitFor("the link", () -> screen.isFinishing());
        assertEquals(311, shadowOf(screen).getResultCode());
        passwordKeptEncrypted("Secret456");

        facebookLogin();
        assertTrue(String.valueOf(results.get(0)).startsWith("WELCOME_USER_"));
        // The user GUID stored by the direct login must be the linked account's.
        assertEquals("a0000000-0000-4000-8000-000000000002", InGameSharedMethods.getUserGUID());
    }

    @Test
    public void facebookCreateFormNeedsTermsShowsServerValidationsThenCreatesAndLinks() {
        UplayGeneralActivity linkScreen = openLinkScreen();
        // With the graph user's usual e-mail the search finds no account, so the screen offers a
        // new one.
        waitFor("the account search", () -> text(linkScreen, R.id.link_desc).equals(linkScreen.getString(R.string.ip_LinkNewDesc)));
        assertEquals(linkScreen.getString(R.string.ip_Welcome) + " Alex Rider", text(linkScreen, R.id.link_title));
        linkScreen.findViewById(R.id.link_go).performClick();
        Intent linkNew = nextStarted(linkScreen, "the create form");
        assertEquals("LOAD_LINKNEW", linkNew.getStringExtra("actionState"));
        UplayGeneralActivity form = Robolectric.buildActivity(UplayGeneralActivity.class, linkNew).setup().get();
        assertEquals("alex@example.com", text(form, R.id.emailTxt));
        Spinner countries = (Spinner) form.findViewById(R.id.countryBtn);
        // The countries come from asynchronous work; the wait ensures the spinner has entries
        // before a selection is set.
        waitFor("the country list", () -> countries.getAdapter() != null && countries.getAdapter().getCount() > 0);

        // nothing filled in and terms not accepted: one alert lists the faults, titled as information
        form.findViewById(R.id.submitBtn).performClick();
        waitFor("the validation alert", () -> alertMessage() != null);
        String faults = alertMessage();
        assertTrue(faults, faults.startsWith("*" + form.getString(R.string.ip_LoginUsername) + " "));
        assertEquals(form.getString(R.string.ip_InfoTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // the terms screen's accept reaches the form
        form.findViewById(R.id.tosBtn).performClick();
        Intent tos = nextStarted(form, "the terms screen");
        assertEquals("LOAD_TOS", tos.getStringExtra("actionState"));
        // Result code 333 from the terms screen counts as acceptance, and the form's terms button
        // switches to the accepted text.
        shadowOf(form).receiveResult(tos, 333, new Intent());
        assertEquals(form.getString(R.string.ip_ToSAccepted), text(form, R.id.tosBtn));

        ((EditText) form.findViewById(R.id.usernameTxt)).setText("player_one");
        ((EditText) form.findViewById(R.id.passwordTxt)).setText("short");
        ((EditText) form.findViewById(R.id.confirmPasswordTxt)).setText("short");
        ((EditText) form.findViewById(R.id.dobTxt)).setText("01/04/1990"); // typed, not picked
        countries.setSelection(0);
        // Idling the main looper lets the spinner's selection listener run before the submit.
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.submitBtn).performClick();
        waitFor("the server's validations", () -> alertMessage() != null);
        // One alert combines the server's name suggestion for the taken name with the form's
        // empty-date fault.
        assertTrue(alertMessage(), alertMessage().contains("player_one1"));
        assertTrue(alertMessage(), alertMessage().contains("*" + form.getString(R.string.Textbox_Dateofbirth) + " "
                + form.getString(R.string.ip_FieldIsEmptyMessage)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        form.findViewById(R.id.dobBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog date = (DatePickerDialog) picker.getDialog();
        // DatePickerDialog months are zero-based, so 3 means April.
        date.updateDate(1990, 3, 1);
        // The positive button confirms the picked date, as a user's tap would.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the server's password and e-mail checks, each reached once the fields before it pass
        ((EditText) form.findViewById(R.id.usernameTxt)).setText("alex_rider");
        form.findViewById(R.id.submitBtn).performClick();
        waitFor("the password validation", () -> alertMessage() != null);
        assertEquals("*" + form.getString(R.string.ip_LoginPassword) + " " + form.getString(R.string.ip_PasswordWrongFormatMessage),
                alertMessage().trim());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) form.findViewById(R.id.passwordTxt)).setText("Ride2Win99");
        ((EditText) form.findViewById(R.id.confirmPasswordTxt)).setText("Ride2Win99");
        ((EditText) form.findViewById(R.id.emailTxt)).setText("rival@example.com");
        form.findViewById(R.id.submitBtn).performClick();
        waitFor("the e-mail validation", () -> alertMessage() != null);
        assertEquals("*" + form.getString(R.string.ip_LoginEmail) + " " + form.getString(R.string.ip_EmailNotAvailableMessage),
                alertMessage().trim());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) form.findViewById(R.id.emailTxt)).setText("alex@example.com");

        form.findViewById(R.id.submitBtn).performClick();
        // Creation shows a confirmation alert; its positive button continues into the login that
        // finishes the form.
        waitFor("the created dialog", () -> form.getString(R.string.ip_UbiAccountCreatedMessage).equals(alertMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the login", () -> form.isFinishing());
        assertEquals(322, shadowOf(form).getResultCode());
        // The username saved in preferences after the login must be the one the form created.
        assertEquals("alex_rider", prefs.getString("userName", ""));
        passwordKeptEncrypted("Ride2Win99");

        facebookLogin();
        assertTrue(String.valueOf(results.get(0)).startsWith("WELCOME_USER_"));
    }

    @Test
    public void linkScreensComeBackAloneWithTheirDataWhenRecreated() {
        // The link data is built by hand, so no Facebook login is needed to open the screens.
        LinkData data = new LinkData();
        data.first_name = "Alex";
        data.last_name = "Rider";
        data.email = "alex@example.com";
        // The three arrays run in parallel: for each action state, the view to read and the text
        // it must show after recreation.
        String[] states = {"LOAD_LINKACCOUNT", "LOAD_LINKNEW", "LOAD_LINKANDCREATE"};
        int[] views = {R.id.link_title, R.id.emailTxt, R.id.WelcomeToUplay_Email};
        String[] shown = {game.getString(R.string.ip_Welcome) + " Alex Rider", "alex@example.com", "alex@example.com"};
        for (int i = 0; i < states.length; i++) {
            Intent intent = new Intent(game, UplayGeneralActivity.class).putExtra("actionState", states[i]).putExtra("fbObject", data);
            ActivityController<UplayGeneralActivity> screen = Robolectric.buildActivity(UplayGeneralActivity.class, intent).setup();
            // drain runs pending work before recreating, and again after each state, so no
            // leftover work reaches the next screen.
            drain();
            // recreate destroys and rebuilds the activity with saved state, so the screen must
            // restore its content from the intent's data.
            screen.recreate();
            int view = views[i];
            String text = shown[i];
            waitFor(states[i], () -> text.equals(text(screen.get(), view)));
            // Exactly one child in the container shows that recreation did not stack a second
            // fragment on the restored one.
            assertEquals(states[i], 1, ((ViewGroup) screen.get().findViewById(R.id.fragment_container)).getChildCount());
            drain();
        }
    }

    @Test
    public void automaticCreateAndLinkTakesTheServersSuggestionForATakenName() throws Exception {
        LocalGraph.user.put("email", "player_one@example.com");
        openLinkScreen();
        // nothing in the tree starts this screen; it gets the link screen's Facebook data as UGA hands it on
        Intent auto = new Intent(next.intent).putExtra("actionState", "LOAD_LINKANDCREATE");
        UplayGeneralActivity screen = Robolectric.buildActivity(UplayGeneralActivity.class, auto).setup().get();
        // The name is taken on the server, so the screen shows the server's free suggestion.
        waitFor("the free user name", () -> text(screen, R.id.WelcomeToUplay_Username).equals("player_one1"));
        assertEquals("player_one@example.com", text(screen, R.id.WelcomeToUplay_Email));

        screen.findViewById(R.id.WelcomeToUplay_Accept).performClick();
        waitFor("the new account", () -> screen.isFinishing());
        assertEquals(311, shadowOf(screen).getResultCode());
        assertEquals("player_one1", prefs.getString("userName", ""));
        // The password is one the screen chose, so the stored value is checked against the
        // password the shared methods report.
        passwordKeptEncrypted(InGameSharedMethods.getUserPassword());
        facebookLogin();
        assertTrue(String.valueOf(results.get(0)).startsWith("WELCOME_USER_"));
    }
}
