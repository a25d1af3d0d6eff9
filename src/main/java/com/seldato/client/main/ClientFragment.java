/*
 * Shows a tab bar of up to four tabs (profile, friends, win, shop) and fills each tab's content
 * container with a child fragment through the fragment manager. onCreateView builds the tabs, and
 * onActivityCreated then registers the change listener, selects the remembered tab and calls
 * updateTab. After that, every tab switch passes through onTabChanged to updateTab. updateTab
 * tells the activity which page is showing, refreshes the options menu, and either creates the
 * tab's fragment or asks an existing one to reload. mCurrentTab and mModule are stored in the
 * saved state and read back in onCreate, and the instance is retained.
 */
package com.seldato.client.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.client.UplayClientActivity;
import com.seldato.client.friends.FriendsListFragment;
import com.seldato.client.profile.ProfileFragment;
import com.seldato.client.shop.ShopFragment;
import com.seldato.client.win.WinListFragment;
import com.seldato.general.UplayData;
import com.uplaysdklib.R;

public class ClientFragment extends SherlockFragment implements TabHost.OnTabChangeListener {

	public final static String TAG_MAIN = "main";
	public final static String TAG_WIN = "win";
	public final static String TAG_FRIENDS = "friends";
	public final static String TAG_SHOP = "shop";
	/**
	 * Index values must match the positions in the tag array in onActivityCreated (main, friends,
	 * win, shop), because that array is indexed by mCurrentTab.
	 */
	public final static int INDEX_MAIN = 0;
	public final static int INDEX_WIN = 2;
	public final static int INDEX_FRIENDS = 1;
	public final static int INDEX_SHOP = 3;
	private TabHost mTabHost;
	private View mClientView;
	/**
	 * Holds one of the INDEX_ values; it defaults to 0, which selects the main tab.
	 */
	private int mCurrentTab;
	/**
	 * Decides in onCreateView whether the win tab is added.
	 */
	private String mModule=null;
	
	public ClientFragment(String module){
		mModule = module;
	}
	
	/**
	 * With this constructor mModule stays null until setModule or a restored state sets it, so the
	 * win tab is left out.
	 */
	public ClientFragment(){
		
	}

	/**
	 * The indicator is inflated against the tab widget without being attached (false), so TabHost
	 * can add it itself; contentId names the container that updateTab later fills with this tab's
	 * fragment.
	 */
	private TabHost.TabSpec newTab(String tag, int labelId, int iconId,
			int contentId) {

		View indicator = LayoutInflater.from(getActivity()).inflate(
				R.layout.tab_indicator,
				(ViewGroup) mTabHost.getTabWidget(), false);

		((TextView) indicator.findViewById(R.id.title)).setText(labelId);
		((ImageView) indicator.findViewById(R.id.icon))
				.setImageResource(iconId);

		TabHost.TabSpec spec = mTabHost.newTabSpec(tag).setIndicator(indicator).setContent(contentId);
		return spec;
	}
	
