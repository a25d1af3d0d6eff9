/*
 * Feeds the friends screen's ListView from the loader's list of user maps, laid out according to
 * the fragment's mode. setData filters and orders the maps into mListData and counts pending
 * invites, and getView with getFriendCellView turns each position into a header, an empty
 * placeholder or a filled user row. In request mode the accept and cancel buttons carry their row
 * position in their view ids. onClick decodes that position, and acceptFriendship or
 * clearFriendship call FriendsService, edit the kept map list at once and rebuild the rows. When
 * the service reports success, onTaskComplete asks the fragment to reload from the server.
 */
package com.seldato.client.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldato.SharedMethods;
import com.seldato.client.UplayClientActivity;
import com.seldato.general.UplayData;
import com.seldato.services.FriendsService;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.DateHelper;
import com.seldato.tools.ImageLoader;
import com.seldato.ui.TextFitView;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FriendsListAdapter extends BaseAdapter implements View.OnClickListener, ServiceResponse {

    private final LayoutInflater mInflater;
    private Context mContext;
    
    /**
     * Owning fragment: it supplies the context, the segmented control whose Requests label setData
     * rewrites, and reloadData after a service call.
     */
    private FriendsListFragment mFriendsListFragment;

    /**
     * Rows in list-position order. In request mode, null entries stand for section headers and for
     * the empty row under a section with no invites.
     */
    private ArrayList mListData;

    private ImageLoader mImgLoader;

    /**
     * FriendsListFragment.MODE_FRIEND or MODE_REQUEST, read by setData, getView, getItemViewType
     * and the cell binding, so setData must run again after it changes for mListData to match.
     */
    private int mFriendsMode;

    /**
     * The context comes from the fragment's activity, so the adapter must be built once the
     * fragment is attached. The image loader lives as long as the adapter and is emptied through
     * clearCache.
     */
    public FriendsListAdapter(FriendsListFragment friendsListFragment, int friendsMode) {

        mFriendsListFragment = friendsListFragment;
        
        mContext = mFriendsListFragment.getActivity();
        
        mFriendsMode = friendsMode;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mImgLoader = new ImageLoader(mContext);
    }

    /**
     * Fills a freshly inflated friendlist_item row from the map at index with the name, the
     * product name, the text DateHelper derives from LastSeen, and the avatar. Any exception from
     * a missing view or a value of another type is swallowed, leaving the row partly filled.
     */
    public View getFriendCellView(View listRow, int index) {

        UplayData uplay = UplayData.INSTANCE;
        
        Object item = getItem(index);
        if (item != null && item instanceof HashMap) {

            try {
                HashMap<String, Object> hash = (HashMap<String, Object>)item;
                String id = getHashString(hash, "pid");
                String name = getHashString(hash, "nameOnPlatform");
                String product = "", dateSeen = "";
                // Presence data is optional; without it the product and last-seen texts stay
                // empty.
                HashMap<String, Object> presenceTo = (HashMap<String, Object>) hash.get("UbiAccountPresenceTo");
                if (presenceTo != null) {
                    HashMap<String, Object> productInfo = (HashMap<String, Object>) presenceTo.get("ProductInfo");
                    if (productInfo != null) {
                        product = getHashString(productInfo, "ProductName");
                    }
                    String lastSeen = getHashString(presenceTo, "LastSeen");
                    dateSeen = DateHelper.getDaysPassedString(lastSeen, mContext);
                }
                
                // Text views
                TextView title = (TextView) listRow.findViewById(R.id.friend_item_title);
                title.setText(name);

                TextFitView description = (TextFitView) listRow.findViewById(R.id.list_item_description);
                description.setText(product);

                TextFitView visit = (TextFitView) listRow.findViewById(R.id.list_item_visit);
                visit.setText(dateSeen);

                // Avatar
                int avaRes = R.drawable.default_profile;
                ImageView avatarImgView = (ImageView) listRow.findViewById(R.id.list_icon);
                // The avatar URL joins the shared avatar base, the device locale and the pid. An
                // empty pid gets the bundled default picture instead.
                if (!id.isEmpty()) {
                	String urlString = uplay.avatarUrlString + "/" + uplay.deviceLocale + "/avatar/public/" + id + "/default/146.png";
	                mImgLoader.DisplayImage(urlString, avaRes, avatarImgView, index+111);
                } else {
                	// Default avatar
        			avatarImgView.setImageResource(R.drawable.default_profile);
                }
                
                ImageView goIcon = (ImageView) listRow.findViewById(R.id.go_icon);
                View frameAcceptButtons = listRow.findViewById(R.id.request_section);
                if (mFriendsMode == FriendsListFragment.MODE_FRIEND) {
                	goIcon.setVisibility(View.VISIBLE);
                	frameAcceptButtons.setVisibility(View.GONE);
                } else {
                	goIcon.setVisibility(View.GONE);
                    frameAcceptButtons.setVisibility(View.VISIBLE);
                	
    	            int sectionID = 0;
    	            // Positions before the second header belong to received invites (section 1),
    	            // the rest to sent invites (section 2).
    	            if (index < getStartPositionOfSend()) {
    	            	sectionID = 1;
    	            } else {
    	            	sectionID = 2;
    	            }	            	
    
    	            Button okBtn = (Button)listRow.findViewById(R.id.acceptBtn);
    	            Button cancelBtn = (Button)listRow.findViewById(R.id.cancelBtn);
                
    	            // The adapter is the listener for both buttons, and onClick tells them apart
    	            // by the id ranges set below.
    	            okBtn.setOnClickListener(this);
    	            cancelBtn.setOnClickListener(this);
    	            // Button ids encode the row position for onClick
    	            okBtn.setId(index + 10000);
    	            // Example: row 3 gets 10003 and 20003. Overwriting the ids works only because
    	            // getView inflates a new row each time, so acceptBtn and cancelBtn are never
    	            // looked up on a row already changed.
    	            cancelBtn.setId(index + 20000);
    	            
    	            int width = 0;
    	            // Received invites can be accepted or declined, with the accept button widened
    	            // for German and the cancel button for Russian. Sent invites only offer
    	            // cancel.
    	            if (sectionID == 1) {
    	            	okBtn.setVisibility(View.VISIBLE);
    	            	width = mContext.getResources().getDimensionPixelSize(R.dimen.button_width);
    	            	if (uplay.deviceLanguage2.equals("de")) {
    	            		okBtn.setWidth(width);
    	            	} else if (uplay.deviceLanguage2.equals("ru")) {
    	            		cancelBtn.setWidth(width);
    	            	}
    	            	cancelBtn.setText(R.string.ip_DeclineButton);
    	            } else {
    	            	okBtn.setVisibility(View.GONE);
    	            	cancelBtn.setText(R.string.Button_Cancel);
    	            }
                }
            } catch (Exception e) {
            }
        }

        return listRow;
    }

    /**
     * Ignores convertView and inflates a new row on each call. In request mode, positions 0 and
     * getStartPositionOfSend() become the Received and Sent headers, other null items become the
     * empty row, and maps become full cells.
     */
    public View getView(int index, View convertView, ViewGroup group) {

        View view = null;
        // Create
        if (mFriendsMode == FriendsListFragment.MODE_FRIEND) {
        	view = mInflater.inflate(R.layout.friendlist_item, group, false);
            view = getFriendCellView(view, index);
        } else {
        	if (index == 0 || index == getStartPositionOfSend()) {
                TextView tv = (TextView)mInflater.inflate(R.layout.friendlist_header, group, false);
                view = tv;
                int id = R.string.ip_RequestsSent;
                if (index == 0) {
                	id = R.string.ip_RequestsReceived;
                }
                tv.setText(id);
                return view;
        	} else {
                Object item = getItem(index);
                if (item == null) {
                	view = mInflater.inflate(R.layout.friendlist_empty, group, false);
                } else {
        	        view = mInflater.inflate(R.layout.friendlist_item, group, false);
                    view = getFriendCellView(view, index);
                }
            	
        	} 
        }
        return view;
    }

    /**
     * Returns the trimmed string form of the value, or an empty string when the key is absent, the
     * value is null or toString throws, so callers can use equals on the result without null
     * checks.
     */
    String getHashString(HashMap<String, Object> hash, String key) {

        try {
            Object obj = hash.get(key);
            if (obj != null) {
                return obj.toString().trim();
            }
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public int getCount() {

        return mListData != null ? mListData.size() : 0;
    }

    /**
     * Out-of-range positions and missing data give null, which getView, isEnabled and getFriendId
     * treat as a non-user row.
     */
    @Override
    public Object getItem(int position) {

        if (mListData != null) {
            int count = mListData.size();
            if (position >= 0 && position < count) {
                return mListData.get(position);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    public boolean areAllItemsSelectable() {

        return false;
    }

    /**
     * Type 0 is any friends-mode row. In request mode, 1 covers the first header and the received
     * section, and 2 covers the second header onward.
     */
    @Override
    public int getItemViewType(int position) {

    	int type;
        if (mFriendsMode == FriendsListFragment.MODE_FRIEND) {
        	type = 0;
        } else {
        	if (position < getStartPositionOfSend()) {
            	type = 1;
            } else {
            	type = 2;
            }	            	
        }
        return type;
    }

    /**
     * Headers and empty rows hold null, so only user rows react to taps.
     */
    @Override
    public boolean isEnabled(int position) {

        Object item = getItem(position);
        return item != null;
    }

    /**
     * Only stores the mode; the caller must follow with setData for the rows to be rebuilt.
     */
    public void setFriendsMode(int friendsMode) {

    	mFriendsMode = friendsMode;
    }
    
    public void clearCache() {

        mImgLoader.clearCache();
    }

    /**
     * The full list last passed to setData, kept by reference. The accept and clear actions edit
     * it in place and feed it back to setData.
     */
    List<HashMap<String, Object>> mHashData;
    /**
     * Received (PendingReceivedInvite) and sent (PendingSentInvite) counts from the last setData,
     * used for header positions and the Requests tab label.
     */
    private int mCountRequest;
    private int mCountSend;

    /**
     * A null list changes nothing; otherwise mListData is rebuilt for the current mode, and each
     * map must hold a String under state. Friends mode keeps only Friends entries but still counts
     * invites for the tab label. Request mode builds a header, the received invites or one empty
     * row, a header, then the sent invites or one empty row. Example: 2 received and 0 sent give
     * null, r1, r2, null, null. Any other mode leaves the list empty.
     */
    public void setData(List<HashMap<String, Object>> list) {

    	if (list != null) {

            mHashData = list;
            
    		if (mListData == null) {
    			mListData = new ArrayList();
    		} else {
    			mListData.clear();
    		}

    		mCountSend = 0;
    		mCountRequest = 0;
    		
    		if (mFriendsMode == FriendsListFragment.MODE_FRIEND) {
                for (HashMap<String, Object> value : list) {
                    String state = (String) value.get("state");
                    if (state.equals("PendingSentInvite")) {
                        mCountSend++;
                    } else if(state.equals("PendingReceivedInvite")) {
                        mCountRequest++;
                    } else if(state.equals("Friends")) {
                    	mListData.add(value);
                    }
                }

    		} else if (mFriendsMode == FriendsListFragment.MODE_REQUEST) {
	    	
	        	ArrayList listRequest = new ArrayList();
	        	ArrayList listSend = new ArrayList();
	            for (HashMap<String, Object> value : list) {
	                String state = (String) value.get("state");
	                if (state.equals("PendingSentInvite")) {
	                	listSend.add(value);
	                    mCountSend++;
	                } else if (state.equals("PendingReceivedInvite")) {
	                	listRequest.add(value);
	                	mCountRequest++;
	                }
	            }
            
	        	// fill list: header, received requests (or empty row), header, sent requests (or empty row)
	        	mListData.add(null);
	        	int count = mCountRequest;
	            if (count <= 0) {
		        	mListData.add(null);
	            } else {
	            	addListData(listRequest);
	            }
	        	mListData.add(null);
	        	count = mCountSend;
	            if (count <= 0) {
		        	mListData.add(null);
	            } else {
	            	addListData(listSend);
	            }
    		}
            
            // The Requests tab shows the received count in brackets; for example, 3 pending
            // invites append " (3)", and with none the plain label is used.
            RadioButton button = (RadioButton)mFriendsListFragment.mSegmentedControl.findViewById(R.id.option2);
            if (button != null) {
                String title = mContext.getString(R.string.ip_Requests);
                if (mCountRequest > 0) {
                    title += " (" + mCountRequest + ")";
                }
	            button.setText(title);
            }
    	}

    }

	void addListData(List list) {
		
        if (list != null) {
        	Iterator<Object> it = list.iterator();
        	while (it.hasNext()) {
        		mListData.add(it.next());
        	}
        }
    }
	
    /**
     * Pairs a row type with a user map.
     */
    class RequestData {
        int type;
        HashMap<String, Object> map;

        RequestData(int t, HashMap<String, Object> m) {
            type = t;
            map = m;
        }

    }

    /**
     * Decodes the ids set in getFriendCellView: below 20000 means accept at id-10000, otherwise
     * decline or cancel at id-20000. Example: 20004 clears row 4.
     */
    public void onClick(View view) {

    	int id = view.getId();
    	if (id < 20000) {
    		acceptFriendship(id-10000);
    	} else {
    		clearFriendship(id-20000);
    	}
    }

	/**
	 * Position of the Sent header, after the received header and either the received rows or the
	 * single empty row. Example: 3 received gives 4, and 0 received gives 2 (header at 0, empty
	 * row at 1).
	 */
	public int getStartPositionOfSend() {
		return mCountRequest == 0 ? 2 : mCountRequest + 1;
	}

	/**
	 * Reads the stored user token (an empty string if none) and the pid at the row; a row without
	 * a map gives a null id and nothing happens. Without network an error dialog is shown.
	 * Otherwise the request is sent and, before any answer arrives, the matching kept map is
	 * marked Friends, a local broadcast goes out and the rows are rebuilt.
	 */
	public void acceptFriendship(final int index) {
		
	    Context ctx = mContext;

        //1. get userTokenByte
        SharedPreferences prefs = ctx.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String userToken = prefs.getString("userTokenByte", "");

        // 2. get friendId 
        String friendId = getFriendId(index);

	    if (friendId != null) {
	    	
	        if (!SharedMethods.isReachable(ctx)) {
	            
	            SharedMethods.showAlertError(ctx, ctx.getString(R.string.Title_Error), ctx.getString(R.string.ip_NetworkErrorMessage), false);
	        } else {
		        //3. execute service
		        FriendsService serv = new FriendsService();
		        serv.setCallback(this);
		        serv.acceptFriendship(userToken, friendId);
	
		        if(mHashData != null) {
	                for (HashMap<String, Object> hash : mHashData) {
	                	if (getHashString(hash, "pid").equals(friendId)) {
	
		                	uplayFriendRequestAccepted(friendId);
	
	                		// Changing state in place moves the entry: setData now places it among
	                		// friends instead of pending invites.
	                		hash.put("state", "Friends");
	    	        		
	    	        		setData(mHashData);
	    		            notifyDataSetChanged();
	    		            break;
	                	}
	                }
		        }
	        }
	    }
	}
	
	/**
	 * Tells local receivers in the app, through the UplayFriendRequestAccepted action, which pid
	 * was accepted.
	 */
	public void uplayFriendRequestAccepted(String friendId)
	{
		Intent i = new Intent("UplayFriendRequestAccepted");
		i.putExtra("UplayFriendId", friendId);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
		
	}

	/**
	 * Same flow as acceptFriendship, but the matching map is removed from the kept list. This
	 * serves both declining received invites and cancelling sent ones.
	 */
	public void clearFriendship(final int index) {

	    Context ctx = mContext;

        // 1. get userTokenByte
        SharedPreferences prefs = ctx.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        String userToken = prefs.getString("userTokenByte", "");
        //2. get friendId
        String friendId = getFriendId(index);

	    if (friendId != null) {
	        if (!SharedMethods.isReachable(ctx)) {
	            
	            SharedMethods.showAlertError(ctx, ctx.getString(R.string.Title_Error), ctx.getString(R.string.ip_NetworkErrorMessage), false);
	        } else {
		        //3. execute service
		        FriendsService serv = new FriendsService();
		        serv.setCallback(this);
		        serv.clearFriendship(userToken, friendId);

	    		if(mHashData != null) {
			        for (HashMap<String, Object> hash : mHashData) {
			        	if (getHashString(hash,"pid").equals(friendId)) {
			        		mHashData.remove(hash);
			        		
			        		setData(mHashData);
				            notifyDataSetChanged();
				            // Leaving the loop right after remove is required, because continuing
				            // the for-each over the changed list would throw
				            // ConcurrentModificationException.
				            break;
			        	}
			        }
	    		}
	        }
	    }
	}

	/**
	 * Returns the pid of the map at index, or null for header and empty rows. A map without a pid
	 * yields an empty string, which still passes the callers' null check.
	 */
	String getFriendId(int index) {

		String friendId = null;
        Object item = getItem(index);
        if (item != null && item instanceof HashMap) {
            try {
				friendId = getHashString((HashMap<String, Object>)item, "pid");
            } catch (Exception e) {
            }
        }
        return friendId;
	}
	
    /**
     * Only a result type starting with VALID triggers a reload, replacing the local edit with
     * server data; other results leave the edited rows in place.
     */
    @Override
    public void onTaskComplete(String type, Object response) {

        if(type != null && type.startsWith("VALID")) {

            mFriendsListFragment.reloadData();
        }
    }

    /**
     * mContext must be a UplayClientActivity or the cast fails. Redraws the options menu and the
     * action bar.
     */
    public void refreshMenu() {
    	
        UplayData uplay = UplayData.INSTANCE;
   		Activity activity = (Activity)mContext;
        ActivityCompat.invalidateOptionsMenu(activity);
        ((UplayClientActivity)activity).refreshActionBar();
    }
}
