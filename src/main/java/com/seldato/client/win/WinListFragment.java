/*
 * Hosts the list inside a two-tab RadioGroup that switches between "Actions" and "Rewards".
 * onCreateView sets the starting mode and codes before onActivityCreated builds the WinListAdapter
 * with them. Each tab change updates the adapter's mode and restarts loader 0, whose WinListLoader
 * fetches items for the current winMode, pCode and gCode. onLoadFinished hands the rows to the
 * adapter and swaps the progress container for the list. Network reachability gates both the first
 * load and every tab switch, and each tab opening sends a local broadcast.
 */
package com.seldato.client.win;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.seldato.SharedMethods;
import com.seldato.client.UplayClientActivity;
import com.seldato.general.UplayData;
import com.seldato.tools.LogUplay;
import com.uplaysdklib.R;

import java.util.HashMap;
import java.util.List;

public class WinListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<List<HashMap<String, Object>>> {

	View mInternalFrame, mListContainer, mProgressContainer;
	RadioGroup segmentedControl;
	ListView mListView;
	/**
	 * Tracks whether the list container, rather than the progress container, is showing;
	 * setListShown uses it to skip repeated transitions.
	 */
	boolean mListShown;
	String winMode, pCode, gCode;
	WinListAdapter mAdapter;

	public void displayAlert(String alertTitle, String alertMessage) {
		SharedMethods.showAlertError(getActivity(), alertTitle, alertMessage,
				false);
	}

	/**
	 * A missing or empty adapter shows the internal frame with the "no results" text in place of
	 * the list.
	 */
	public void listViewEmptyCheck() {
		if (mAdapter == null || mAdapter.getCount() <= 0) {
			mListView.setVisibility(View.GONE);
			mInternalFrame.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mInternalFrame.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
			
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Prepare the mAdapter for the list
		mAdapter = new WinListAdapter(getActivity(), winMode);
		setListAdapter(mAdapter);
		if (SharedMethods.isReachable(getActivity())) {
			// Prepare the loader. Either re-connect with an existing one, or
			// start a new one.
			setListShown(false);
			// Loader id 0 is the only loader; initLoader reconnects to an existing one after a
			// configuration change instead of fetching again.
			getLoaderManager().initLoader(0, null, this);
		} else {
			// The offline alert appears only on a fresh start, not when the fragment is recreated
			// from saved state.
			if (savedInstanceState == null) {
				SharedMethods.showAlertError(getActivity(), getActivity()
						.getString(R.string.Title_Error),
						getActivity().getString(R.string.ip_NetworkErrorMessage), false);
			}
			segmentedControl.setVisibility(View.VISIBLE);
			mListShown = true;
			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Loader<List<HashMap<String, Object>>> onCreateLoader(int id,
			Bundle args) {
		// Built from the current fields, so a restartLoader after a tab change fetches for the new
		// winMode.
		return new WinListLoader(getActivity(), winMode, pCode, gCode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LogUplay.w("winlist onCreateView", "1");

		View v = inflater.inflate(R.layout.fragment_list, container, false);

		UplayData data = UplayData.INSTANCE;
		mListView = (ListView) v.findViewById(android.R.id.list);

		// Create a progress bar to display while the list loads
		mListContainer = v.findViewById(R.id.listContainer);
		mProgressContainer = v.findViewById(R.id.progressContainer);
		// Starts true so that setListShown(false) in onActivityCreated actually flips the state
		// and shows the progress container.
		mListShown = true;

		// Create a no search results view to display
		// if search results returns it.
		mInternalFrame = v.findViewById(R.id.internalFrame);
		TextView emptyText = (TextView) v.findViewById(R.id.internalEmpty);
		View searchBtn = v.findViewById(R.id.searchBtn);
		emptyText.setText(R.string.ip_noResults);
		// INVISIBLE, so the search button keeps its space in the layout.
		searchBtn.setVisibility(View.INVISIBLE);

		// header
		segmentedControl = (RadioGroup) v.findViewById(R.id.buttongroup);

		// Only the win module gets its own tab backgrounds, icons and text color; other modules
		// keep the layout defaults.
		if (data.uplayModule.equals("UplayModuleWin")) {
			RadioButton option1 = (RadioButton) segmentedControl
					.findViewById(R.id.option1);
			option1.setBackgroundResource(R.drawable.winmodule_segmented);
			option1.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
					.getDrawable(R.drawable.action_win_tab), null, null);
			option1.setTextColor(getResources().getColor(R.color.dark));

			RadioButton option2 = (RadioButton) segmentedControl
					.findViewById(R.id.option2);
			option2.setBackgroundResource(R.drawable.winmodule_segmented);
			option2.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
					.getDrawable(R.drawable.reward_win_tab), null, null);
			option2.setTextColor(getResources().getColor(R.color.dark));
		}

		segmentedControl.check(R.id.option1);
		// The first tab and "Actions" mode are set here, before onActivityCreated creates the
		// adapter with winMode.
		winMode = "Actions";
		uplayActionsDidOpen();
		pCode = data.pCode;
		gCode = data.gCode;

		segmentedControl
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {

						if (SharedMethods.isReachable(getActivity())) {
							RadioButton checkedRadioButton = (RadioButton) group
									.findViewById(checkedId);
							// This puts the value (true/false) into the variable
							boolean isChecked = checkedRadioButton.isChecked();
							// If the radiobutton that has changed in check state is now checked...
							if (!isChecked) {
								return;
							}
							if (checkedId == R.id.option1) {

								winMode = "Actions";
								uplayActionsDidOpen();
							} else if (checkedId == R.id.option2) {
								winMode = "Rewards";
								uplayRewardsDidOpen();
							}
							// The adapter's mode is changed before the reload so rows drawn from
							// the new data use the new layout.
							mAdapter.setWinMode(winMode);
							refreshTableViews();

						} else {
							displayAlert(
									getString(R.string.Title_Error),
									getString(R.string.ip_NetworkErrorMessage));
						}
					}
				});

		// Finished inflating layout
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
		if (winMode.equals("Rewards")) {
			// Row clicks only matter in Rewards mode, where a purchased reward shows the
			// already-redeemed dialog.
			mAdapter.displayPurchasedReward(position);
		}
	}

