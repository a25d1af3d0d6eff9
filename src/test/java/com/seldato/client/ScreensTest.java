/*
 * Drives the SDK's screens under Robolectric the way the game starts them. Each test builds an
 * activity from the intent the previous screen recorded as started, clicks its views or menu
 * items, idles the main looper so posted work runs, and checks the result code, the extras of the
 * next intent or the saved preferences. Tests that need a session call login first, which blocks
 * until the synced catalogues reach the shared preferences. The helpers fake the steps Android
 * would take between screens: building the next started activity, selecting a menu item, laying
 * out a list so its rows exist, and reading the latest alert's message.
 */
package com.seldato.client;

import static com.seldato.client.HostedTabTest.drain;
import static com.seldato.client.HostedTabTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.calranor.redlynx.servers.AccountServer;
import com.seldato.InGameSharedMethods;
import com.seldato.SeldaTo;
import com.seldato.client.login.UplayLoginActivity;
import com.seldato.general.UplayData;
import com.seldato.general.WebViewFragment;
import com.seldato.ui.TextFitView;
import com.uplaysdklib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The account SDK's main screen, login screen and settings, started as the game starts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends HostedTabTest {
    private SeldaTo seldaTo;

    @Before
    public void setUpSdk() {
        seldaTo = new SeldaTo(game, "PROD", "ANDROID", "GAME1", "genome-id");
    }

    /**
     * Polls the preferences rather than a callback because login runs on background threads;
     * waitFor fails the test if both keys are not there within 15 seconds.
     */
    private void login() {
        seldaTo.startLoginMethods("player@example.com", "Secret123");
        waitFor("the login", () -> prefs.contains("UplayActionsDict") && prefs.contains("UplayRewardsDict"));
    }

    /** Builds the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T started(Activity from, Class<T> cls) {
        // Pops the oldest recorded start, so a second call on the same activity reads the start
        // after it; null means the action started nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        // Checking the component first makes a start of the wrong screen fail here, not later in a
        // cast or view lookup.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void select(SherlockFragmentActivity activity, int id) {
        // Calls the handler directly with a bare item that carries only the id, so no menu has to
        // be inflated; idling afterwards runs whatever the handler posted.
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, id, 0, 0, ""));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the titles of the tabs that exist, in the fixed order main, friends, win, shop,
     * skipping tags with no spec; a module without the win tab gives "Profile Friends Shop".
     */
    private static String tabs(TabHost host) {
        StringBuilder titles = new StringBuilder();
        for (String tag : new String[] {"main", "friends", "win", "shop"}) {
            TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tag);
            if (spec != null)
                titles.append(((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.title)).getText()).append(' ');
        }
        return titles.toString().trim();
    }

    /**
     * Starts the main screen, picks its settings item and builds the screen that item started;
     * callers log in before this.
     */
    private UplayGeneralActivity settings() {
        seldaTo.startUplay();
        UplayClientActivity main = started(game, UplayClientActivity.class);
        select(main, R.id.settings);
        return started(main, UplayGeneralActivity.class);
    }

    /**
     * A ListView creates row children only during layout, so the list is measured and laid out
     * 2000 px tall to give the rows used here child views; row is a child index, which matches the
     * adapter position while the list shows its top.
     */
    private static void clickRow(Activity activity, int row) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenShowsTabsOpensSettingsAndClosesSoItStartsAgain() throws InterruptedException {
        login();
        seldaTo.startUplay();
        // Built from the recorded start instead of through started() because the controller is
        // kept to take the screen through pause, stop and destroy later.
        ActivityController<UplayClientActivity> controller = Robolectric.buildActivity(UplayClientActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        UplayClientActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
        // The first tab is selected on open and reported as MAIN.
        assertEquals("Profile Friends Win Shop", tabs(host));
        assertEquals(0, host.getCurrentTab());
        assertEquals("MAIN", main.getTabPage());
        host.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FRIENDS", main.getTabPage());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("friends"));
        host.setCurrentTab(3);
        assertEquals("SHOP", main.getTabPage());

        select(main, R.id.settings);
        // Peeking leaves the start recorded; only the extra that tells the general screen what to
        // load is checked.
        Intent open = shadowOf(main).peekNextStartedActivity();
        assertEquals("LOAD_SETTINGS", open.getStringExtra("actionState"));
        select(main, R.id.close);
        assertTrue(main.isFinishing());
        // Lets the screen's background work end before the controller destroys it, so the next
        // start builds a new main screen.
        drain();
        controller.pause().stop().destroy();
        // This module leaves out the win tab, so three titles show the screen below was built from
        // the new request.
        seldaTo.startUplayModule("UplayModulesAllWithoutWin");
        UplayClientActivity again = started(game, UplayClientActivity.class);
        assertEquals("Profile Friends Shop", tabs((TabHost) again.findViewById(android.R.id.tabhost)));
    }

    @Test
    public void restoredMainScreenShowsTheSavedTabByItsTag() {
        seldaTo.startUplayModule("UplayModulesAllWithoutWin");
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<UplayClientActivity> controller = Robolectric.buildActivity(UplayClientActivity.class, intent).setup();
        TabHost host = (TabHost) controller.get().findViewById(android.R.id.tabhost);
        // Index 2 is the shop tab here because this module has no win tab.
        host.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SHOP", controller.get().getTabPage());
        drain();
        // recreate saves state, destroys and rebuilds the activity; the tag check shows the
        // restored screen picked its tab by tag, since indexes differ between modules.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        UplayClientActivity restored = controller.get();
        assertEquals("SHOP", restored.getTabPage());
        assertEquals("shop", ((TabHost) restored.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    private UplayLoginActivity loginScreen() {
        // Opening the login through SeldaTo records a start on the game, which started() then
        // builds.
        seldaTo.openLogin();
        return started(game, UplayLoginActivity.class);
    }

    /**
     * Returns the message of an alert still showing after the click, or null if none shows; the
     * alert is dismissed so a later call does not read it as showing again.
     */
    private static String submit(UplayLoginActivity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.usernameTxt)).setText(email);
        ((EditText) screen.findViewById(R.id.passwordTxt)).setText(password);
        screen.findViewById(R.id.loginBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert == null || !alert.isShowing())
            return null;
        alert.dismiss();
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void loginScreenChecksInputAndLogsInASeededAccount() {
        UplayLoginActivity screen = loginScreen();
        // Each bad input raises an alert at once, before the click's work has been idled away.
        assertNotNull("empty e-mail", submit(screen, "", "Secret123"));
        assertNotNull("short password", submit(screen, "player@example.com", "S"));
        assertNotNull("bad e-mail", submit(screen, "player@", "Secret123"));
        // Clears the latest alert so the wait below can only match an alert raised by this submit.
        ShadowAlertDialog.reset();
        submit(screen, "player@example.com", "Wrong999");
        String wrong = screen.getString(R.string.ip_WrongCredentialsErrorMessage);
        waitFor("the wrong-credentials alert", () -> wrong.equals(latestMessage()));
        assertFalse(screen.isFinishing());
        // A refused login leaves the screen open and saves no token.
        assertFalse(prefs.contains("userToken"));

        submit(screen, "player@example.com", "Secret123");
        waitFor("the login", screen::isFinishing);
        assertEquals(311, shadowOf(screen).getResultCode());
        assertTrue(prefs.contains("userToken"));
    }

    @Test
    public void loginScreenButtonsTakeTheirRoutes() {
        UplayLoginActivity screen = loginScreen();
        screen.findViewById(R.id.createAccountBtn).performClick();
        Intent create = shadowOf(screen).getNextStartedActivity();
        assertEquals(UplayGeneralActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("LOAD_CREATE_ACCOUNT", create.getStringExtra("actionState"));
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.forgotPasswordBtn).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals("LOAD_WEBVIEW", web.getStringExtra("actionState"));
        // The forgot-password address carries the genome id given to SeldaTo as its first query
        // parameter.
        assertTrue(web.getStringExtra("args0"), web.getStringExtra("args0").contains("ForgotPassword.aspx?genomeId=genome-id&"));

        UplayLoginActivity closed = loginScreen();
        // Item id 0 goes to the menu handler, which finishes the screen with result code 122.
        select(closed, 0);
        assertEquals(122, shadowOf(closed).getResultCode());

        // the Facebook button hands the Facebook login to the game, which signs the linked user in
        UplayLoginActivity fromGame = loginScreenFromGame();
        fromGame.findViewById(R.id.fbLoginBtn).performClick();
        assertTrue(fromGame.isFinishing());
        assertEquals(344, shadowOf(fromGame).getResultCode());
        // Robolectric does not route results between activities, so the login screen's result is
        // handed to the game with the request the game made; the game then starts the Facebook
        // login that signInToFacebook plays.
        shadowOf(game).receiveResult(loginRequest.intent, 344, shadowOf(fromGame).getResultIntent());
        signInToFacebook();
        // SessionId appears in the preferences only once the linked account's login has finished.
        waitFor("the Facebook login", () -> prefs.contains("SessionId"));
        assertEquals("player_one", InGameSharedMethods.getUsername());
    }

    @Test
    public void settingsLogoutAsksFirstAndCancelKeepsTheSession() {
        login();
        UplayGeneralActivity settings = settings();
        // Row 4 is logout; it opens a confirmation dialog instead of acting at once.
        clickRow(settings, 4);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button leaves the token in place and the settings screen open.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.contains("userToken"));
        assertFalse(settings.isFinishing());

        clickRow(settings, 4);
        // The positive button clears the session and finishes the screen with result code 122.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("userToken"));
        assertFalse(InGameSharedMethods.isLoggedIn());
        assertEquals(122, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    private static Intent opened(Activity from) {
        // Pops the next start, so repeated calls walk the starts in order.
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void settingsRowsOpenTheirScreensAndTheBalanceOpensUnitHistory() {
        login();
        UplayGeneralActivity settings = settings();
        clickRow(settings, 0);
        Intent about = opened(settings);
        assertEquals("LOAD_ABOUT", about.getStringExtra("actionState"));
        // The about screen is built only to check that its view tree shows the app's label.
        UplayGeneralActivity aboutScreen = Robolectric.buildActivity(UplayGeneralActivity.class, about).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(aboutScreen.getWindow().getDecorView()).contains(aboutScreen.getApplicationInfo().loadLabel(aboutScreen.getPackageManager())));
        clickRow(settings, 1);
        assertEquals(UplayData.INSTANCE.creditsUrlString, opened(settings).getStringExtra("args0"));
        clickRow(settings, 2);
        assertEquals("LOAD_FAQ", opened(settings).getStringExtra("actionState"));
        clickRow(settings, 3);
        String support = opened(settings).getStringExtra("args0");
        // The support address is the login web URL plus the genome id and a t parameter.
        assertTrue(support, support.startsWith(UplayData.INSTANCE.loginWebUrl + "/UplaySupport.aspx?genomeId=genome-id&t="));

        // Stopped and started again so a new main screen is recorded for the units menu.
        SeldaTo.stopUplay();
        seldaTo.startUplay();
        UplayClientActivity main = started(game, UplayClientActivity.class);
        select(main, R.id.units);
        UplayGeneralActivity history = started(main, UplayGeneralActivity.class);
        ListView list = (ListView) history.findViewById(android.R.id.list);
        // The unit history loads in the background, so the list is laid out only once its adapter
        // has rows.
        waitFor("the unit history", () -> list.getAdapter().getCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertFalse(((TextView) list.getChildAt(0).findViewById(R.id.unit_name)).getText().toString().isEmpty());
    }

    /**
     * Collects the text of every TextView in the tree depth-first, each followed by a newline, so
     * one contains check can search the whole screen.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView)
            all.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /**
     * Opens the terms directly with the CreateAccount sub-state; the text comes from the server,
     * so callers wait for it.
     */
    private UplayGeneralActivity terms() {
        Intent intent = new Intent(game, UplayGeneralActivity.class);
        intent.putExtra("actionState", "LOAD_TOS");
        intent.putExtra("subState", "CreateAccount");
        return Robolectric.buildActivity(UplayGeneralActivity.class, intent).setup().get();
    }

    @Test
    public void termsShowTheServerTextAndAcceptReturns333() {
        UplayGeneralActivity tos = terms();
        TextView text = (TextView) tos.findViewById(R.id.tosTextView);
        waitFor("the terms", () -> text.getText().length() > 0);
        select(tos, R.id.tos_accept);
        assertEquals(333, shadowOf(tos).getResultCode());
    }

    /**
     * Gives an empty string when there is no alert or no message, so waits can compare with equals
     * without null checks.
     */
    private static String latestMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null || shadowOf(alert).getMessage() == null ? "" : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void firstLoginInTheLoginModuleWelcomesThenCloses() {
        List<String> broadcasts = new ArrayList<>();
        // Registered before the login starts so the success broadcast cannot be missed; only
        // action names are kept, for a compact equality check.
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("UplayAuthenticationSuccess"));
        InGameSharedMethods.startLoginMethods();
        // The no-argument start opens the login screen asynchronously, hence the wait for a
        // recorded start.
        waitFor("the login screen", () -> shadowOf(game).peekNextStartedActivity() != null);
        UplayLoginActivity screen = started(game, UplayLoginActivity.class);
        assertEquals("UplayModuleLogin", UplayData.INSTANCE.uplayModule);
        submit(screen, "newbie@example.com", "Secret789");
        String welcome = screen.getString(R.string.ip_WelcomeToUplayMessage);
        waitFor("the welcome", () -> welcome.equals(latestMessage()));
        // Exactly one success broadcast has arrived while the welcome still shows and the screen
        // is open.
        assertEquals("[UplayAuthenticationSuccess]", broadcasts.toString());
        assertFalse(screen.isFinishing());
        // Only the welcome's positive button closes the screen, with the same result code as a
        // plain login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(311, shadowOf(screen).getResultCode());
    }

    /**
     * Builds a general screen for an action state plus one string extra; the FAQ test passes an
     * empty key and value.
     */
    private UplayGeneralActivity general(String state, String extra, String value) {
        Intent intent = new Intent(game, UplayGeneralActivity.class).putExtra("actionState", state).putExtra(extra, value);
        return Robolectric.buildActivity(UplayGeneralActivity.class, intent).setup().get();
    }

    @Test
    public void eachFaqQuestionOpensItsAnswer() throws ReflectiveOperationException {
        UplayGeneralActivity faq = general("LOAD_FAQ", "", "");
        ListView list = (ListView) faq.findViewById(android.R.id.list);
        waitFor("the questions", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows come straight from the adapter, so no layout is needed; each click records a
            // start that opened() pops.
            View row = list.getAdapter().getView(i, null, list);
            row.performClick();
            Intent open = opened(faq);
            assertEquals("LOAD_FAQANSWER", open.getStringExtra("actionState"));
            UplayGeneralActivity answer = Robolectric.buildActivity(UplayGeneralActivity.class, open).setup().get();
            String title = ((TextView) row.findViewById(R.id.list_item_title)).getText().toString();
            assertEquals(title, ((TextView) answer.findViewById(R.id.faq_title)).getText().toString());
            String text = null;
            // Finds the expected answer by scanning the string resources for the question whose
            // text equals the row title and reading the resource named with _A in place of _Q; if
            // none matches, text stays null and the assert below fails.
            for (java.lang.reflect.Field q : R.string.class.getFields())
                if (q.getName().startsWith("ip_FAQ_Q") && faq.getString(q.getInt(null)).equals(title))
                    text = faq.getString(R.string.class.getField(q.getName().replace("_Q", "_A")).getInt(null));
            assertEquals(text, ((TextView) answer.findViewById(R.id.faq_description)).getText().toString());
        }
    }

    @Test
    public void webViewLoadsShowsProgressGoesBackAndClosesOnTheLoginUrl() throws InterruptedException {
        String url = server.getBase() + "/news/offer.html";
        UplayGeneralActivity screen = general("LOAD_WEBVIEW", "args0", url);
        // The web view belongs to the fragment the screen puts in its container.
        WebView web = ((WebViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getWebView();
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        // Page callbacks are invoked by hand in the order a load brings them: start, progress,
        // finish.
        shadow.getWebViewClient().onPageStarted(web, url, null);
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        // The progress dialog's message ends with the percentage, so progress 40 gives a message
        // ending in " 40%".
        assertTrue(latestMessage().endsWith(" 40%"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        drain();
        shadow.getWebViewClient().onPageFinished(web, url);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        String next = server.getBase() + "/news/next.html";
        // Returning true means the client loaded the link itself in the same view, as the last
        // loaded URL shows.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, next));
        assertEquals(next, shadow.getLastLoadedUrl());
        // Robolectric's WebView has no engine: the test keeps its history and hands the back key to the screen's key listener.
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory(next);
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two history entries the first back key is consumed and calls goBack once; the
        // second is not consumed, and the screen still stays open.
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertFalse(screen.isFinishing());
        // A link to the portal's login page finishes the screen instead of being loaded.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://portal.vendor.example/?p=login");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void webViewThatFailsAgainAfterItsReloadShowsTheError() {
        String url = server.getBase() + "/news/offer.html";
        UplayGeneralActivity screen = general("LOAD_WEBVIEW", "args0", url);
        WebView web = ((WebViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getWebView();
        // The first error makes the view reload; only the second error for the same page shows the
        // parsing-error alert.
        shadowOf(web).getWebViewClient().onReceivedError(web, -6, "connection failed", url);
        shadowOf(web).getWebViewClient().onReceivedError(web, -6, "connection failed", url);
        assertEquals(screen.getString(R.string.ip_ParsingErrorMessage), latestMessage());
    }

    @Test
    public void textFittedToOneLineMeasuresTextWithASpace() {
        TextFitView view = new TextFitView(game);
        view.maxLineCount = 1;
        // Laid out before setText so the fit has a width to work with; the size must stay above 2
        // for a text that contains a space.
        view.layout(0, 0, 300, 60);
        view.setText("Ride on");
        assertTrue(view.getTextSize() > 2);
    }

    @Test
    public void termsThatFailToLoadAlertAndReturn334() {
        // Starting a second server points the property at it; refreshing picks up its address, and
        // stopping it leaves the SDK aimed at an address that no longer answers.
        AccountServer gone = AccountServer.start();
        UplayData.INSTANCE.refreshUrls();
        gone.stop();
        try {
            UplayGeneralActivity tos = terms();
            String failed = tos.getString(R.string.ip_ParsingErrorMessage);
            waitFor("the alert", () -> failed.equals(latestMessage()));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tos.isFinishing());
            assertEquals(334, shadowOf(tos).getResultCode());
        } finally {
            System.setProperty(AccountServer.PROPERTY, server.getBase());
            UplayData.INSTANCE.refreshUrls();
        }
    }
}
