/*
 * Drives the create-account screen end to end under Robolectric. Each test starts from the login
 * screen the game opens, clicks its create-account button, and builds the form activity from the
 * intent that click started. Helpers type into a field and then fire its focus-loss listener,
 * because the form validates when a field is left, and they read an error view's text only while
 * that view is visible. The tests cover field errors, the server's name suggestions leading to a
 * new account and a later sign-in, the terms and privacy links, and the server's refusals, waiting
 * on server work through the inherited waitFor.
 */
package com.seldato.client;

import static com.seldato.client.HostedTabTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.seldato.client.login.UplayLoginActivity;
import com.seldato.general.tos.TOSorPPHelper;
import com.uplaysdklib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The create-account screen as the login screen's create-account button opens it. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest extends HostedTabTest {
    private UplayLoginActivity login;
    private ShadowActivity.IntentForResult open;
    private UplayGeneralActivity screen;

    @Before
    public void openCreateAccount() {
        // The login activity is kept in a field so that a test can later hand it the create
        // screen's result and check that it closes.
        login = loginScreenFromGame();
        login.findViewById(R.id.createAccountBtn).performClick();
        // The started intent is kept as well: receiveResult needs that same intent to route the
        // create screen's result back to the login screen.
        open = shadowOf(login).getNextStartedActivityForResult();
        // setup runs create, start and resume, so the form's views exist before any helper looks
        // them up.
        screen = Robolectric.buildActivity(UplayGeneralActivity.class, open.intent).setup().get();
    }

    /** Types into a field and leaves it. */
    private void enter(int field, String text) {
        EditText edit = (EditText) screen.findViewById(field);
        edit.setText(text);
        // setText alone does not validate; calling the listener with false stands in for the user
        // moving off the field, which is when the screen checks the input.
        edit.getOnFocusChangeListener().onFocusChange(edit, false);
    }

    /** Fills the form with a 25-year-old's data and submits it. */
    private void submit(String username, String email, String password) {
        enter(R.id.o_username, username);
        enter(R.id.o_email, email);
        enter(R.id.o_password, password);
        // The same password goes into both password fields, so the match check passes and only the
        // server can refuse the data.
        enter(R.id.o_confirm_password, password);
        enter(R.id.o_age, "25");
        screen.findViewById(R.id.o_submit).performClick();
    }

    private String error(int id) {
        TextView view = (TextView) screen.findViewById(id);
        // A hidden error view yields null, so asserting null means no error is on screen, whatever
        // text the view still holds.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String label(int id, int message) {
        // Expected errors are the field's label, one space, then the message, e.g. an empty
        // username expects "<username label> <empty-field message>".
        return ((TextView) screen.findViewById(id)).getText() + " " + screen.getString(message);
    }

    @Test
    public void labelsTakeTheThemesTextViewStyle() {
        TextView label = (TextView) screen.findViewById(R.id.o_username_lbl);
        // A fresh TextView from the same context carries the theme's default size, and the zero
        // delta demands an exact match.
        assertEquals(new TextView(screen).getTextSize(), label.getTextSize(), 0f);
    }

    @Test
    public void fieldErrorsShowOnLeavingAFieldAndClearWhenMended() {
        enter(R.id.o_username, "");
        assertEquals(label(R.id.o_username_lbl, R.string.ip_FieldIsEmptyMessage), error(R.id.o_err_username));
        enter(R.id.o_username, "9lives");
        // A non-empty name that the format check refuses replaces the empty-field message rather
        // than adding to it, and the valid name below hides the view.
        assertEquals(label(R.id.o_username_lbl, R.string.ip_UsernameWrongFormatMessage), error(R.id.o_err_username));
        enter(R.id.o_username, "rider_new");
        assertEquals(null, error(R.id.o_err_username));

        enter(R.id.o_email, "nobody@");
        assertEquals(label(R.id.o_email_lbl, R.string.ip_EmailWrongFormatMessage), error(R.id.o_err_email));
        enter(R.id.o_password, "short");
        assertEquals(label(R.id.o_password_lbl, R.string.ip_PasswordWrongFormatMessage), error(R.id.o_err_password));
        enter(R.id.o_password, "Ride2Win99");
        enter(R.id.o_confirm_password, "Ride2Win98");
        assertTrue(error(R.id.o_err_not_match) != null);
        enter(R.id.o_age, "0");
        assertTrue(error(R.id.o_err_age) != null);
        enter(R.id.o_password, "Rid\u00e92Win99");
        // The password with a non-Latin letter gets the Latin-only message, which takes the label
        // plus a trailing space as its format argument instead of being appended after it.
        assertEquals(screen.getString(R.string.mob_latinCharsetOnly,
                ((TextView) screen.findViewById(R.id.o_password_lbl)).getText() + " "), error(R.id.o_err_password));
    }

    @Test
    public void takenNameOffersServerSuggestionsThenAccountIsCreatedAndLogsIn() {
        // The server treats this name as taken, so submitting shows suggestions instead of
        // finishing the screen.
        submit("player_one", "rider@example.com", "Ride2Win99");
        TextView option = (TextView) screen.findViewById(R.id.o_username_option1);
        // isShown also requires every parent to be visible, so the wait ends only once the
        // suggestion row is really on screen.
        waitFor("the server's suggestions", () -> option.getVisibility() == View.VISIBLE && option.isShown());
        assertEquals("player_one1", option.getText().toString());
        // Clicking a suggestion copies it into the username field, so the next submit sends the
        // suggested name.
        option.performClick();
        assertEquals("player_one1", ((EditText) screen.findViewById(R.id.o_username)).getText().toString());

        screen.findViewById(R.id.o_submit).performClick();
        waitFor("the account", () -> screen.isFinishing());
        // Result code 666 is what this flow sets on success; the login screen below must pass the
        // same code on to the game.
        assertEquals(666, shadowOf(screen).getResultCode());
        assertEquals("player_one1", prefs.getString("userName", ""));
        passwordKeptEncrypted("Ride2Win99");
        // signed in: the login screen passes the result up to the game and closes
        shadowOf(login).receiveResult(open.intent, 666, shadowOf(screen).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(666, shadowOf(login).getResultCode());

        // A fresh login with the e-mail and password confirms that the account exists on the
        // server; this path finishes with 311 rather than 666.
        UplayLoginActivity again = loginScreenFromGame();
        ((EditText) again.findViewById(R.id.usernameTxt)).setText("rider@example.com");
        ((EditText) again.findViewById(R.id.passwordTxt)).setText("Ride2Win99");
        again.findViewById(R.id.loginBtn).performClick();
        waitFor("the login", () -> again.isFinishing());
        assertEquals(311, shadowOf(again).getResultCode());
        passwordKeptEncrypted("Ride2Win99");
    }

    /** Taps the word at a text position of the terms line, as a finger does; returns the text the dialog shows. */
    /** Clicks the link span as the text's touch handling does once it has found the word under the finger. */
    private String clickLink(TextView line, int index, boolean terms, int title) {
        // Spans are taken in text order from the line's TouchableSpans; the test uses index 0 for
        // the terms and 1 for the privacy policy.
        TOSorPPHelper.TouchableSpan link = ((Spanned) line.getText()).getSpans(0, line.getText().length(),
                TOSorPPHelper.TouchableSpan.class)[index];
        // No touch event runs here, so the flag that picks which policy to open is set explicitly
        // before the click.
        link.SetIsTermsOfServicesClicked(terms);
        link.onClick(line);
        waitFor("the policy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(title), shadowOf(dialog).getTitle().toString());
        // The dialog's view is a WebView, and the data of its last loadDataWithBaseURL call is the
        // HTML the user would see.
        String shown = shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadDataWithBaseURL().data;
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle(); // its dismiss listener lets the next link open
        // Resetting clears the latest dialog, so the next call's wait can only end on a newly
        // opened one.
        ShadowAlertDialog.reset();
        return shown;
    }

    @Test
    public void termsAndPrivacyLinksOpenTheServersPolicies() {
        TextView line = (TextView) screen.findViewById(R.id.o_chk_tos_and_policy);
        // The links can only show the policies once the helper has fetched the legal opt-ins, so
        // the taps wait for them.
        waitFor("the policies", () -> TOSorPPHelper.getLegalOptIns() != null);
        String terms = clickLink(line, 0, true, R.string.mob_Terms_of_Services);
        assertTrue(terms, terms.contains("Terms of use: play fair."));
        String privacy = clickLink(line, 1, false, R.string.mob_Privacy_Policy);
        assertTrue(privacy, privacy.contains("Privacy policy: we keep your name and e-mail."));
    }

    /** The form's own checks keep a too short password from the server; the server's other password refusal shows. */
    @Test
    public void serverRefusalsOfEmailAndPasswordShowOnTheirFields() {
        // The e-mail and password pass the form's own checks, so the refusals asserted below come
        // from the server.
        submit("rider_new", "player@example.com", "rider_new99");
        // Only the e-mail error is awaited; the password error is expected to be set by the same
        // server answer.
        waitFor("the server's validation", () -> error(R.id.o_err_email) != null);
        assertEquals(screen.getString(R.string.ip_ProfileEmailLabel) + " " + screen.getString(R.string.ip_EmailNotAvailableMessage),
                error(R.id.o_err_email));
        assertEquals(screen.getString(R.string.mob_Error_passwordusername), error(R.id.o_err_password));
        // The username is accepted, so its error view stays hidden.
        assertEquals(null, error(R.id.o_err_username));
    }
}
