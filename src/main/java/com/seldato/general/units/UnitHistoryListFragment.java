/*
 * onCreateView keeps the progress and empty views and sets the empty text. onActivityCreated
 * installs an adapter that draws rows from maps, and starts the loader only when the network is
 * reachable; otherwise it shows an alert. The loader reads the user id and token from the "UPLAY"
 * preferences and calls the profile service off the main thread. onLoadFinished hides the progress
 * view, refills the adapter and toggles the empty frame.
 */
package com.seldato.general.units;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.seldato.SharedMethods;
import com.seldato.services.ProfileService;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's unit history (ProfileService.getUnitHistory), one row per record: name, date and
 * value. Loads through loader 0, like the other list screens.
 */
public class UnitHistoryListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<HashMap<String, String>>>
{
	ArrayAdapter<HashMap<String, String>> mAdapter;
	View mProgressContainer;
	View mInternalFrame;

	public UnitHistoryListFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		v.findViewById(R.id.buttongroup).setVisibility(View.GONE);
		mProgressContainer = v.findViewById(R.id.progressContainer);
		mInternalFrame = v.findViewById(R.id.internalFrame);
		((TextView) v.findViewById(R.id.internalEmpty)).setText(R.string.screens_NoHistory);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		mAdapter = new ArrayAdapter<HashMap<String, String>>(getActivity(), R.layout.unit_history_item)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A recycled row is reused when one is given, so all three text views are
				// rewritten on every call.
				View row = convertView != null ? convertView : inflater.inflate(R.layout.unit_history_item, parent, false);
				HashMap<String, String> item = getItem(position);
				((TextView) row.findViewById(R.id.unit_name)).setText(text(item, "Name"));
				((TextView) row.findViewById(R.id.unit_date)).setText(text(item, "Date"));
				((TextView) row.findViewById(R.id.unit_value)).setText(text(item, "Value"));
				return row;
			}
		};
		setListAdapter(mAdapter);
		// Without a reachable network no load starts, so onLoadFinished never runs and the list
		// stays empty behind the alert.
		if (SharedMethods.isReachable(getActivity()))
		{
			mProgressContainer.setVisibility(View.VISIBLE);
			getLoaderManager().initLoader(0, null, this);
		}
		else
		{
			SharedMethods.alertNetworkNotReachable(getActivity());
		}
	}

	/**
	 * A missing key becomes an empty string, so a record without "Date" shows a blank field rather
	 * than passing null to setText.
	 */
	private static String text(HashMap<String, String> item, String key)
	{
		String value = item.get(key);
		return value == null ? "" : value;
	}

	@Override
	public Loader<List<HashMap<String, String>>> onCreateLoader(int id, Bundle args)
	{
		// The application context is used because it outlives the fragment, so the background load
		// does not keep the activity.
		final Context ctx = getActivity().getApplicationContext();
		AsyncTaskLoader<List<HashMap<String, String>>> loader = new AsyncTaskLoader<List<HashMap<String, String>>>(ctx)
		{
			@Override
			public List<HashMap<String, String>> loadInBackground()
			{
				SharedPreferences prefs = ctx.getSharedPreferences("UPLAY", Activity.MODE_PRIVATE);
				// Missing preferences give empty id and token strings. A null result is later
				// treated as no rows.
				return new ProfileService().getUnitHistory(prefs.getString("userGUID", ""), prefs.getString("userToken", ""));
			}

			@Override
			protected void onStartLoading()
			{
				// A fresh load starts every time the loader starts, since this loader keeps no
				// earlier result to deliver.
				forceLoad();
			}
		};
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<HashMap<String, String>>> loader, List<HashMap<String, String>> data)
	{
		mProgressContainer.setVisibility(View.GONE);
		// Clearing first makes a reload replace the rows rather than append to them.
		mAdapter.clear();
		if (data != null)
		{
			for (HashMap<String, String> item : data)
			{
				mAdapter.add(item);
			}
		}
		// If data is null or empty the count is 0 and the empty frame shows. A single record gives
		// a count of 1 and hides the frame.
		mInternalFrame.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<List<HashMap<String, String>>> loader)
	{
		mAdapter.clear();
	}
}