	public String getModule(){
		return mModule;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The listener is registered before the tab is selected, so switching away from the
		// default tab fires onTabChanged.
		mTabHost.setOnTabChangedListener(ClientFragment.this);

		mTabHost.setCurrentTabByTag(new String[] {TAG_MAIN, TAG_FRIENDS, TAG_WIN, TAG_SHOP}[mCurrentTab]);

		// Explicit call so that the main tab, which is already current and raises no change event,
		// still gets its fragment.
		updateTab(mCurrentTab);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this instance, and so its fields, across configuration changes; the bundle handled
		// below covers full recreation.
		setRetainInstance(true);
		if ((savedInstanceState != null) && (!savedInstanceState.isEmpty())) {

			mCurrentTab = savedInstanceState.getInt("uplay_curtab");
			mModule = savedInstanceState.getString("uplay_curmod");
		} 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mClientView = inflater.inflate(R.layout.client_view, null);

		mTabHost = (TabHost) mClientView.findViewById(android.R.id.tabhost);

		// setup() must run before addTab when the TabHost is found by id.
		mTabHost.setup();
		
		mTabHost.addTab(newTab(TAG_MAIN, R.string.Menu_Profile, R.drawable.main_tab, R.id.tabmain));
		mTabHost.addTab(newTab(TAG_FRIENDS, R.string.ip_Friends, R.drawable.friends_tab, R.id.tabfriends));
		// Example: null or "UplayModuleProfileFriends" means no win tab, while any other non-null
		// module adds it between friends and shop.
		if(mModule!=null && !(mModule.equals("UplayModulesAllWithoutWin") || mModule.equals("UplayModuleProfileFriends"))) 
		mTabHost.addTab(newTab(TAG_WIN, R.string.Win, R.drawable.win_tab, R.id.tabwin));
		mTabHost.addTab(newTab(TAG_SHOP, R.string.Shop, R.drawable.shop_tab, R.id.tabshop));

		return mClientView;
	}
	
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read back in onCreate.
		outState.putInt("uplay_curtab", mCurrentTab);
		outState.putString("uplay_curmod", mModule);
	}

	@Override
	public void onTabChanged(String tabId) {

		// Maps the tag back to its index; a tag that matches none of the four is ignored.
		if (TAG_MAIN.equals(tabId)) {
			updateTab(INDEX_MAIN);
		} else if (TAG_WIN.equals(tabId)) {
			updateTab(INDEX_WIN);
		} else if (TAG_FRIENDS.equals(tabId)) {
			updateTab(INDEX_FRIENDS);
		} else if (TAG_SHOP.equals(tabId)) {
			updateTab(INDEX_SHOP);
		}
	}
	
	
	/**
	 * Unlike updateTab, this always puts a new ShopFragment into the shop container instead of
	 * reusing the tagged one; any exception on the way is caught and dropped.
	 */
	public void refreshShopTab(){
		try{
			int content = R.id.tabshop;

			getSherlockActivity().supportInvalidateOptionsMenu();
							
			FragmentManager fm = getFragmentManager();
			Fragment tabAttached = new ShopFragment();
			
			fm.beginTransaction().replace(content, tabAttached, TAG_SHOP).commit();
		}catch(Exception ex){
			
		}
	}

	private void updateTab(int index) {

		UplayClientActivity activity = (UplayClientActivity) getActivity();
		int content = -1;
		String tag = null;
		FragmentManager fm;
		Fragment tabAttached = null;

		// Set first, so the reload switch below and any later saved state see the new index.
		mCurrentTab = index;

		switch (index) {

		// The default branch also serves INDEX_MAIN, so any unlisted index falls back to the main
		// tab.
		default:
			tag = TAG_MAIN;
			content = R.id.tabmain;
			activity.setTabPage("MAIN");
			getSherlockActivity().supportInvalidateOptionsMenu();
			break;
		case INDEX_FRIENDS:
			tag = TAG_FRIENDS;
			content = R.id.tabfriends;
			activity.setTabPage("FRIENDS");
			getSherlockActivity().supportInvalidateOptionsMenu();
			break;
		case INDEX_WIN:
			tag = TAG_WIN;
			content = R.id.tabwin;
			activity.setTabPage("WIN");
			getSherlockActivity().supportInvalidateOptionsMenu();
			break;
		case INDEX_SHOP:
			tag = TAG_SHOP;
			content = R.id.tabshop;
			activity.setTabPage("SHOP");
			getSherlockActivity().supportInvalidateOptionsMenu();
			break;
		}

		fm = getFragmentManager();
		// The tag given to replace lets a later visit find the same fragment instead of creating
		// another.
		tabAttached = fm.findFragmentByTag(tag);

		if (tabAttached == null) {

			if (TAG_MAIN.equals(tag)) {
				tabAttached = new ProfileFragment();
			} else if (TAG_WIN.equals(tag)) {
				tabAttached = new WinListFragment();
			} else if (TAG_FRIENDS.equals(tag)) {
				tabAttached = new FriendsListFragment();
			}else if (TAG_SHOP.equals(tag)) {
				tabAttached = new ShopFragment();
			}

			// Replaces whatever occupies the tab's container with the new fragment under its tag.
			fm.beginTransaction().replace(content, tabAttached, tag).commit();
		} else {
			// For an existing fragment, the profile reloads only when UplayData flags a change,
			// friends always reload, and win and shop are left as they are.
			switch (mCurrentTab) {

			case INDEX_MAIN:
				UplayData uplayData = UplayData.INSTANCE;
				if (uplayData.mIsProfileChanged) {
					if (tabAttached instanceof ProfileFragment) {
						// The flag is cleared before reloading, so the next visit does not reload
						// again unless something sets it anew.
						uplayData.mIsProfileChanged = false;
						((ProfileFragment) tabAttached).reloadProfile();
					}
				}
				break;
			case INDEX_FRIENDS:
				if (tabAttached instanceof FriendsListFragment) {
					  ((FriendsListFragment) tabAttached).reloadData();
				}
				break;
			}
		}
	}

	/**
	 * Only affects tabs built by a later onCreateView.
	 */
	public void setModule(String module) {
		mModule = module;
	}
}
