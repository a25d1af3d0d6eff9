/*
 * Turns a list of reward or action item maps into list rows and runs the dialogs for redeeming and
 * downloading rewards. setData fills the items. getView reuses or inflates a winlist_item row, and
 * getWinCellView fills it from the map keys Name, Description, Value, Code, ImagesLocalized and
 * Platforms, using the shared UplayData.INSTANCE for the platform code, image base URL and account
 * balance. In "Rewards" mode an unpurchased row's redeem button leads to displayRedeemAlert, whose
 * WinService callback marks the row purchased, deducts the balance and refreshes the menu. The
 * context must be a UplayClientActivity, because refreshMenu and the download dialog cast it.
 */
package com.seldato.client.win;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldato.InGameSharedMethods;
import com.seldato.client.UplayClientActivity;
import com.seldato.general.UplayData;
import com.seldato.services.WinService;
import com.seldato.services.responses.WinServiceResponse;
import com.seldato.tools.ImageLoader;
import com.seldato.ui.TextFitView;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WinListAdapter extends ArrayAdapter<HashMap<String, Object>> {
    private final LayoutInflater mInflater;
    private Context mContext;
    /**
     * "Rewards" shows the reward layout (price, redeem or download button); any other value, such
     * as "Actions", shows the completion layout with both buttons hidden.
     */
    private String winMode;
   
    public WinListAdapter(Context context, String winMode) {
        // getView inflates its own winlist_item layout, so the layout passed here is not what the
        // rows are built from.
        super(context, R.layout.list_item);
        
        this.mContext = context;
        this.winMode = winMode;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
    }
    
    /**
     * RewardTypeName "Unlockable" selects the unlock message; any other value selects the download
     * message.
     */
    private void displayRedeemedReward(HashMap<String, Object> itemData) {
    	//build dialog response
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        
        String alertMessage = "";
        
        String alertTitle = mContext.getString(R.string.ip_InfoTitle);
		if (itemData.get("RewardTypeName").toString().equals("Unlockable")) {
			alertMessage = mContext.getString(R.string.ip_RewardAlreadyPurchasedUnlockMessageInGame);
		} else {
			alertMessage = mContext.getString(R.string.ip_RewardAlreadyPurchasedDownloadMessageInGame);
		}
        dialogBuilder.setMessage(alertMessage)
        		.setTitle(alertTitle);
        // The listener does nothing; clicking an AlertDialog button dismisses the dialog on its
        // own.
        dialogBuilder.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
			
			@Override
            public void onClick(final DialogInterface dialog, final int button) {
				//do nothing
            }
		});
        dialogBuilder.create().show();
    }
        
    /**
     * Shows the already-redeemed dialog only when this platform's Purchased value is the string
     * "true"; a missing platform entry or Purchased value leaves the state "" and nothing is
     * shown. The fragment calls this for row clicks in Rewards mode.
     */
    public void displayPurchasedReward(int itemPosition) {
    	//check platformCode
		UplayData uplayData = UplayData.INSTANCE;
    	HashMap<String, Object> itemData = getItem(itemPosition);
        String purchasedState = "";
		ArrayList<HashMap<String, Object>> platformsData = (ArrayList<HashMap<String, Object>>)itemData.get("Platforms");
		for (HashMap<String, Object> platformData : platformsData) {
			// This match is case-sensitive, unlike the lowercase comparison in getWinCellView, so
			// the two can disagree on a code that differs only in case.
			if (((String)platformData.get("PlatformCode")).equals(uplayData.pCode)) {
				if (platformData.get("Purchased") != null) {
					purchasedState = (String)platformData.get("Purchased");
				}
				// Only the first entry for this platform is considered.
				break;
			}
		}
		
		if (purchasedState.equals("true")) {
			this.displayRedeemedReward(itemData);
		}
	}
    
    /**
     * Both balance and price are parsed as integers and compared before any request is made. For
     * example, with balance "120" and Value "150", 120 < 150, so the user gets the
     * not-enough-units dialog with only OK. With balance "200", the user gets a confirm dialog
     * with OK and Cancel, and OK sends the redeem request.
     */
    public void displayRedeemAlert(int itemPosition) {

		//get login data
		HashMap<String, Object> itemData = this.getItem(itemPosition);
		SharedPreferences preferences = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

		// Empty strings are used when the user has no saved login; they are sent to the service as
		// they are.
		final String userId = preferences.getString("userGUID", "");
		final String token = preferences.getString("userToken", "");
		
		//define code, then show the alert
		final String rewardCode = itemData.get("Code").toString();
		
		//build dialog response
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

		UplayData data = UplayData.INSTANCE;
		final int rewardValue = Integer.parseInt(itemData.get("Value").toString());
        String alertMessage = "";
        String alertTitle = "";
    	boolean showCancel = true;
    	// Final so the OK listener can read which dialog variant it belongs to.
    	final boolean isRedeeming;
        if (Integer.parseInt(data.accountBalance) < rewardValue) {
    		isRedeeming = false;
    		alertTitle = mContext.getString(R.string.ip_NotEnoughUnitsTitle);
    		alertMessage = mContext.getString(R.string.Reward_Notenoughunits);
    		showCancel = false;
        } else {
        	isRedeeming = true;
        	alertMessage = mContext.getString(R.string.Asktext_redeemfor, itemData.get("Name")) + "\n";
			alertMessage += mContext.getString(R.string.wp_RewardsPageAskRedeem, itemData.get("Value"), data.accountBalance) +".";
            alertTitle = mContext.getString(R.string.ip_RedeemYourRewardTitle);
        }
		
        dialogBuilder.setMessage(alertMessage).setTitle(alertTitle);
        dialogBuilder.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
					
			@Override
            public void onClick(final DialogInterface dialog, final int button) {
				
				// On the not-enough-units dialog OK only closes it.
				if(isRedeeming){
					final UplayData data = UplayData.INSTANCE;
					
						WinService winService = new WinService(data.pCode, data.gCode);
						// The callback is the only place the local state changes after a redeem;
						// nothing is updated before the service answers.
						winService.setWinServiceCallback(new WinServiceResponse() {
							
							@Override
							public void onWinDataReceived(String code, ArrayList<HashMap<String, Object>> result) {
								// a refused or failed redeem changes neither the cell nor the balance
								if (code.equals("Error"))
									return;
								
								//update local cell
								updateRedeemedItem(itemPosition);
								// Balance is kept as a string, so it is parsed, reduced and
								// formatted back: "200" minus a value of 150 gives "50".
								data.accountBalance = Integer.toString(Integer.parseInt(data.accountBalance) - rewardValue);
								
								// The profile flag and the menu refresh come after the balance
								// update, so the refreshed action bar runs with the new balance
								// already stored.
								data.mIsProfileChanged = true;
								refreshMenu();
							}
						});
						winService.redeem(userId, token, rewardCode, false);
				}
            }
        });
        
        // Cancel exists only on the confirm variant; the insufficient-funds dialog has OK alone.
        if (showCancel) {
	        dialogBuilder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
	    			
	    			@Override
	            	public void onClick(final DialogInterface dialog, final int button) {
						//do nothing
	            	}
	    		}
	        );
        }

        dialogBuilder.create().show();
	}
    
    /**
     * Like displayRedeemedReward, but the message is formatted with the item's own PlatformCode,
     * and the non-unlockable case uses the download message without the InGame suffix.
     */
    public void displayRewardRedeemedDialog(HashMap<String, Object> itemData) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

		String alertMessage = "";
        
        String alertTitle = mContext.getString(R.string.ip_InfoTitle);
		if (itemData.get("RewardTypeName").equals("Unlockable")) {
			alertMessage = mContext.getString(R.string.ip_RewardAlreadyPurchasedUnlockMessageInGame,
					itemData.get("PlatformCode"));
		} else {
			alertMessage = mContext.getString(R.string.ip_RewardAlreadyPurchasedDownloadMessage,
					itemData.get("PlatformCode"));
		}
		dialogBuilder.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
			@Override
            public void onClick(final DialogInterface dialog, final int button) {
				//do nothing
            }
		});
		dialogBuilder.setMessage(alertMessage).setTitle(alertTitle);
		dialogBuilder.create().show();			
	}
		
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // reuse the recycled view when available
        View view = null;
        // A recycled row keeps the visibility and listeners of its previous item, which is why
        // getWinCellView sets every section and button state on each branch.
        if (convertView == null)
        	view = mInflater.inflate(R.layout.winlist_item, parent, false);
        else
        	view = convertView;
        
        HashMap<String, Object> itemData = this.getItem(position);
    	view = getWinCellView(view, itemData, position);
    		
        return view;
    }

	public View getWinCellView(View view, HashMap<String, Object> itemData, final int position) {
    	
    	UplayData data = UplayData.INSTANCE;
    	// Line breaks are stripped from the name so it fits a single title line.
    	String name = itemData.get("Name").toString().replaceAll("\n", "").replaceAll("\r", "");
    	String description = itemData.get("Description").toString();
    	String value = itemData.get("Value").toString();
    	final String rewardCode = itemData.get("Code").toString();

    	String imageName = "";
    	
    	// The image is taken from the first ImagesLocalized entry whose Code is "iPhone"; with no
    	// such entry or no Url, imageName stays "" and only the base URL is requested.
    	ArrayList<HashMap<String, Object>> imagesLocalizedData = (ArrayList<HashMap<String, Object>>)itemData.get("ImagesLocalized");
        if (imagesLocalizedData != null) {
        	for (HashMap<String, Object> imagesLocalizedHash : imagesLocalizedData) {
        		if (imagesLocalizedHash.get("Code") != null && ((String)imagesLocalizedHash.get("Code")).equals("iPhone")) {
        			if (imagesLocalizedHash.get("Url") != null) {
        				imageName = (String)imagesLocalizedHash.get("Url");
        			}
        			break;
        		}
        	}
        }
       
      	//set elements
    	final TextFitView cellTitle = (TextFitView)view.findViewById(R.id.list_item_title);
    	cellTitle.setText(name);
    	
    	final TextFitView cellDescription = (TextFitView)view.findViewById(R.id.list_item_description);
    	cellDescription.maxLineCount = 2;
    	cellDescription.setText(description);
    	
    	//check platformCode
		final String pCode = data.pCode;
		String completedState = "";
		String purchasedState = "";
		ArrayList<HashMap<String, Object>> platformsData = (ArrayList<HashMap<String, Object>>)itemData.get("Platforms");
		// Platform codes are compared ignoring case. Completed and Purchased are stored as the
		// strings "true"/"false", not booleans.
		for (HashMap<String, Object> platformData : platformsData) {
			if (((String)platformData.get("PlatformCode")).toLowerCase().equals(pCode.toLowerCase())) {
				if (platformData.get("Completed") != null) {
					completedState = (String)platformData.get("Completed");
				} 
				if (platformData.get("Purchased") != null) {
					purchasedState = (String)platformData.get("Purchased");
				}
				break;
			}
		}
    	
    	TextView cellValue = (TextView) view.findViewById(R.id.list_item_value);
    	RelativeLayout completedSection = (RelativeLayout) view.findViewById(R.id.completed_section);
    	RelativeLayout nonCompletedSection = (RelativeLayout) view.findViewById(R.id.noncompleted_section);
         
    	Button actionButton = (Button) view.findViewById(R.id.redeemBtn);
         
    	// Rewards mode decides by the purchase state; the other mode decides by the completion
    	// state.
    	if (winMode.equals("Rewards")) {
    		cellValue.setText(value);
    		
    		 //check purchased state
			if (purchasedState != null && purchasedState.equals("true")) {
			    
				completedSection.setVisibility(View.VISIBLE);
			    nonCompletedSection.setVisibility(View.GONE);
			    
			    itemData.get("RewardTypeName").toString();
			    
			    // From here on, actionButton refers to the download button instead of the redeem button.
			    actionButton = (Button) view.findViewById(R.id.downloadBtn);
			    if (itemData.get("RewardTypeName").equals("Downloadable")) {
			    	actionButton.setVisibility(View.VISIBLE);

			    	
			    	actionButton.setTag(rewardCode);
			    	actionButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The download URL comes from locally saved reward info, not from the
							// list data. The loop has no break, so the last entry with a matching
							// RewardCode wins; with no saved list or no match, the click does
							// nothing.
							ArrayList<HashMap<String, String>> savedRewardsInfo = InGameSharedMethods.getSavedRewardsInfo();
							String rewardUrl = null;
					    	if (savedRewardsInfo != null) {
								for (HashMap<String, String> savedRewardInfo : savedRewardsInfo) {
									if(savedRewardInfo.get("RewardCode").equals(rewardCode)){
										rewardUrl = savedRewardInfo.get("Url").toString();
									}
								}
								
								if(rewardUrl != null){
									AlertDialog.Builder dialogBuilderDownloadable = new AlertDialog.Builder(mContext);
				        			
				        			String alertTitle = mContext.getString(R.string.mob_DownloadableRewardTitle);
						            dialogBuilderDownloadable.setMessage(R.string.mob_DownloadableRewardConfirm)
						    				.setTitle(alertTitle);
                            // Copied into a final local so the OK listener can use it.
                            final String finalRewardUrl = rewardUrl;
	            			dialogBuilderDownloadable.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int button) {
                                    // The context is cast to Activity here, so the adapter must be
                                    // built with an Activity.
                                    InGameSharedMethods.getDownloadSecureRewardUrl((Activity) mContext, finalRewardUrl);
                                }
                            });
				            
				            dialogBuilderDownloadable.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int button) {
                                    //do nothing
                                }
                            }
		                 );
				            dialogBuilderDownloadable.create().show();			
								}
							}
					    	
						}
					});
			        
			    } else {
			    	actionButton.setVisibility(View.GONE);
			    }
			     
			} else {
		        
	           	cellValue.setText(value);
	           	completedSection.setVisibility(View.GONE);
	           	nonCompletedSection.setVisibility(View.VISIBLE);
	           	actionButton.setVisibility(View.VISIBLE);
	           
	           	actionButton.setTag(rewardCode);
		        
	           	actionButton.setOnClickListener(new View.OnClickListener() {
				
	           		@Override
	           		public void onClick(View v) {
                        // position is captured when the row is bound; displayRedeemAlert reads
                        // whatever item sits at that position when the button is clicked.
                        displayRedeemAlert(position);
	           		}
	           	});
	           
		   }
    	} else {
    		// Neither button exists in this mode, so both are hidden explicitly; otherwise a row
    		// recycled from Rewards mode would keep its button.
    		actionButton.setVisibility(View.GONE);
    		
    		actionButton = (Button) view.findViewById(R.id.downloadBtn);
    		actionButton.setVisibility(View.GONE);
    		
    		if (completedState != null && completedState.equals("true")) {
    			completedSection.setVisibility(View.VISIBLE);
    			nonCompletedSection.setVisibility(View.GONE);
    		} else {
    			// The value is only written for uncompleted actions, since completed rows hide the
    			// section it belongs to.
    			cellValue.setText(value);
    			completedSection.setVisibility(View.GONE);
    			nonCompletedSection.setVisibility(View.VISIBLE);
    		}
    	}

        ImageView image = (ImageView)view.findViewById(R.id.list_icon);
        ImageLoader imLoader = new ImageLoader(mContext);
        // The image URL is the shared base URL followed by the iPhone image name.
        String imgURL = data.iconImageUrlString + imageName;
        imLoader.DisplayImage(imgURL, R.drawable.empty, image, position+6666);
         
        return view;
     }
    
    public void refreshMenu() {
        //refresh menu
		UplayData data = UplayData.INSTANCE;
		// Fails with a ClassCastException unless the context is a UplayClientActivity.
		Activity activity = (Activity)mContext;
		
		ActivityCompat.invalidateOptionsMenu(activity);
	    ((UplayClientActivity)activity).refreshActionBar();
	}

	/**
	 * Replaces all items; null just empties the list. Each add goes through ArrayAdapter, which
	 * notifies the list by default.
	 */
	public void setData(List<HashMap<String, Object>> data) {
        clear();
        if (data != null) {
            for (HashMap<String, Object> dataHashItem : data) {
            	add(dataHashItem);
            }
        }
	}
	
	/**
	 * The rows are not redrawn here; the fragment restarts its loader right after changing the
	 * mode.
	 */
	public void setWinMode(String winMode) {
		this.winMode = winMode;
	}
	
	/**
	 * Mutates the item's platform map in place so the next bind shows it as purchased, then
	 * redraws, then shows the redeemed dialog. The platform match is case-sensitive, as in
	 * displayPurchasedReward.
	 */
	public void updateRedeemedItem(int itemPosition) {
		//check platformCode
		UplayData uplayData = UplayData.INSTANCE;
    	HashMap<String, Object> itemData = getItem(itemPosition);
		ArrayList<HashMap<String, Object>> platformsData = (ArrayList<HashMap<String, Object>>)itemData.get("Platforms");
		for (HashMap<String, Object> platformData : platformsData) {
			if (((String)platformData.get("PlatformCode")).equals(uplayData.pCode)) {
				platformData.put("Purchased", "true");
				break;
			}
		}
        this.notifyDataSetChanged();	
        
        this.displayRedeemedReward(itemData);
	}
}
