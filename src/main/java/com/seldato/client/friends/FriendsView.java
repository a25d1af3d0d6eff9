/*
 * Hosts the friends list screen by placing one FriendsListFragment into the activity's content
 * area.
 */
package com.seldato.client.friends;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class FriendsView extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		// After re-creation the fragment manager restores the existing fragment, so a second one
		// is not added.
		if (fragment == null) {
			fragment = new FriendsListFragment();
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}

	}

}
