package com.seldato.client.win;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldato.client.HostedTabTest;
import com.seldato.general.UplayData;
import com.seldato.services.ProfileService;
import com.uplaysdklib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

/** The Win tab of the SDK's main screen: actions, rewards and redeeming, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WinTabTest extends HostedTabTest {

    private WinListFragment openWin(String user, String password) {
        WinListFragment win = (WinListFragment) openTab(user, password, "win");
        waitFor("the win rows", () -> win.mAdapter != null && win.mAdapter.getCount() > 0);
        return win;
    }

    /** Whether the view and each of its parents within the row are visible. */
    private static boolean shows(View row, int id) {
        // Walks from the found view up through its parents to the row, because a GONE or INVISIBLE
        // ancestor hides a view even when its own flag is VISIBLE. An id missing from the row
        // gives null here, and the loop then throws NullPointerException.
        for (View view = row.findViewById(id); view != row; view = (View) view.getParent()) {
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** The row whose item has this name. */
    private static int rowOf(WinListFragment win, String name) {
        for (int i = 0; i < win.mAdapter.getCount(); i++) {
            if (name.equals(((HashMap<?, ?>) win.mAdapter.getItem(i)).get("Name"))) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static void showRewards(WinListFragment win) {
        ((RadioButton) win.segmentedControl.findViewById(R.id.option2)).performClick();
        // Only reward items carry RewardTypeName, so this waits out the action rows that are still
        // in the adapter just after the click.
        waitFor("the rewards rows", () -> win.mAdapter.getCount() > 0
                && ((HashMap<?, ?>) win.mAdapter.getItem(0)).get("RewardTypeName") != null);
    }

    @Test
    public void actionsShowCompletedStateAndTooFewUnitsCannotRedeem() {
        WinListFragment win = openWin("rival@example.com", "Secret456");
        // The rival's balance of 20 is read from the SDK's shared state that login filled.
        assertEquals("20", UplayData.INSTANCE.accountBalance);
        assertEquals(win.getString(R.string.fw_actions), ((TextView) win.segmentedControl.findViewById(R.id.option1)).getText());
        assertEquals(win.getString(R.string.fw_rewards), ((TextView) win.segmentedControl.findViewById(R.id.option2)).getText());
        View open = win.mAdapter.getView(rowOf(win, "Ten wins"), null, win.getListView());
        assertTrue(shows(open, R.id.noncompleted_section));
        assertTrue(shows(open, R.id.list_item_value));
        // Ten wins is not completed for this account, so its row shows the 25 units it is worth.
        assertEquals("25", ((TextView) open.findViewById(R.id.list_item_value)).getText().toString());
        // a completed action in a recycled row hides the value that the row held
        View done = win.mAdapter.getView(rowOf(win, "First ride"), open, win.getListView());
        assertTrue(shows(done, R.id.completed_section));
        assertFalse(shows(done, R.id.list_item_value));

        showRewards(win);
        View wallpaper = win.mAdapter.getView(rowOf(win, "Wallpaper"), null, win.getListView());
        assertTrue(shows(wallpaper, R.id.noncompleted_section));
        // Wallpaper costs more than the 20 units held, so the click opens a notice with its
        // negative button hidden rather than a yes/no confirmation.
        wallpaper.findViewById(R.id.redeemBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(win.getString(R.string.Reward_Notenoughunits), shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void redeemMarksRewardPurchasedAndLowersBalanceOnServer() {
        WinListFragment win = openWin("player@example.com", "Secret123");
        showRewards(win);
        int sticker = rowOf(win, "Sticker");
        // The player starts with 150 units and Sticker costs 40, as WinRewardsTest shows, so the
        // redeem should land at 110.
        win.mAdapter.getView(sticker, null, win.getListView()).findViewById(R.id.redeemBtn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(win.getString(R.string.ip_RedeemYourRewardTitle), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The cached balance changes after the server replies, so this polls for it.
        waitFor("the redeem", () -> "110".equals(UplayData.INSTANCE.accountBalance));
        // A fresh row (null convertView) reads the item's new purchased state instead of the view
        // drawn before the redeem.
        assertTrue(shows(win.mAdapter.getView(sticker, null, win.getListView()), R.id.completed_section));
        assertEquals("110", new ProfileService().getAccountBalance(prefs.getString("userGUID", ""),
                prefs.getString("userToken", "")));

        // a purchased reward row shows its info
        win.onListItemClick(win.getListView(), null, sticker, 0);
        // The fragment gets a null view here, so the dialog it opens depends only on the position
        // sticker.
        assertEquals(win.getString(R.string.ip_RewardAlreadyPurchasedDownloadMessageInGame),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