	@Override
	public void onLoadFinished(Loader<List<HashMap<String, Object>>> loader,
			List<HashMap<String, Object>> list) {
		// Set the new data in the adapter.
		// refresh the TabBarItems
		FragmentActivity activityContext = getActivity();
		((UplayClientActivity) activityContext).refreshActionBar();
		// The action bar and options menu are refreshed on every finished load, since the loader
		// also stores a fresh account balance in UplayData.
		ActivityCompat.invalidateOptionsMenu(activityContext);
		segmentedControl.setVisibility(View.VISIBLE);

		// A null list, as from a load made while offline, reveals the container without touching
		// the adapter, so the previous rows stay.
		if (list == null) {
			mListShown = true;
			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
		} else {
			mAdapter.setData(list);

			// The list should now be shown.
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<HashMap<String, Object>>> loader) {
		// Clear the data in the adapter.
		mAdapter.setData(null);
	}

	public void refreshTableViews() {
		// Throws away the current loader and creates a new one through onCreateLoader.
		getLoaderManager().restartLoader(0, null, this);
	}

	// ===============================================================================
	// Defaults
	// ===============================================================================

	// set the listview shown
	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	// emptyView check
	public void setListShown(boolean shown, boolean animate) {
		// The empty check runs before the early return, so the list or empty frame is updated even
		// when the shown state is unchanged.
		listViewEmptyCheck();

		// Repeated calls with the same state return here, which avoids replaying the fade
		// animations.
		if (mListShown == shown) {
			return;
		}
		mListShown = shown;
		if (shown) {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
			}
			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
			}
			mProgressContainer.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the list container's space in the layout while
			// loading.
			mListContainer.setVisibility(View.INVISIBLE);
		}
	}

	// set the listview shown - no animation
	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	public void uplayActionsDidOpen() {
		// Sent through LocalBroadcastManager, so only receivers in this app get the tab-open
		// events.
		Intent localIntent = new Intent("UplayActionsDidOpen");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
				localIntent);
	}

	public void uplayRewardsDidOpen() {
		Intent localIntent = new Intent("UplayRewardsDidOpen");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
				localIntent);
	}
}
