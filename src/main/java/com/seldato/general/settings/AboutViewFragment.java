/*
 * Inflates the about layout and fills in two fields: the application's label and its package
 * versionName, which is formatted through the Version string resource.
 */
package com.seldato.general.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.uplaysdklib.R;

/**
 * About screen: the application's name and version.
 */
public class AboutViewFragment extends SherlockFragment
{
	public AboutViewFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.about_view, container, false);
		PackageManager pm = getActivity().getPackageManager();
		String name = getActivity().getApplicationInfo().loadLabel(pm).toString();
		// The version stays empty when the package lookup fails, so the version line still shows
		// the formatted string, with a blank value, instead of the screen failing.
		String version = "";
		try
		{
			version = pm.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			version = "";
		}
		((TextView) v.findViewById(R.id.about_name)).setText(name);
		((TextView) v.findViewById(R.id.about_version)).setText(getString(R.string.screens_Version, version));
		return v;
	}
}
