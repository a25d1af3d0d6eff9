/*
 * Shows a fixed list of settings titles with the list layout's button group hidden.
 * onActivityCreated resolves each title resource to text, puts it in a row map under "title", and
 * hands the rows to a SettingsListArrayAdapter.
 */
package com.seldato.general.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockListFragment;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Settings list. The rows are in the order SettingsListArrayAdapter dispatches by position:
 * About, Credits, FAQ, Support, Logout.
 */
public class SettingsListFragment extends SherlockListFragment
{
	SettingsListArrayAdapter mAdapter;

	public SettingsListFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		// The shared list layout has a button group, and it is hidden here so only the list shows.
		v.findViewById(R.id.buttongroup).setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Position is the contract with the adapter, so inserting or reordering a title here
		// changes which action each row runs.
		int titles[] = { R.string.screens_About, R.string.screens_Credits, R.string.screens_FAQ, R.string.screens_Support,
				R.string.ip_LogoutButton };
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (int title : titles)
		{
			HashMap<String, String> row = new HashMap<String, String>();
			// Titles become plain strings now, so the adapter only reads text under the "title"
			// key.
			row.put("title", getString(title));
			rows.add(row);
		}
		mAdapter = new SettingsListArrayAdapter(getActivity());
		mAdapter.setData(rows);
		setListAdapter(mAdapter);
	}
}
