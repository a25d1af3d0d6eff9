/*
 * Hosts the friends screen: a two-tab segmented control for friends and requests, a list driven by
 * FriendsListAdapter, and a search button. Data comes from a FriendsListLoader on loader id 0, and
 * onLoadFinished stores it in mData and hands it to the adapter. reloadData restarts that loader
 * after tab switches, adapter service callbacks, removals reported by the profile screen, and
 * every 30 seconds while resumed. mFriendsMode is shared with the adapter, which must learn of a
 * change before refreshTableViews rebuilds the rows. setListShown and showListContainer switch
 * between progress, the list, and an empty-state frame.
 */
package com.seldato.client.friends;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockListFragment;
import com.seldato.SharedMethods;
import com.seldato.client.UplayClientActivity;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.client.profile.Profile;
import com.seldato.general.UplayData;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FriendsListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<HashMap<String, Object>>> {

    FriendsListAdapter mAdapter;
    View mListContainer;
    View mProgressContainer;
    View mInternalFrame;

    /**
     * Tabs: option1 is friends and option2 is requests; the adapter rewrites option2's label with
     * the pending count.
     */
    RadioGroup mSegmentedControl;

    /**
     * Modes shared with FriendsListAdapter; the tab listener only ever sets MODE_FRIEND or
     * MODE_REQUEST.
     */
    public static final int MODE_FRIEND = 0;
    public static final int MODE_REQUEST = 1;
    public static final int MODE_SEND = 2;
    
    int mFriendsMode;
    
    ListView mListView;
    /**
     * Whether the list rather than the progress indicator is showing; setListShown skips the
     * animation when it already matches.
     */
    boolean mListShown;
    /**
     * Reload timer, alive only between onResume and onPause. mDelay is its first delay in ms: 100
     * s on the first resume, while the initial load already runs, and 300 ms after any pause.
     */
    Timer mTimer;
    long mDelay = 100000;
    
    /**
     * Last list from the loader, null until the first load. Tab switches rebuild rows from it, and
     * search receives it.
     */
    List<HashMap<String, Object>> mData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View frameView = inflater.inflate(R.layout.fragment_list, container, false);
        UplayData uplay = UplayData.INSTANCE;
        
        // Listviews
        mListContainer = frameView.findViewById(R.id.listContainer);
        mProgressContainer = frameView.findViewById(R.id.progressContainer);
        mListView = (ListView) frameView.findViewById(android.R.id.list);
        
        mInternalFrame = frameView.findViewById(R.id.internalFrame);
        
        // Search button
        Button searchBtn = (Button) frameView.findViewById(R.id.searchBtn);
        // Search needs network. The search screen receives the current list, which may still be
        // null, and is started with request code 0.
        searchBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	
                if (SharedMethods.alertNetworkNotReachable(getActivity()))
                    return;
                
                ArrayList currentList = getCurrentFriendsList();
                Intent i = new Intent(getActivity(), UplayGeneralActivity.class);
                i.putExtra("actionState", "LOAD_SEARCHFRIENDS");
                
                i.putExtra("object", currentList);
                
                startActivityForResult(i, 0);
            }
        });
                
        mListShown = true;
        
        mSegmentedControl = (RadioGroup) frameView.findViewById(R.id.buttongroup);
        
        RadioButton option1 = (RadioButton) mSegmentedControl.findViewById(R.id.option1);
        RadioButton option2 = (RadioButton) mSegmentedControl.findViewById(R.id.option2);

        option1.setText(R.string.ip_Friends);
        option2.setText(R.string.ip_Requests);
        
        // Announces the opening to local receivers; getActivity is already set here.
        uplayFriendsDidOpen();

        // The friends module gives both tabs their own backgrounds and top icons.
        if (uplay.uplayModule.equals("UplayModuleFriends"))
        {
        	option1 = (RadioButton) mSegmentedControl.findViewById(R.id.option1);
        	option1.setBackgroundResource(R.drawable.winmodule_segmented);
        	Resources res = getResources();
        	option1.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.action_win_tab), null, null);
        	
        	option2 = (RadioButton) mSegmentedControl.findViewById(R.id.option2);
        	option2.setBackgroundResource(R.drawable.winmodule_segmented);
        	option2.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.reward_win_tab), null, null);
        }
        
        // Checked before the listener is attached, so the initial selection does not start a load.
        mSegmentedControl.check(R.id.option1);
        
        mSegmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // With no data loaded yet and no network, an error is shown and the mode stays as
                // it was.
                if (mData == null) {
                
	    			if (!SharedMethods.isReachable(getActivity())) {
	                
	            		displayAlert(getString(R.string.Title_Error), getString(R.string.ip_NetworkErrorMessage));
	                	return;                
	    			}
                }
                
                // Sets the mode from the checked tab and passes it to the adapter. Rows are then
                // rebuilt from mData, or a load starts if there is none, and fresh server data is
                // requested.
                RadioButton button = (RadioButton)group.findViewById(checkedId);
            	if (button.isChecked()) {
            		if (checkedId == R.id.option1) {
            			mFriendsMode = MODE_FRIEND;
            		} else if (checkedId == R.id.option2){
            			mFriendsMode = MODE_REQUEST;
            		}
            		
                	mAdapter.setFriendsMode(mFriendsMode);
                    refreshTableViews();
                    reloadData();
                	
            	}
            }
        });
        
        return frameView;
    }

    public void displayAlert(String title, String message) {
    	
        SharedMethods.showAlertError(getActivity(), title, message, false);
    }

	/**
	 * Casts mData directly, so the loader's list must be an ArrayList. Returns null before the
	 * first load.
	 */
	public ArrayList<HashMap<String, Object>> getCurrentFriendsList() {
		
		return (ArrayList<HashMap<String, Object>>) mData;
	}
    
    /**
     * The adapter starts in friends mode because mFriendsMode is still 0. With network, progress
     * shows while the loader runs; restored state restarts it, while otherwise initLoader reuses a
     * running one. Without network the empty state is shown, with an error dialog only on first
     * creation.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new FriendsListAdapter(this, mFriendsMode);
        setListAdapter(mAdapter);

        if (SharedMethods.isReachable(getActivity())) {

            // Start out with a progress indicator.
            setListShown(false);

            // Prepare the loader. Either re-connect with an existing one,
            // or start a new one.
            if (savedInstanceState != null) {
                getLoaderManager().restartLoader(0, null, this);
            } else {
                getLoaderManager().initLoader(0, null, this);
            }
        } else {
            // Uplay no connection
            
            if (savedInstanceState == null) {
                SharedMethods.showAlertError(getActivity(), getActivity().getString(R.string.Title_Error), getActivity().getString(R.string.ip_NetworkErrorMessage),
                        false);
            }
            showListContainer();
        }
    }

    /**
     * Result code 400 means the friend was removed. requestCode is the list position passed by
     * onListItemClick and is used to find the pid and drop it from mData, stopping right after
     * remove to avoid ConcurrentModificationException. If no entries remain, refreshListView runs
     * instead of setData. A reload follows in every 400 case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 400) {
    
            // Delete removed friend from list
            HashMap<String, Object> hash = (HashMap<String, Object>) mAdapter.getItem(requestCode);
            if (hash != null) {
                String friendId = mAdapter.getHashString(hash, "pid");
                
                if (mData != null) {
                    for (HashMap<String, Object> user : mData) {
                        if (mAdapter.getHashString(user, "pid").equals(friendId)) {
                            mData.remove(user);
                            
                            if (mData.size() > 0)
                            {
                                mAdapter.setData(mData);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                
                                refreshListView();
                            }
                            break;
                        }
                    }
                }
            }
            
            reloadData();
        } 
    }

    /**
     * Loader id and args are ignored; each load gets a new FriendsListLoader bound to the
     * activity.
     */
    @Override
    public Loader<List<HashMap<String, Object>>> onCreateLoader(int id, Bundle args) {

        return new FriendsListLoader(getActivity());
    }

    @Override
    public void onDestroy() {

        mAdapter.clearCache();
        super.onDestroy();
    }

    /**
     * Only friends mode opens a profile, and header or empty rows return null and are ignored. The
     * position becomes the request code that onActivityResult maps back to the row.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    
        if (mFriendsMode == MODE_FRIEND)
        {
            if (!SharedMethods.isReachable(getActivity())) {
                
                SharedMethods.showAlertError(getActivity(), getActivity().getString(R.string.Title_Error), getActivity().getString(R.string.ip_NetworkErrorMessage),
                        false);
            } else {
                
                HashMap<String, Object> map = (HashMap<String, Object>) mAdapter.getItem(position);
                if (map != null) {
    
                	Profile profile = new Profile();
                	profile.setDataFromHash(map);
                    uplayFriendSelected(profile.getUserId());
        
                    Intent i = new Intent(getActivity(), UplayGeneralActivity.class);
                    i.putExtra("actionState", "LOAD_FRIENDPROFILE");
                    i.putExtra("object", profile);
                    
                    startActivityForResult(i, position);
                }
            }
        }
    }

    /**
     * A missing or finishing activity only gets the list container shown, and the data is dropped.
     * A null list ends the hosting activity with result 122. Otherwise the action bar and menu are
     * refreshed, the rows are rebuilt for the current mode, and the list fades in when resumed or
     * shows at once otherwise.
     */
    @Override
    public void onLoadFinished(Loader<List<HashMap<String, Object>>> loader, List<HashMap<String, Object>> data) {
        
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
            
            showListContainer();
            return;
        }
        
        mData = data;
                
        if (mData == null) {
            
            showListContainer();
            activity.setResult(122, new Intent());
            activity.finish();
        } else {

            if (activity instanceof UplayClientActivity) {
                ((UplayClientActivity) activity).refreshActionBar();
            }
            ActivityCompat.invalidateOptionsMenu(activity);
            mAdapter.setData(data);
            mSegmentedControl.setVisibility(View.VISIBLE);
		    
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
		}

    }

    /**
     * setData ignores null, so the adapter keeps its current rows.
     */
    @Override
    public void onLoaderReset(Loader<List<HashMap<String, Object>>> loader) {

        mAdapter.setData(null);
    }

    /**
     * Stops the periodic reload; mDelay drops to 300 ms so the next resume reloads almost at once.
     */
    public void onPause() {
    
        if (mTimer != null) {
            mDelay = 300;
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        super.onPause();
    }

    public void onResume() {
    
        super.onResume();

        // The TimerTask runs on the timer's own thread every 30000 ms after mDelay, and reloadData
        // moves the loader restart to the UI thread.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {

                public void run() {
    
                    reloadData();
                }
            }, mDelay, 30000);
        }
    }

    /**
     * Request mode always has header rows, so its list shows; friends mode with no rows shows
     * mInternalFrame instead.
     */
    public void refreshListView() {
    
        if ((mAdapter != null && mAdapter.getCount() > 0) || mFriendsMode != MODE_FRIEND) {
    
            mListView.setVisibility(View.VISIBLE);
            mInternalFrame.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        } else {
            
            mListView.setVisibility(View.GONE);
            mInternalFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without data a new load starts. With data the adapter is rebuilt for the current mode and
     * shown without animation.
     */
    public void refreshTableViews() {
    
        if (mData == null) {
            getLoaderManager().restartLoader(0, null, this);
        } else {
            mAdapter.setData(mData);
            mSegmentedControl.setVisibility(View.VISIBLE);
            setListShownNoAnimation(true);
        }
    }

    /**
     * Does nothing when detached or offline. The restart is posted to the UI thread because the
     * timer calls this from a background thread, and isAdded is checked again there because the
     * fragment may be gone by then.
     */
    public void reloadData() {
        
        final Activity activity = getActivity();
        if (activity != null && SharedMethods.isReachable(activity)) {            
            
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (isAdded()) {
                        getLoaderManager().restartLoader(0, null, FriendsListFragment.this);
                    }
                }
            });
        }
    }

    public void setListShown(boolean shown) {

        setListShown(shown, true);
    }

    /**
     * When the state already matches, only the list or empty-frame switch is refreshed. Hiding
     * uses INVISIBLE, so the list keeps its layout space.
     */
    public void setListShown(boolean shown, boolean animate) {

        if (mListShown == shown) {
            refreshListView();
            return;
        }

        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
            
            refreshListView();
            
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void setListShownNoAnimation(boolean shown) {

        setListShown(shown, false);
    }
    
    /**
     * Shows the container without animation and without waiting for data: friends mode gets the
     * empty frame, and request mode gets the list with whatever rows the adapter holds.
     */
    public void showListContainer() {
        
        mListShown = true;
        mProgressContainer.setVisibility(View.GONE);
        mListContainer.setVisibility(View.VISIBLE);
        mSegmentedControl.setVisibility(View.VISIBLE);

        if (mFriendsMode == FriendsListFragment.MODE_FRIEND) {
            mListView.setVisibility(View.GONE);
            mInternalFrame.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mInternalFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Broadcasts the selected user id locally before the profile screen opens.
     */
    public void uplayFriendSelected(String friendId) {
        
        Intent i = new Intent("UplayFriendSelected");
        i.putExtra("UplayFriendId", friendId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);        
    }
    
    public void uplayFriendsDidOpen() {
        
        Intent i = new Intent("UplayFriendsDidOpen");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }
}
