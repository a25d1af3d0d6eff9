/*
 * Tests the in-game calls of InGameSharedMethods and the services behind them against an
 * AccountServer. The game activity, prefs, server and the login and Facebook sign-in helpers come
 * from HostedTabTest. Before each test a receiver records the SDK's local broadcast actions in
 * order, and collect appends every async result to results. waitFor polls those lists or prefs
 * until a step finishes. Most tests log in first, then check what was stored in SharedPreferences,
 * what the toast overlay shows, and what the server now reports through WinService or
 * ProfileService. The last tests check XML parsing and how UplayData builds its service URLs from
 * the server property.
 */
package com.seldato;

import static com.seldato.client.HostedTabTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.LocalGraph;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.seldato.client.HostedTabTest;
import com.seldato.client.login.UplayLoginActivity;
import com.seldato.general.UplayData;
import com.seldato.general.tos.TOSLoader;
import com.seldato.services.CreateAccountService;
import com.seldato.services.ProfileService;
import com.seldato.services.WinService;
import com.seldato.services.parsers.ProfileServiceParser;
import com.seldato.services.responses.CreateAccountServiceResponse;
import com.calranor.redlynx.servers.AccountServer;
import com.uplaysdklib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The game's calls into the account SDK, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameApiTest extends HostedTabTest {
    /**
     * The GUID the server gives the logged-in player; getUserGUID and the balance queries are
     * checked against it.
     */
    private static final String PLAYER = "a0000000-0000-4000-8000-000000000001";

    /**
     * Actions in arrival order; tests check membership, because other broadcasts may come before
     * the one awaited.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private final List<Object> results = new ArrayList<Object>();
    /**
     * Every InGameResponse result lands here, so tests clear the list before an async call whose
     * result they want first.
     */
    private final InGameSharedMethods.InGameResponse collect = new InGameSharedMethods.InGameResponse() {
        @Override
        public void onResult(Object result) {
            results.add(result);
        }
    };

    @Before
    public void listenToBroadcasts() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"UplayAuthenticationSuccess", "UplayAuthenticationFailure",
                "UplaySavedActionsDidSubmit", "UplayUserDidLogout"}) {
            filter.addAction(action);
        }
        // Registered on the game's context before each test, so broadcasts from the test's first
        // call are already caught.
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void configure(String gameCode) {
        // Switches the game code; the catalogues of actions and rewards differ per code, e.g.
        // GAME2 has one of each.
        InGameSharedMethods.setGameAppDelegate(game, "ANDROID", gameCode, "genome-id", "PROD");
    }

    /**
     * Asks the server directly, via WinService for GAME1 and the stored GUID and token, and
     * returns the first platform entry of the action with that code. It returns null when no
     * action matches, and missing prefs are sent as empty strings.
     */
    private Map<String, String> serverAction(String code) {
        WinService win = new WinService("ANDROID", "GAME1");
        for (HashMap<String, Object> action : win.getWinData("Actions", prefs.getString("userGUID", ""),
                prefs.getString("userToken", ""), true, false)) {
            if (code.equals(action.get("Code"))) {
                @SuppressWarnings("unchecked")
                Map<String, String> platform = ((List<Map<String, String>>) action.get("Platforms")).get(0);
                return platform;
            }
        }
        return null;
    }

    private static String overlayText(int id) {
        // Reads the latest toast, so it only sees the overlay shown most recently.
        View view = ShadowToast.getLatestToast().getView();
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void loginFromGameStoresSessionSyncsAndLogsInAgainFromStoredCredentials() {
        login("player@example.com", "Secret123");

        assertEquals("player@example.com", prefs.getString("userEmail", ""));
        assertEquals("player_one", InGameSharedMethods.getUsername());
        assertEquals(PLAYER, InGameSharedMethods.getUserGUID());
        assertFalse(InGameSharedMethods.getTicket().isEmpty());
        assertFalse(prefs.getString("SessionId", "").isEmpty());
        assertTrue(InGameSharedMethods.isLoggedIn());
        assertTrue(InGameSharedMethods.canAutoLogin());
        passwordKeptEncrypted("Secret123");
        // The account has logged in before, so this login does not set the welcome flag.
        assertFalse("a later login is no welcome", UplayData.INSTANCE.isWelcome);
        assertEquals("First ride", InGameSharedMethods.getSavedActionsInfo().get(0).get("Name"));
        assertEquals("act_ten_wins", InGameSharedMethods.getSavedActionsInfo().get(1).get("Key"));
        HashMap<String, String> wallpaper = InGameSharedMethods.getSavedRewardsInfo().get(0);
        assertEquals("true", wallpaper.get("Purchased"));
        // The reward URL is built on the server's base, so rewards are fetched from the running
        // server.
        assertEquals(server.getBase() + "/rewards/wallpaper.png", wallpaper.get("Url"));

        String firstTicket = InGameSharedMethods.getTicket();
        // A second login from the stored credentials must get a new ticket and end idle, with the
        // overlay showing the profile name.
        InGameSharedMethods.startLoginMethods();
        waitFor("the login broadcast", () -> broadcasts.contains("UplayAuthenticationSuccess"));
        assertEquals("UplayIdle", UplayData.INSTANCE.currentAction);
        assertFalse(firstTicket.equals(InGameSharedMethods.getTicket()));
        passwordKeptEncrypted("Secret123");
        assertEquals(game.getString(R.string.ip_InGameLoginOverlayTitle), overlayText(R.id.overlayTitle));
        assertEquals("PlayerOne", overlayText(R.id.overlayDescription));
    }

    @Test
    public void firstLoginIsWelcomedOnce() {
        // GAME2's player has never logged in, so this is a first login.
        configure("GAME2");
        login("newbie_three", "Secret789");

        assertTrue(UplayData.INSTANCE.isWelcome);
        assertEquals("true", prefs.getString("WELCOME_USER_FIRST", ""));
        // exactly one action and one reward in this game's catalogue
        assertEquals(1, InGameSharedMethods.getSavedActionsInfo().size());
        assertEquals("act_hello", InGameSharedMethods.getSavedActionsInfo().get(0).get("Key"));
        assertEquals(1, InGameSharedMethods.getSavedRewardsInfo().size());
        assertEquals("false", InGameSharedMethods.getSavedRewardsInfo().get(0).get("Purchased"));
        // A passive action with a known key shows its name in the overlay right away.
        InGameSharedMethods.startPassiveActionMethodsWithKey("act_hello");
        assertEquals("Hello", overlayText(R.id.overlayDescription));
    }

    @Test
    public void wrongStoredPasswordBroadcastsFailureAndOpensLogin() {
        // Stored credentials with a bad password make auto-login fail, broadcast failure and open
        // the login screen.
        prefs.edit().putString("userEmail", "player@example.com").putString("password", "wrong").commit();

        InGameSharedMethods.startLoginMethods();
        waitFor("the failure broadcast", () -> broadcasts.contains("UplayAuthenticationFailure"));

        assertFalse(InGameSharedMethods.isLoggedIn());
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(UplayLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void facebookLoginOfLinkedUserStoresSessionAndWelcomes() {
        InGameSharedMethods.onStartFbLogin(collect);
        signInToFacebook();
        waitFor("the Facebook login", () -> !results.isEmpty());

        assertEquals("WELCOME_USER_COMPLETED", results.get(0));
        assertEquals(Session.getActiveSession().getAccessToken(), InGameSharedMethods.getFbAccessToken());
        assertEquals(PLAYER, InGameSharedMethods.getUserGUID());
        assertEquals("player_one", InGameSharedMethods.getUsername());
        assertFalse(prefs.getString("SessionId", "").isEmpty());
        assertTrue(InGameSharedMethods.isLoggedIn());
        waitFor("the synced catalogues", () -> prefs.contains("UplayActionsDict") && prefs.contains("UplayRewardsDict"));
    }

    @Test
    public void cancelledFacebookAutoLoginEndsSoALaterLoginStarts() {
        // A stored Facebook token makes startLoginMethods start the Facebook login activity for a
        // result.
        prefs.edit().putString("fbAccessToken", "earlier-token").commit();
        InGameSharedMethods.startLoginMethods();
        ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        LoginActivity facebook = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
        // The second dialog button cancels; its result code and intent are passed back to the game
        // as the platform would.
        facebook.findViewById(android.R.id.button2).performClick();
        shadowOf(game).receiveResult(asked.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());

        waitFor("the failure broadcast", () -> broadcasts.contains("UplayAuthenticationFailure"));
        // The failure must leave the state idle, or a later login would not start.
        assertEquals("UplayIdle", UplayData.INSTANCE.currentAction);
    }

    @Test
    public void facebookLoginOfUnlinkedUserGetsNotLinked() throws Exception {
        String linked = LocalGraph.user.getString("id");
        // Points the Facebook user at an id the account server has not linked; finally restores it
        // even if the wait fails.
        LocalGraph.user.put("id", "100009");
        try {
            InGameSharedMethods.onStartFbLogin(collect);
            signInToFacebook();
            waitFor("the Facebook login", () -> !results.isEmpty());
        } finally {
            LocalGraph.user.put("id", linked);
        }
        assertEquals("AUTHENTICATION_NOT_LINK", results.get(0));
        assertFalse(InGameSharedMethods.isLoggedIn());
    }

    @Test
    public void logoutEndsServerSessionAndClearsStoredOne() {
        login("player@example.com", "Secret123");
        String token = InGameSharedMethods.getUserToken();
        ProfileService profile = new ProfileService();
        assertEquals("150", profile.getAccountBalance(PLAYER, token));

        InGameSharedMethods.forceUplayLogout();

        waitFor("the logout broadcast", () -> broadcasts.contains("UplayUserDidLogout"));
        assertFalse(InGameSharedMethods.isLoggedIn());
        assertFalse(InGameSharedMethods.canAutoLogin());
        assertNull(InGameSharedMethods.getSavedActionsInfo());
        assertNull(UplayData.INSTANCE.actions);
        // The saved token keeps working until the server ends the session, so the wait polls until
        // the balance query returns null.
        waitFor("the server to end the session", () -> profile.getAccountBalance(PLAYER, token) == null);
    }

    @Test
    public void actionKeyIsSavedShownAndSubmitted() {
        login("player@example.com", "Secret123");
        assertEquals("false", serverAction("ACT2").get("Completed"));

        InGameSharedMethods.startActionMethodsWithKey("act_ten_wins");

        assertTrue(prefs.getString("savedUplayActionsDict", "").contains("act_ten_wins"));
        assertEquals(game.getString(R.string.ip_InGameActionOverlayTitle), overlayText(R.id.overlayTitle));
        assertEquals("Ten wins", overlayText(R.id.overlayDescription));
        // The overlay shows the action's units, and the server adds them to the balance once it is
        // submitted.
        assertEquals("25", overlayText(R.id.overlayUnits));
        waitFor("the submit broadcast", () -> broadcasts.contains("UplaySavedActionsDidSubmit"));
        assertEquals("true", serverAction("ACT2").get("Completed"));
        assertEquals("175", new ProfileService().getAccountBalance(PLAYER, InGameSharedMethods.getUserToken()));

        InGameSharedMethods.clearAllActionKeys();
        // Clearing removes the whole key from prefs, not just its contents.
        assertFalse(prefs.contains("savedUplayActionsDict"));
    }

    @Test
    public void offlineActionShowsOfflineOverlayAndIsSubmittedLater() {
        InGameSharedMethods.startPassiveActionMethodsWithKey("act_first_ride");
        InGameSharedMethods.startPassiveActionMethodsWithKey("act_first_ride");

        assertEquals("{\"ActionKeys\":\"act_first_ride\"}", prefs.getString("savedUplayActionsDict", ""));
        // Offline, the overlay shows no action name.
        assertEquals("", overlayText(R.id.overlayDescription));

        login("player@example.com", "Secret123");
        results.clear();
        // Actions saved while offline are sent once a session exists, marking ACT1 completed on
        // the server.
        InGameSharedMethods.submitSavedActionCompleted(collect);
        waitFor("the submit", () -> !results.isEmpty());
        assertEquals("ACTION_SUBMITTED", results.get(0));
        assertEquals("true", serverAction("ACT1").get("Completed"));
    }

    @Test
    public void rewardsFriendsAndSecureUrlComeFromServer() {
        login("player@example.com", "Secret123");
        String rewardUrl = InGameSharedMethods.getSavedRewardsInfo().get(0).get("Url");

        InGameSharedMethods.getSecureRewardUrl(rewardUrl, collect);
        waitFor("the secure URL", () -> !results.isEmpty());
        // The secure URL keeps the reward path under /secure and adds a signature query.
        assertTrue(results.get(0).toString().startsWith(server.getBase() + "/secure/rewards/wallpaper.png?sig="));

        ArrayList<HashMap<String, Object>> friends = InGameSharedMethods.getFriends();
        // Two friends, in server order: one accepted and one pending invite.
        assertEquals(2, friends.size());
        assertEquals("RivalTwo", friends.get(0).get("nameOnPlatform"));
        assertEquals("Friends", friends.get(0).get("state"));
        assertEquals("PendingReceivedInvite", friends.get(1).get("state"));
        results.clear();
        InGameSharedMethods.getFriends(collect);
        waitFor("the friends", () -> !results.isEmpty());
        // The async friends call must give the same list as the synchronous one.
        assertEquals(friends, results.get(0));

        results.clear();
        InGameSharedMethods.getUserRewards(collect);
        waitFor("the rewards", () -> !results.isEmpty());
        assertTrue(results.get(0).toString().contains("REW2"));
    }

    @Test
    public void gameWithoutRewardsAnswersAndKeepsNoneOfAnotherGame() {
        login("player@example.com", "Secret123");
        // Switching to a game without rewards must also clear the rewards stored for the previous
        // game.
        configure("GAME3");
        InGameSharedMethods.getUserRewards(collect);
        waitFor("the rewards", () -> !results.isEmpty());
        assertNull(InGameSharedMethods.getSavedRewardsInfo());
    }

    @Test
    public void purchasedRewardFileIsDownloaded() {
        login("player@example.com", "Secret123");

        InGameSharedMethods.getDownloadSecureRewardUrl(game, InGameSharedMethods.getSavedRewardsInfo().get(0).get("Url"));
        waitFor("the download dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.mob_DownloadableRewardAccess), shadowOf(dialog).getMessage().toString());
        // The download dialog alone is not enough; the file must also exist in the app's files dir
        // with content.
        assertTrue(new File(game.getFilesDir(), "wallpaper.png").length() > 0);
    }

    @Test
    public void overlaysShowTheirTexts() {
        // Each row gives the type, the expected description and the expected units; offline types
        // expect both empty whatever is passed.
        String[][] types = {{"LOGIN", "Name", ""}, {"ACTION", "Name", "5"}, {"ACTION_OFFLINE", "", ""},
                {"ACHIEVEMENT", "Name", "5"}, {"ACHIEVEMENT_OFFLINE", "", ""}};
        for (String[] type : types) {
            // LOGIN is shown without units, so null is passed and an empty units field is
            // expected.
            InGameSharedMethods.showOverlayOfType(type[0], "Name", type[0].equals("LOGIN") ? null : "5");
            assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
            assertEquals(type[0], game.getString(type[0].equals("LOGIN") ? R.string.ip_InGameLoginOverlayTitle
                    : R.string.ip_InGameActionOverlayTitle), overlayText(R.id.overlayTitle));
            // The type is the assertion message, so a failure names the overlay type that broke.
            assertEquals(type[0], type[1], overlayText(R.id.overlayDescription));
            assertEquals(type[0], type[2], overlayText(R.id.overlayUnits));
        }
    }

    @Test
    public void accountWithNonAsciiPasswordIsCreatedAndLogsIn() {
        CreateAccountService service = new CreateAccountService();
        service.setCreateAccountServiceCallback(new CreateAccountServiceResponse() {
            @Override
            public void onCreateAccountTaskComplete(String status, Map<String, Object> data) {
                results.add(status);
            }

            @Override
            public void onValidationTaskComplete(String status, ArrayList<com.seldato.client.createAccount.AccountInfoError> errors) {
            }
        });
        // The password has a non-ASCII letter, which must survive account creation and the later
        // login.
        service.createAccount(service.buildCreateAccountParamters("zoe@example.com", "zoe_rider", "Kärnten-Pass9",
                "US", "30", "legal-key-1", "false", "false"));
        waitFor("the new account", () -> !results.isEmpty());
        assertEquals("CREATE_ACCOUNT_SUCCESS", results.get(0));

        login("zoe_rider", "Kärnten-Pass9");
        assertEquals("zoe_rider", InGameSharedMethods.getUsername());
    }

    @Test
    public void termsLoaderReturnsTermsOrNullWhenTheServerFails() {
        TOSLoader loader = new TOSLoader(game);
        assertEquals("Terms of use: play fair.", loader.loadInBackground().trim());

        // With the server stopped the loader returns null instead of throwing.
        server.stop();
        assertNull(loader.loadInBackground());
        // A running server is put back in the field for whatever runs after this test.
        server = AccountServer.start();
    }

    @Test
    public void prettyPrintedUserSkipsTheKeysOfAnUnlistedElement() {
        // The nested Avatar has its own Id; the parser must keep the user's Id a1 rather than take
        // 77.
        String xml = "<User>\n  <Id>a1</Id>\n  <Avatar>\n    <Id>77</Id>\n  </Avatar>\n  <UserName>PlayerOne</UserName>\n</User>";
        HashMap<String, String> user = new ProfileServiceParser().parseUserResult(xml).get(0);
        assertEquals("a1", user.get("Id"));
        assertEquals("PlayerOne", user.get("UserName"));
    }

    @Test
    public void setUpWithoutEnvironmentModeIsNotUat() {
        // A null environment mode must not be treated as UAT.
        UplayData.INSTANCE.init(game, null, "genome-id", "ANDROID", "GAME1");
        assertFalse(UplayData.INSTANCE.isUAT());
    }

    @Test
    public void productionAdsRequestsGoToTheProductionHost() {
        // Without the property, refreshUrls falls back to the production hosts.
        System.clearProperty(AccountServer.PROPERTY);
        UplayData.INSTANCE.refreshUrls();
        assertEquals(UplayData.INSTANCE.externalServiceUrl, UplayData.INSTANCE.URL_ADS_EXTERNAL);
    }

    @Test
    public void standInSettingReplacesOnlySchemeHostAndPort() {
        // With the property set, only scheme, host and port come from the server, and the service
        // paths are kept.
        assertEquals(server.getBase() + "/", UplayData.INSTANCE.ubiServicesUrl);
        assertEquals(server.getBase() + "/UplayServices/UplayFacade/ProfileServicesFacadeRESTXML.svc/REST/XML/",
                UplayData.INSTANCE.generalServiceUrl);

        System.clearProperty(AccountServer.PROPERTY);
        UplayData.INSTANCE.refreshUrls();
        assertEquals("https://api.vendor.example/", UplayData.INSTANCE.ubiServicesUrl);
        assertNotNull(UplayData.INSTANCE.rewardUrlString);
        assertTrue(UplayData.INSTANCE.rewardUrlString.startsWith("https://cdn.vendor.example/"));
    }
}
