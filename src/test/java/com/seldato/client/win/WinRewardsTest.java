package com.seldato.client.win;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.RadioButton;

import com.seldato.client.HostedTabTest;
import com.seldato.services.WinService;
import com.uplaysdklib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

/** Rewards of the Win tab: the balance on the main screen after a redeem, and a reward download. */
@RunWith(RobolectricTestRunner.class)
public class WinRewardsTest extends HostedTabTest {

    private WinListFragment openRewards() {
        WinListFragment win = (WinListFragment) openTab("player@example.com", "Secret123", "win");
        // The rows arrive after the tab opens, so without this wait the segment switch below would
        // act on an empty list.
        waitFor("the win rows", () -> win.mAdapter != null && win.mAdapter.getCount() > 0);
        ((RadioButton) win.segmentedControl.findViewById(R.id.option2)).performClick();
        waitFor("the rewards rows", () -> win.mAdapter.getCount() > 0
                && ((HashMap<?, ?>) win.mAdapter.getItem(0)).get("RewardTypeName") != null);
        return win;
    }

    private static View row(WinListFragment win, String name) {
        for (int i = 0; i < win.mAdapter.getCount(); i++) {
            if (name.equals(((HashMap<?, ?>) win.mAdapter.getItem(i)).get("Name"))) {
                // A null convertView makes the adapter inflate a new row for this item alone.
                return win.mAdapter.getView(i, null, win.getListView());
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Whether the main screen's window shows this text (an action bar item shows it as text or tooltip). */
    private static boolean shows(View view, String text) {
        // Depth-first search: a TextView matches on its text or its tooltip, and the loop below
        // recurses into each child of a ViewGroup, stopping at the first match.
        if (view instanceof TextView && (text.equals(String.valueOf(((TextView) view).getText()))
                || text.equals(String.valueOf(view.getTooltipText())))) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void redeemLowersTheBalanceOnTheMainScreen() {
        WinListFragment win = openRewards();
        // Runs the main looper's pending tasks so that the action bar shows the starting balance
        // before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(host.getWindow().getDecorView(), host.getString(R.string.screens_Units, "150")));
        row(win, "Sticker").findViewById(R.id.redeemBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Going from 150 to 110 means the Sticker costs 40 units in the seeded store.
        String after = host.getString(R.string.screens_Units, "110");
        // The new balance appears only after the server call returns, so this polls instead of
        // asserting once.
        waitFor("the lowered balance in the action bar", () -> shows(host.getWindow().getDecorView(), after));
    }

    @Test
    public void refusedRedeemReachesTheCallback() {
        login("player@example.com", "Secret123");
        // A one-slot array lets the callback lambda store the status it receives.
        String[] answer = new String[1];
        WinService service = new WinService("ANDROID", "GAME1");
        service.setWinServiceCallback((status, data) -> answer[0] = status);
        // the 500-unit reward is more than the 150 units the player has
        service.redeem(prefs.getString("userGUID", ""), prefs.getString("userToken", ""), "REW2", false);
        waitFor("the refusal", () -> answer[0] != null);
        assertEquals("Error", answer[0]);
    }

    @Test
    public void downloadOfPurchasedRewardFetchesSecureFileAndShowsDialog() {
        WinListFragment win = openRewards();
        View wallpaper = row(win, "Wallpaper");
        assertEquals(View.VISIBLE, wallpaper.findViewById(R.id.completed_section).getVisibility());
        wallpaper.findViewById(R.id.downloadBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(win.getString(R.string.mob_DownloadableRewardConfirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String access = win.getString(R.string.mob_DownloadableRewardAccess);
        // The identity check keeps the wait from matching the confirm dialog, which stays the
        // latest dialog until the download step opens a new one.
        waitFor("the downloaded reward", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && access.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }
}
