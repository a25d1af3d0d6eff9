/*
 * Exercises a friend's profile screen as opened from a Friends tab row. A row click records a
 * start-for-result intent on the host, and the test builds the profile activity from that intent
 * itself. It then checks the loaded counts, the last action and its image, and the unfriend flow
 * back to the list and to the server. A second test recreates the profile screen mid-load and
 * checks that the restored fragment still reaches its later steps.
 */
package com.seldato.client.friends.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.seldato.client.HostedTabTest;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.client.friends.FriendsListFragment;
import com.seldato.services.FriendsService;
import com.uplaysdklib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

/** A friend's profile, opened from a row of the Friends tab, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendProfileTest extends HostedTabTest {

    /**
     * Reads the text of a TextView found by id anywhere in an activity.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void rowOpensProfileWithCountsAndRemoveDropsThatFriendOnServer() {
        // the player's own profile shows first and loads the games that a friend's profile names
        openTab("player@example.com", "Secret123", "main");
        waitFor("the profile's games", () -> text(host, R.id.rewDescLbl).length() > 0);
        FriendsListFragment friends = (FriendsListFragment) showTab("friends");
        ListView list = friends.getListView();
        waitFor("the friends rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        // Robolectric records the started activity instead of running it, so the profile screen is
        // built from the captured intent.
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        UplayGeneralActivity screen = Robolectric.buildActivity(UplayGeneralActivity.class, asked.intent).setup().get();
        // Counts and the last action arrive separately, so each is awaited before the assertions.
        waitFor("the counts", () -> text(screen, R.id.actLbl).length() > 0);
        waitFor("the last action", () -> text(screen, R.id.actTitleLbl).length() > 0);
        assertEquals("RivalTwo", text(screen, R.id.usernameLbl));
        // One action, no reward and one game for the seeded friend.
        assertEquals("1", text(screen, R.id.actLbl));
        assertEquals("0", text(screen, R.id.rewLbl));
        assertEquals("1", text(screen, R.id.gameLbl));
        assertEquals("First ride", text(screen, R.id.actTitleLbl));
        assertEquals("Game", text(screen, R.id.actDescLbl));
        showsServerImage(() -> screen.findViewById(R.id.lastActionImg), 0xffe67e22);

        screen.findViewById(R.id.removeFriendBtn).performClick();
        // Idling the main looper lets the confirmation dialog open before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.ip_Unfriend), shadowOf(ask).getMessage().toString());
        // Confirming sets result code 400 on the profile screen, which is checked next.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, shadowOf(screen).getResultCode());
        // The result is handed back to the host by hand so the Friends list drops the row; with
        // one friend seeded, the list becomes empty.
        shadowOf(host).receiveResult(asked.intent, 400, shadowOf(screen).getResultIntent());
        assertEquals(0, list.getAdapter().getCount());
        // The server is queried anew on each poll until no relationship named RivalTwo is left.
        waitFor("the server to drop the friend", () -> {
            for (HashMap<String, Object> each : new FriendsService().getRelationshipsWithPresenceByToken("")) {
                if ("RivalTwo".equals(each.get("nameOnPlatform"))) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void profileRestoredBeforeItsLastStepKeepsTheFriendsLastGame() {
        FriendsListFragment friends = (FriendsListFragment) openTab("player@example.com", "Secret123", "friends");
        ListView list = friends.getListView();
        waitFor("the friends rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        ActivityController<UplayGeneralActivity> screen = Robolectric.buildActivity(UplayGeneralActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup();
        // the screen is recreated while the first step still loads
        screen.recreate();
        // The fragment manager's private list of added fragments is read by reflection to reach
        // the fragment that the recreated screen restored, taken as its first entry.
        List<Fragment> added = ReflectionHelpers.getField(screen.get().getSupportFragmentManager(), "mAdded");
        FriendProfileFragment restored = (FriendProfileFragment) added.get(0);
        // Waits until the restored profile is past step 2, after which the friend's last game date
        // must be filled.
        waitFor("the last step", () -> restored.mProfile.getStep() > 2);
        assertTrue(restored.mProfile.getLastGameDate().length() > 0);
    }
}
