/*
 * Tests friend search as the newbie account. openSearch waits for the Friends list to load its
 * relations, clicks the search button and builds the search screen from the recorded intent,
 * keeping its controller and activity in fields for recreation. The search helper types a name,
 * submits it with Enter and waits for that exact name in the first result row. The tests check the
 * relation shown on each row, sending a request, searching after a rebuilt view or a recreated
 * screen, and refusing an invalid name.
 */
package com.seldato.client.friends.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

/** Friend search, opened from the Friends tab, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendSearchTest extends HostedTabTest {
    /**
     * pid of RivalTwo, expected in the friendAdded extra and in the server's relationships once
     * the request is sent.
     */
    private static final String RIVAL = "a0000000-0000-4000-8000-000000000002";

    /**
     * Set by openSearch and replaced on recreation; tests read result codes and strings from it.
     */
    private UplayGeneralActivity screen;
    private ActivityController<UplayGeneralActivity> controller;

    private FriendsSearchFragment openSearch() {
        FriendsListFragment friends = (FriendsListFragment) openTab("newbie@example.com", "Secret789", "friends");
        // the search marks each result by the relations this list has loaded
        waitFor("the relations", () -> friends.getCurrentFriendsList() != null);
        View tab = friends.getView();
        tab.findViewById(R.id.searchBtn).performClick();
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        // The started activity is only recorded, so the search screen is built from its intent;
        // the controller is kept for recreate.
        controller = Robolectric.buildActivity(UplayGeneralActivity.class, started).setup();
        screen = controller.get();
        // Idling lets the fragment transaction run so the fragment is in its container before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (FriendsSearchFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View search(FriendsSearchFragment fragment, String name) {
        EditText field = (EditText) fragment.getView().findViewById(R.id.searchText);
        field.setText(name);
        // Only a key-down Enter event is sent, and it submits the search.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Matching the first row's name, not just a non-empty list, keeps a result from an earlier
        // search from ending the wait.
        waitFor("the search result", () -> fragment.mAdapter.getCount() > 0
                && name.equals(((HashMap<?, ?>) fragment.mAdapter.getItem(0)).get("nameOnPlatform")));
        // Binds row 0 into a new view, with no recycled view and no parent.
        return fragment.mAdapter.getView(0, null, null);
    }

    @Test
    public void searchShowsRelationAndAddSendsRequest() {
        FriendsSearchFragment fragment = openSearch();

        View player = search(fragment, "PlayerOne");
        // This account has already sent PlayerOne a request, so the row hides the add button and
        // shows the sent status.
        assertEquals(View.GONE, player.findViewById(R.id.acceptBtn).getVisibility());
        assertEquals(screen.getString(R.string.ip_RequestsSent),
                ((TextView) player.findViewById(R.id.friend_status)).getText().toString());

        // The PlayerOne row data is kept before the next search replaces the adapter's items.
        HashMap<String, Object> playerRow = fragment.mAdapter.getItem(0);
        View rival = search(fragment, "RivalTwo");
        // There is no relation with RivalTwo yet, so the add button shows.
        assertEquals(View.VISIBLE, rival.findViewById(R.id.acceptBtn).getVisibility());
        rival.findViewById(R.id.acceptBtn).performClick();
        // another row is bound before the request ends
        fragment.mAdapter.getFriendCellView(player, playerRow, 1);
        // The screen finishes once the request succeeds, with result code 222 and the added pid as
        // an extra.
        waitFor("the request", () -> screen.isFinishing());
        assertEquals(222, shadowOf(screen).getResultCode());
        assertEquals(RIVAL, shadowOf(screen).getResultIntent().getStringExtra("friendAdded"));
        String state = null;
        // The server's relationships are scanned for the rival's pid, and the last match sets the
        // state.
        for (HashMap<String, Object> each : new FriendsService().getRelationshipsWithPresenceByToken("")) {
            if (RIVAL.equals(each.get("pid"))) {
                state = (String) each.get("state");
            }
        }
        assertEquals("PendingSentInvite", state);
    }

    @Test
    public void searchAfterTheViewIsRebuiltRunsTheNewName() {
        FriendsSearchFragment fragment = openSearch();
        search(fragment, "PlayerOne");
        // the view goes and comes back while the fragment and its loader stay
        screen.getSupportFragmentManager().beginTransaction().detach(fragment).commit();
        screen.getSupportFragmentManager().executePendingTransactions();
        screen.getSupportFragmentManager().beginTransaction().attach(fragment).commit();
        screen.getSupportFragmentManager().executePendingTransactions();
        drain();
        // The wait inside search fails unless the rebuilt view still runs a fresh search for
        // RivalTwo.
        search(fragment, "RivalTwo");
    }

    @Test
    public void recreatedSearchStillMarksTheRelations() {
        openSearch();
        drain();
        // Recreation builds a new activity and restores the fragment, so the fragment is looked up
        // again in the container.
        screen = controller.recreate().get();
        View player = search((FriendsSearchFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container), "PlayerOne");
        // The sent status still shows, so the relations are still available after recreation.
        assertEquals(screen.getString(R.string.ip_RequestsSent),
                ((TextView) player.findViewById(R.id.friend_status)).getText().toString());
    }

    @Test
    public void invalidNameAlertsAndDoesNotSearch() {
        FriendsSearchFragment fragment = openSearch();
        EditText field = (EditText) fragment.getView().findViewById(R.id.searchText);
        // A name containing a space and a '!' is refused before any search runs.
        field.setText("a b!");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(screen.getString(R.string.Title_Error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The adapter stays empty, so no search ran.
        assertEquals(0, fragment.mAdapter.getCount());
    }
}
