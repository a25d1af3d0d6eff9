/*
 * Runs the Friends tab's Requests view and the friends service against the shared server: one
 * account sends a request from the search screen, the other sees it and clears it, and the
 * service's calls are checked with and without a callback. Loads and reloads end on background
 * threads, so the tests poll the fragment's package-visible data and adapter with waitFor.
 */
package com.seldato.client.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldato.client.HostedTabTest;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.client.friends.search.FriendsSearchFragment;
import com.seldato.general.UplayData;
import com.seldato.services.FriendsService;
import com.uplaysdklib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/** The Requests view of the Friends tab and the timed reload, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestsTest extends HostedTabTest {
    /**
     * Id of the account the tests request, accept and clear friendship with through the service.
     */
    private static final String NEWBIE = "a0000000-0000-4000-8000-000000000003";

    private FriendsListFragment openFriends(String user, String password) {
        FriendsListFragment friends = (FriendsListFragment) openTab(user, password, "friends");
        // mData stays null until the tab's first load ends, so the wait guarantees a list to read.
        waitFor("the friends", () -> friends.mData != null);
        return friends;
    }

    private static String name(FriendsListFragment friends, int row) {
        // Builds a fresh row view from the adapter, so no layout is needed.
        View view = friends.mAdapter.getView(row, null, friends.getListView());
        return ((TextView) view.findViewById(R.id.friend_item_title)).getText().toString();
    }

    /** Clicks the decline/cancel button of a row, and waits for the reload the server's answer brings. */
    private static void clear(FriendsListFragment friends, int row) {
        List<HashMap<String, Object>> before = friends.mData;
        // The pid is read before the click so the wait can check that this entry has left the
        // list.
        Object pid = ((HashMap<?, ?>) friends.mAdapter.getItem(row)).get("pid");
        // The row's clear button has id row plus 20000, so row 1 is cleared by the view with id
        // 20001.
        friends.mAdapter.getView(row, null, friends.getListView()).findViewById(row + 20000).performClick();
        // a reload begun before the click may still bring the request back; the one after the answer drops it
        waitFor("the reload after the removal", () -> friends.mData != before
                && friends.mData.stream().noneMatch(each -> pid.equals(each.get("pid"))));
    }

    @Test
    public void requestFromSearchIsSeenByTheOtherAccountThenDeclinedAndCancelled() throws Exception {
        // RivalTwo asks NewbieThree from the search screen
        View tab = openFriends("rival@example.com", "Secret456").getView();
        tab.findViewById(R.id.searchBtn).performClick();
        // The search screen is started for a result from the main screen, so it is read from the
        // host's recorded starts.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        ActivityController<UplayGeneralActivity> search = Robolectric.buildActivity(UplayGeneralActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        FriendsSearchFragment fragment = (FriendsSearchFragment) search.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        EditText field = (EditText) fragment.getView().findViewById(R.id.searchText);
        field.setText("NewbieThree");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView list = (ListView) fragment.getView().findViewById(R.id.searchResultList);
        waitFor("the search result", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && "NewbieThree".equals(((HashMap<?, ?>) list.getAdapter().getItem(0)).get("nameOnPlatform")));
        // The accept button on the first search result sends the request; the search screen
        // finishes once the server answers.
        list.getAdapter().getView(0, null, null).findViewById(R.id.acceptBtn).performClick();
        waitFor("the request", () -> search.get().isFinishing());
        search.pause().stop().destroy();

        // close RivalTwo's main screen, log in as NewbieThree and open its Requests view
        Field controller = HostedTabTest.class.getDeclaredField("hostController");
        controller.setAccessible(true);
        host.finish();
        ((ActivityController<?>) controller.get(this)).pause().stop().destroy();
        // Removing the catalogue keys makes the next login wait for the keys written for the new
        // account rather than finding the old ones.
        prefs.edit().remove("UplayActionsDict").remove("UplayRewardsDict").commit();
        FriendsListFragment friends = openFriends("newbie@example.com", "Secret789");
        RadioButton requests = (RadioButton) friends.mSegmentedControl.findViewById(R.id.option2);
        requests.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One received request adds the suffix " (1)" to the Requests label.
        assertEquals(game.getString(R.string.ip_Requests) + " (1)", requests.getText().toString());
        // Row 2 is the sent-requests heading; rows 1 and 3 hold the two requests.
        assertEquals(4, friends.mAdapter.getCount());
        assertEquals("RivalTwo", name(friends, 1));
        assertEquals(game.getString(R.string.ip_RequestsSent), ((TextView) friends.mAdapter.getView(2, null, null)).getText().toString());
        assertEquals("PlayerOne", name(friends, 3));

        clear(friends, 1);
        // Clearing the received request drops the count suffix and leaves one entry.
        assertEquals(game.getString(R.string.ip_Requests), requests.getText().toString());
        assertEquals(1, friends.mData.size());
        clear(friends, 3);
        assertEquals(0, friends.mData.size());
        // After the last entry is cleared the server holds no relationships for this account
        // either.
        assertTrue(new FriendsService().getRelationshipsWithPresenceByToken("").isEmpty());
    }

    @Test
    public void friendshipCallsWithoutCallbackReturnTheirOutcome() {
        login("player@example.com", "Secret123");
        FriendsService service = new FriendsService();
        // With no callback set, each call returns its outcome directly; an unknown id is refused.
        assertTrue(service.acceptFriendship("", NEWBIE));
        assertTrue(service.clearFriendship("", NEWBIE));
        assertTrue(service.requestFriendship("", NEWBIE));
        assertFalse(service.requestFriendship("", "NoSuchRider"));
    }

    @Test
    public void friendRequestAnsweredWithAWebPageIsInvalid() {
        login("player@example.com", "Secret123");
        // Pointing the services URL at a web page makes the answer to the request unreadable,
        // which the callback reports as INVALID.
        UplayData.INSTANCE.ubiServicesUrl = server.getBase() + "/portal.html?";
        String[] answer = new String[1];
        FriendsService service = new FriendsService();
        // A one-element array gives the lambda a slot it can write the answer type into.
        service.setCallback((type, response) -> answer[0] = type);
        service.requestFriendship("", NEWBIE);
        waitFor("the answer", () -> answer[0] != null);
        assertEquals("INVALID", answer[0]);
    }

    @Test
    public void timerRefreshReloadsTheList() {
        FriendsListFragment friends = openFriends("player@example.com", "Secret123");
        assertEquals(1, friends.mAdapter.getCount());
        // PlayerOne accepts NewbieThree's request behind the tab's back
        String[] answer = new String[1];
        FriendsService service = new FriendsService();
        service.setCallback((type, response) -> answer[0] = type);
        // The accept goes through a separate service, so the tab still shows one row until it
        // reloads.
        service.acceptFriendship("", NEWBIE);
        waitFor("the accept", () -> answer[0] != null);
        assertEquals(1, friends.mAdapter.getCount());

        // leaving and coming back runs the timer's first reload after 300 ms
        friends.onPause();
        friends.onResume();
        waitFor("the timed reload", () -> friends.mAdapter.getCount() == 2);
        // The two friends may come in either order, so the row that is not the existing friend is
        // checked.
        assertEquals("NewbieThree", name(friends, 0).equals("RivalTwo") ? name(friends, 1) : name(friends, 0));
    }
}
