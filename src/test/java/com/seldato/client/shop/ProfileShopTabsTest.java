/*
 * Tests the Profile and Shop tabs of the main screen. setUp starts an account server and a game
 * activity. open logs in through SeldaTo as the game would, waits for the login to store its
 * dictionaries in shared preferences, then builds the main screen from the intent the SDK started
 * and selects a tab. Profile tests read the loaded labels, placeholders and server images and
 * drive the quote editor; shop tests read the fragment's ad URLs, auto scroll, touch hold, link
 * clicks and the case with no ads. After each test, pending work is drained before the server
 * stops.
 */
package com.seldato.client.shop;

import static com.seldato.client.HostedTabTest.drain;
import static com.seldato.client.HostedTabTest.showsServerImage;
import static com.seldato.client.HostedTabTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calranor.redlynx.servers.AccountServer;
import com.calranor.redlynx.trialsgo.CustomNativeActivity;
import com.seldato.InGameSharedMethods;
import com.seldato.SeldaTo;
import com.seldato.client.UplayClientActivity;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.client.profile.ImageTextArrayAdapter;
import com.seldato.client.profile.LastWin;
import com.seldato.client.profile.ProfileLoader;
import com.seldato.general.UplayData;
import com.uplaysdklib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Profile and Shop tabs of the main screen, opened as the game opens it, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileShopTabsTest {
    /**
     * Started fresh for each test; getBase gives the address that the expected ad URLs are built
     * on.
     */
    private AccountServer server;
    private Activity game;
    private SharedPreferences prefs;
    /**
     * The SDK's start intent, kept so launch can build the main screen again from it.
     */
    private Intent started;
    /**
     * Controller of the latest main screen, used to drive its lifecycle when the player leaves.
     */
    private ActivityController<UplayClientActivity> controller;

    @Before
    public void setUp() {
        server = AccountServer.start();
        game = Robolectric.buildActivity(CustomNativeActivity.class).setup().get();
        // UplayData.INSTANCE is one shared object, so a current action left by an earlier test is
        // cleared first.
        UplayData.INSTANCE.currentAction = null;
        // Login results are stored in these preferences; open waits on them, and one test writes a
        // token into them.
        prefs = game.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Background requests still running are allowed to finish before the server they call is
        // stopped.
        drain();
        server.stop();
    }

    /** Logs in as the game does, starts the main screen through SeldaTo and shows the given tab. */
    private UplayClientActivity open(String env, String user, String password, String tab) {
        // The delegate gets the same platform, game id and environment as the SDK object; env
        // selects the server section, PROD or UAT.
        InGameSharedMethods.setGameAppDelegate(game, "ANDROID", "GAME1", "genome-id", env);
        SeldaTo sdk = new SeldaTo(game, env, "ANDROID", "GAME1", "genome-id");
        sdk.startLoginMethods(user, password);
        // The login counts as done once both the actions and the rewards dictionaries are stored.
        waitFor("the login", () -> prefs.contains("UplayActionsDict") && prefs.contains("UplayRewardsDict"));
        sdk.startUplay();
        // startUplay starts the main screen, and the recorded intent is kept for launch.
        started = shadowOf(game).getNextStartedActivity();
        return launch(tab);
    }

    /**
     * Builds a new main screen from the kept intent on each call, so a second call shows data
     * reloaded from the server.
     */
    private UplayClientActivity launch(String tab) {
        controller = Robolectric.buildActivity(UplayClientActivity.class, started).setup();
        UplayClientActivity client = controller.get();
        // Each idle runs pending main-thread work: first the setup's, then the tab change's.
        shadowOf(Looper.getMainLooper()).idle();
        ((TabHost) client.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Both a filled game label and a closed latest dialog must hold, since the labels fill before
     * the last step ends.
     */
    private static UplayClientActivity loaded(UplayClientActivity client) {
        // the spinner closes after the last step
        waitFor("the profile", () -> text(client, R.id.gameLbl).length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return client;
    }

    /**
     * Returns null when no alert has been shown, otherwise the latest alert's message.
     */
    private static String latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Gives the resource id an ImageView's drawable was created from, which tells a placeholder
     * from a server image.
     */
    private static int placeholder(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void profileTabShowsTheSeededUser() {
        UplayClientActivity client = loaded(open("PROD", "player@example.com", "Secret123", "main"));

        assertEquals("PlayerOne", text(client, R.id.usernameLbl));
        assertEquals("Ride on", text(client, R.id.quoteLbl));
        assertEquals("150", text(client, R.id.countLbl));
        // The balance is also stored in the shared UplayData object.
        assertEquals("150", UplayData.INSTANCE.accountBalance);
        assertEquals("0/3", text(client, R.id.actLbl));
        assertEquals("1/2", text(client, R.id.rewLbl));
        assertEquals("1", text(client, R.id.gameLbl));
        // no action completed yet: the placeholder; the purchased wallpaper with its game
        assertEquals(View.VISIBLE, client.findViewById(R.id.actTitleX).getVisibility());
        assertEquals(View.VISIBLE, client.findViewById(R.id.rewTitleLbl).getVisibility());
        assertEquals("Wallpaper", text(client, R.id.rewTitleLbl));
        assertEquals("Game", text(client, R.id.rewDescLbl));
        assertEquals(View.INVISIBLE, client.findViewById(R.id.rewTitleX).getVisibility());
        // the avatar and the reward's icon from the server; the action's placeholder
        showsServerImage(() -> client.findViewById(R.id.avatar), 0xff3a6ea5);
        showsServerImage(() -> client.findViewById(R.id.rewImg), 0xff16a085);
        // The action image keeps its placeholder resource because no action is completed.
        assertEquals(R.drawable.t0_win_action_icon, placeholder(client, R.id.actImg));
    }

    @Test
    public void lastActionShowsAndRewardPlaceholderWhenNonePurchased() {
        UplayClientActivity client = loaded(open("PROD", "rival@example.com", "Secret456", "main"));

        assertEquals("First ride", text(client, R.id.actTitleLbl));
        assertEquals("Game", text(client, R.id.actDescLbl));
        // With nothing purchased, the reward's placeholder mark shows.
        assertEquals(View.VISIBLE, client.findViewById(R.id.rewTitleX).getVisibility());
        assertEquals("20", text(client, R.id.countLbl));
        showsServerImage(() -> client.findViewById(R.id.actImg), 0xffe67e22);
        assertEquals(R.drawable.t0_win_reward_icon_profile, placeholder(client, R.id.rewImg));
    }

    @Test
    public void editedQuoteIsSavedAndReadsBack() {
        UplayClientActivity client = loaded(open("PROD", "player@example.com", "Secret123", "main"));
        EditText quote = (EditText) client.findViewById(R.id.quoteTxt);

        // Tapping the label reveals the edit field.
        client.findViewById(R.id.quoteLbl).performClick();
        assertEquals(View.VISIBLE, quote.getVisibility());
        quote.setText("Fast and far");
        assertEquals("48", text(client, R.id.quoteLen));
        // Done saves the quote, and the label takes the new text at once, before the server
        // answers.
        quote.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Fast and far", text(client, R.id.quoteLbl));

        // Each poll launches a new screen and waits for it to load, until one shows the saved
        // quote read back from the server.
        waitFor("the reloaded quote", () -> "Fast and far".equals(text(loaded(launch("main")), R.id.quoteLbl)));
    }

    @Test
    public void nonLatinQuoteIsStrippedAndFailedSaveRestoresTheOldQuote() {
        UplayClientActivity client = loaded(open("PROD", "player@example.com", "Secret123", "main"));
        EditText quote = (EditText) client.findViewById(R.id.quoteTxt);

        client.findViewById(R.id.quoteLbl).performClick();
        // Both accented letters are removed on Done, so "Vite été" becomes "Vite t".
        quote.setText("Vite \u00e9t\u00e9");
        quote.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Vite t", quote.getText().toString());
        // The alert names the quote field in its message.
        assertEquals(client.getString(R.string.mob_latinCharsetOnly, client.getString(R.string.ip_ProfileDataQuote)), latestAlert());
        // The label keeps the old quote, so nothing was saved.
        assertEquals("Ride on", text(client, R.id.quoteLbl));

        // the server refuses a stale token: the old quote comes back
        prefs.edit().putString("userToken", "stale").commit();
        quote.setText("Never saved");
        quote.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the restored quote", () -> "Ride on".equals(text(client, R.id.quoteLbl)));
    }

    @Test
    public void avatarShowsItsNoticeAndTheOtherAppButtonOpensTheStore() {
        UplayClientActivity client = loaded(open("PROD", "player@example.com", "Secret123", "main"));

        // The avatar cannot be edited; tapping it only shows a notice.
        client.findViewById(R.id.avatar).performClick();
        assertEquals(client.getString(R.string.ip_editAvatarDisabledMsg), latestAlert());

        client.findViewById(R.id.uplayBtn).performClick();
        // The other-app button opens its store page through a market link.
        Intent store = shadowOf(client).getNextStartedActivity();
        assertEquals("market://details?id=com.calranor.uplay", store.getDataString());
    }

    @Test
    public void profileStepStillLoadingWhenTheScreenIsLeftEndsWithItsOwnData() {
        // A one-element array lets the anonymous wrapper, built before the loader exists, reach
        // the loader later.
        ProfileLoader[] loader = new ProfileLoader[1];
        // Whenever the load asks this context for preferences, the loader is reset in the middle
        // of its step.
        loader[0] = new ProfileLoader(new ContextWrapper(game) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                // the screen is left, which resets the loader, while the step loads
                loader[0].reset();
                return super.getSharedPreferences(name, mode);
            }
        }, null, null);
        // Even when reset mid-load, the step still returns a non-null result.
        assertNotNull(loader[0].loadInBackground());
    }

    @Test
    public void imageTextRowShowsItsTitleAndIcon() {
        LastWin win = new LastWin();
        win.title = "Wallpaper";
        win.icon = R.drawable.t0_win_reward_icon_profile;
        // The row is built with no recycled view and no parent.
        View row = new ImageTextArrayAdapter(game, R.layout.winlist_item, new LastWin[] {win}).getView(0, null, null);
        assertEquals("Wallpaper", ((TextView) row.findViewById(R.id.list_item_title)).getText().toString());
        ImageView icon = (ImageView) row.findViewById(R.id.list_icon);
        // The icon is the resource set on the LastWin.
        assertEquals(R.drawable.t0_win_reward_icon_profile, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static ShopFragment shop(UplayClientActivity client) {
        // The shop fragment is found by its tag, "shop".
        ShopFragment shop = (ShopFragment) client.getSupportFragmentManager().findFragmentByTag("shop");
        // && binds tighter than ||, so the wait ends either when the progress is hidden and ad
        // URLs are set, or when the show-more button is visible because there are no ads.
        waitFor("the shop", () -> client.findViewById(R.id.progressContainer).getVisibility() != View.VISIBLE
                && shop.mShopImageURL != null || client.findViewById(R.id.g_showmore).getVisibility() == View.VISIBLE);
        return shop;
    }

    @Test
    public void shopShowsThisPlatformsShopAdsScrollsAndOpensTheirLinks() {
        UplayClientActivity client = open("PROD", "player@example.com", "Secret123", "shop");
        ShopFragment shop = shop(client);

        // the "Game" ad is left out; the image by language: "default" before "en"
        String base = server.getBase();
        // Two of the server's ads remain after filtering.
        assertEquals(2, shop.mShopImageURL.length);
        assertEquals(base + "/ads/shop1.png", shop.mShopImageURL[0]);
        assertEquals(base + "/ads/shop2_en.png", shop.mShopImageURL[1]);
        waitFor("the pager", () -> client.findViewById(R.id.shopsFrm).getVisibility() == View.VISIBLE);
        ViewPager pager = (ViewPager) client.findViewById(R.id.pager);
        // the first auto scroll, after at least 3 s, moves to the second image
        long shown = System.currentTimeMillis();
        waitFor("the auto scroll", () -> text(client, R.id.shops_index).length() > 0);
        assertTrue(System.currentTimeMillis() - shown >= 2500);
        // After the first scroll, the index label reads 2 of 2.
        assertEquals("2 " + client.getString(R.string.mob_of) + " 2", text(client, R.id.shops_index));
        // each page shows its own image from the server
        showsServerImage(() -> pager.findViewWithTag(-330000), 0xff9b59b6);
        showsServerImage(() -> pager.findViewWithTag(-330001), 0xff2980b9);
        int item = pager.getCurrentItem();
        // a touch holds the auto scroll back for 15 s
        shop.onTouch(pager, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // 7 s is more than twice the 3 s scroll delay yet within the 15 s hold, so any scroll
        // during that time fails the loop.
        long end = System.currentTimeMillis() + 7000;
        while (System.currentTimeMillis() < end) {
            // Idling runs any scroll step that is due before each check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(item, pager.getCurrentItem());
        }

        // onClick receives a plain View whose id is 0, and the expected result is the web screen
        // loading the offer page.
        View external = new View(client);
        external.setId(0);
        shop.onClick(external);
        Intent web = shadowOf(client).getNextStartedActivity();
        assertEquals(UplayGeneralActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("LOAD_WEBVIEW", web.getStringExtra("actionState"));
        assertEquals(base + "/news/offer.html", web.getStringExtra("args0"));
        // With id 1, the click opens the game's store page instead.
        View store = new View(client);
        store.setId(1);
        shop.onClick(store);
        assertEquals("market://details?id=com.example.game", shadowOf(client).getNextStartedActivity().getDataString());
    }

    @Test
    public void shopLeftBeforeItsAdsArriveStartsNoScroll() {
        UplayClientActivity client = open("PROD", "player@example.com", "Secret123", "main");
        ((TabHost) client.findViewById(android.R.id.tabhost)).setCurrentTabByTag("shop");
        // Pending transactions are run so the shop fragment exists before the screen is left.
        client.getSupportFragmentManager().executePendingTransactions();
        ShopFragment shop = (ShopFragment) client.getSupportFragmentManager().findFragmentByTag("shop");
        // the player leaves at once; the ads reply comes after
        client.finish();
        // After finish, the controller takes the screen through pause, stop and destroy.
        controller.pause().stop().destroy();
        // Draining lets the ads reply arrive after the screen is gone.
        drain();
        // No auto scroll thread was started for the shop that was left.
        assertNull(shop.mAutoThread);
    }

    @Test
    public void withNoShopAdsOnlyShowMoreShowsAndOpensTheStoreSearch() {
        // the UAT section holds only a "Game" ad
        UplayClientActivity client = open("UAT", "player@example.com", "Secret123", "shop");
        shop(client);

        // The show-more button shows, and the pager frame does not.
        assertEquals(View.VISIBLE, client.findViewById(R.id.g_showmore).getVisibility());
        assertNotEquals(View.VISIBLE, client.findViewById(R.id.shopsFrm).getVisibility());
        client.findViewById(R.id.g_showmore).performClick();
        // The button opens a store search by publisher.
        assertEquals("market://search?q=pub:Example Publisher", shadowOf(client).getNextStartedActivity().getDataString());
    }
}
