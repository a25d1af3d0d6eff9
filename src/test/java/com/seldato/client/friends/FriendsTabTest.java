/*
 * Checks the Friends tab end to end. Each test logs in as the seeded player, opens the tab through
 * the inherited host helpers and waits for the list adapter to have rows. It then drives the
 * fragment's segment control, row buttons and activity results, and reads both its adapter and its
 * cached mData rows. The seeded data holds one friend and one received request, so the Friends
 * view shows one row while mData holds two.
 */
package com.seldato.client.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldato.client.HostedTabTest;
import com.uplaysdklib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/** The Friends tab of the SDK's main screen, opened as the game opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest extends HostedTabTest {
    /**
     * pid of the RivalTwo friend; the unfriend test uses it to find that friend's row position.
     */
    private static final String RIVAL = "a0000000-0000-4000-8000-000000000002";

    private FriendsListFragment openFriends() {
        FriendsListFragment friends = (FriendsListFragment) openTab("player@example.com", "Secret123", "friends");
        // The null check comes first so the condition can be evaluated before the adapter exists.
        waitFor("the friends rows", () -> friends.mAdapter != null && friends.mAdapter.getCount() > 0);
        // showing the tab reloads the list: let that reload end before the steps
        drain();
        return friends;
    }

    /**
     * Reads the text of a TextView found by id inside a row view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void friendsTabListsSeededFriendWithGameAndLastSeen() {
        FriendsListFragment friends = openFriends();
        assertEquals(1, friends.mAdapter.getCount());
        View row = friends.mAdapter.getView(0, null, friends.getListView());
        assertEquals("RivalTwo", text(row, R.id.friend_item_title));
        assertEquals("Game", text(row, R.id.list_item_description));
        // The last-seen text only has to be non-empty, so any wording of the time passes.
        assertTrue(text(row, R.id.list_item_visit).length() > 0);
    }

    @Test
    public void acceptedRequestMovesIntoFriendsOnBothSides() {
        FriendsListFragment friends = openFriends();
        RadioButton requests = (RadioButton) friends.mSegmentedControl.findViewById(R.id.option2);
        requests.performClick();
        // the switch reloads the list: let it end, so only the accept's reload follows
        drain();
        // The Requests option's label carries the number of pending requests, one here.
        assertEquals(game.getString(R.string.ip_Requests) + " (1)", requests.getText().toString());
        // Position 0 of the requests list is the section header, a bare TextView, so the request
        // row itself sits at position 1.
        assertEquals(game.getString(R.string.ip_RequestsReceived), ((TextView) friends.mAdapter.getView(0, null, null)).getText().toString());
        View row = friends.mAdapter.getView(1, null, friends.getListView());
        assertEquals("NewbieThree", text(row, R.id.friend_item_title));

        // Keeps the old list object, because the reload is detected by mData being replaced rather
        // than by its content changing.
        List<HashMap<String, Object>> before = friends.mData;
        // The view with id 10001 in the request row is the accept control the test clicks.
        row.findViewById(10001).performClick();
        // at once the row leaves the received section
        assertEquals("Friends", before.get(1).get("state"));
        waitFor("the reload after the accept", () -> friends.mData != before);
        for (HashMap<String, Object> each : friends.mData) {
            assertEquals("Friends", each.get("state"));
        }
        // Two rows remain, RivalTwo and the accepted NewbieThree, and both are now friends.
        assertEquals(2, friends.mData.size());
    }

    @Test
    public void unfriendResultDropsThatFriendAndNotTheFirst() {
        FriendsListFragment friends = openFriends();
        // another friend ahead of the unfriended one in the cached rows
        HashMap<String, Object> other = new HashMap<String, Object>();
        other.put("pid", "someone-else");
        other.put("state", "Friends");
        other.put("nameOnPlatform", "Other");
        // The extra row is inserted at position 0 so another friend comes before the rival, and
        // the adapter is refreshed with the same list.
        friends.mData.add(0, other);
        friends.mAdapter.setData(friends.mData);
        // The adapter may order rows differently from mData, so the rival's position is read back
        // from the adapter: 0 if its first item has the rival's pid, otherwise 1.
        int rival = ((String) ((HashMap<?, ?>) friends.mAdapter.getItem(0)).get("pid")).equals(RIVAL) ? 0 : 1;

        // The request code is the rival's row position, and 400 is the result code the profile
        // screen sets on unfriend, as FriendProfileTest checks.
        friends.onActivityResult(rival, 400, null);

        // mData held the rival, the received request and the added row, three in all; dropping
        // only the rival leaves two, with the added row still first.
        assertEquals(2, friends.mData.size());
        assertEquals("someone-else", friends.mData.get(0).get("pid"));
        assertEquals("PendingReceivedInvite", friends.mData.get(1).get("state"));
    }

    @Test
    public void friendsViewShowsTheSameListOnItsOwn() {
        login("player@example.com", "Secret123");
        FriendsView view = Robolectric.buildActivity(FriendsView.class).setup().get();
        // FriendsView hosts the list fragment directly in its content view, without the tab host.
        FriendsListFragment friends = (FriendsListFragment) view.getSupportFragmentManager().findFragmentById(android.R.id.content);
        waitFor("the friends rows", () -> friends.mAdapter.getCount() > 0);
        assertEquals("RivalTwo", text(friends.mAdapter.getView(0, null, friends.getListView()), R.id.friend_item_title));
    }
}
