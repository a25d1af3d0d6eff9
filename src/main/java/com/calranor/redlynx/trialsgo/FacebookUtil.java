/*
 * Wraps the Facebook SDK session for a native activity: logging in and out, posting a photo,
 * sending friend invites, checking whether a page is liked and logging app events. Requests that
 * need a login or a permission the session lacks are stored as one pending action and run again by
 * the session status callback once the user is back, or by onResume for the page check. The
 * callback and the request completions report success or failure to the native side through
 * setResultState. onCreate must run first, because it sets the activity, the lifecycle helper, the
 * event logger and the invite id list that the other methods use.
 */
package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class FacebookUtil {

	private enum PendingAction{
		NONE,
		LOGIN_FB,
		POST_PHOTO,
		INVITE_FRIENDS,
		LIKE_PAGE,
	}
	
	private enum PermissionType{
		NONE,
		READ_PERMISSION,
		PUBLISH_PERMISSION,
	}
	
	private enum ResultState{
		NONE,
		FB_SUCCESS,
		FB_FAILED,
	}
	
	/**
	 * Read permissions requested together by setReadPermissions; hasReadPermissions demands every
	 * one of them, so adding an entry here makes existing sessions ask again.
	 */
	private final String[] PERMISSION ={
		"user_friends", "user_likes", "user_photos", 
	};
	
	private String ALBUM_NAME = "Trials_Pune_10";
	private String FB_PAGE_ID = "1383384771978440";
	
	/**
	 * Records which permission request is in flight, so the status callback knows whether to check
	 * read or publish permissions; the callback resets it to NONE after one check.
	 */
	private PermissionType permissionType = PermissionType.NONE;	
	/**
	 * A single slot: storing a new action replaces any earlier one that has not run yet.
	 */
	private PendingAction pendingAction = PendingAction.NONE;
	private ResultState resultState = ResultState.NONE;
	/**
	 * Finds out whether the user likes FB_PAGE_ID and caches the answer in fbPageLikeStatus, which
	 * isPageLiked returns. Without the read permissions it stores LIKE_PAGE and asks for them, and
	 * the status callback calls back here once they are granted.
	 */
	private void checkPageLikeStatus(){
		if(!hasReadPermissions()){
			pendingAction = PendingAction.LIKE_PAGE;
			setReadPermissions();
		}
		else{
			Request r = new Request(Session.getActiveSession(), "/me/likes", null, HttpMethod.GET, new Request.Callback(){

				@Override
				public void onCompleted(Response response){
					// The whole response's string form is searched for the page id, so the id
					// appearing anywhere in it counts as liked.
					if(response.toString().contains(FB_PAGE_ID)){
						fbPageLikeStatus = true;
					}else{
						fbPageLikeStatus = false;
					}
				}
				
			});
			r.executeAsync();	
		}
	}
	
	private void handlePendingAction(){
		// The slot is cleared before dispatch, so an action that must wait again can store itself
		// anew. For example, postPhoto without publish permission stores POST_PHOTO, and that
		// value would otherwise be wiped.
		PendingAction tempPendingAction = pendingAction;
		pendingAction = PendingAction.NONE;
		switch (tempPendingAction) {
		case POST_PHOTO:
			postPhoto();
			break;
		case INVITE_FRIENDS:	
			requestInvitableFriends(inviteMessage, dialogTitle, targetFriendFacebookId);
			break;
			
		case LIKE_PAGE:
			checkPageLikeStatus();
			break;

		default:
			break;
		}
	}
	
	private boolean hasPublishPermission(){
		Session session =Session.getActiveSession();
		return session != null && session.getPermissions().contains("publish_actions");
	}

	/**
	 * The granted permissions are turned into one string and each required name is looked for in
	 * it as a substring; a single missing name gives false.
	 */
	private boolean hasReadPermissions(){
		for(int i=0; i< PERMISSION.length; ++i){
			String permission = PERMISSION[i];
			if(!Session.getActiveSession().getPermissions().toString().contains(permission)){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * With publish permission the action runs at once. With an open session that lacks it, publish
	 * permission is requested and the action waits for the callback. With no session, or one not
	 * open, the user logs in first.
	 */
	private void performPublish(PendingAction action){
		Session session = Session.getActiveSession();
		
		if(session != null){
			pendingAction = action;
			if(hasPublishPermission()){
				handlePendingAction();
				return;
			}else if(session.isOpened()){
				setPublishPermission();
				return;
			}
		}
		
		// login overwrites this with LOGIN_FB only when no session is open, so the action stored
		// here is what remains otherwise.
		pendingAction = action;
		login(true);
	}
	
	private void postPhoto(){
		// The permission request is answered through the status callback, which runs POST_PHOTO
		// again once the grant has arrived.
		if(!hasPublishPermission()){
			setPublishPermission();
			pendingAction = PendingAction.POST_PHOTO;
		}					
		else{
			// Logged before the upload, so it counts attempts, whatever the upload's outcome.
			logger.logEvent("fb_success",1.00);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The file is decoded and then re-encoded as JPEG at quality 100, and the bytes are
			// sent as the "picture" field together with shareMessage as the caption.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile( shareFilePath, options );
			// A missing or unreadable picture is reported as a failed share.
			if(bitmap == null){
				setResultState(ResultState.FB_FAILED);
				return;
			}
			Bundle postParams = new Bundle();
			postParams.putString("message", shareMessage);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			postParams.putByteArray("picture", byteArray);
			Request r = new Request(Session.getActiveSession(), "/me/photos", postParams, HttpMethod.POST, new Request.Callback(){

				@Override
				public void onCompleted(Response response){
					// A null response or any error reports 0 to the native side; anything else
					// reports 1.
					if(response == null || response.getError() != null)
					{
						setResultState(ResultState.FB_FAILED);
						resultState = ResultState.FB_FAILED;
					}
					else if(response != null && response.getError()== null)
					{
						setResultState(ResultState.FB_SUCCESS);
						resultState = ResultState.FB_SUCCESS;
					}
				}
				
			});
			r.executeAsync();
			Log.i("FB", "POST 9");
		}
		
	}
	
	private void setPublishPermission(){

		permissionType = PermissionType.PUBLISH_PERMISSION;
		Session session = Session.getActiveSession();
		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, Arrays.asList("publish_actions"));
		session.requestNewPublishPermissions(newPermissionsRequest);		
	}
		
	private void setReadPermissions(){
		permissionType = PermissionType.READ_PERMISSION;
		
		Session session = Session.getActiveSession();
		Session.NewPermissionsRequest r = new Session.NewPermissionsRequest(activity, Arrays.asList(PERMISSION));
		session.requestNewReadPermissions(r);
	}
	
	/**
	 * Maps the state to the native result callback: 1 for FB_SUCCESS and 0 for FB_FAILED. NONE
	 * sends nothing.
	 */
	private void setResultState(ResultState state){
		if(state == ResultState.FB_SUCCESS){
			CustomNativeActivity.getNativeActivity().sendResultCallback(1);
		}else if(state == ResultState.FB_FAILED){
			CustomNativeActivity.getNativeActivity().sendResultCallback(0);
		}
	}
		
	// Activity used for Facebook dialogs and session handling
	private Activity activity;
	/**
	 * Kept from onCreate so that a successful login can save the session into it.
	 */
	private Bundle savedInstanceState;
	private UiLifecycleHelper uiHelper;
	/**
	 * Ids gathered from the most recent invite dialog; cleared at the start of each
	 * requestInvitableFriends call.
	 */
	private List<String> requestedUserID ;
	
    /**
     * Stays false until checkPageLikeStatus gets an answer; it is a cached value, not a live
     * query.
     */
    private boolean fbPageLikeStatus = false;
	private String shareMessage = "";
	private String shareFilePath = "";
	
	/**
	 * Runs on every state change of an open session. It fetches the user, then reports the login
	 * result or a refused permission, and finally runs any pending action. A failed login is
	 * reported as a failure.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	if(session.isOpened()){
    		    Request.newMeRequest(session, new Request.GraphUserCallback(){
    		        @Override
    		        public void onCompleted(GraphUser user, Response response) {
    		        	if(user != null){
    		        		// Only a login started by login() reports success here; an action
    		        		// stored after login() replaces LOGIN_FB, so that action runs instead
    		        		// of a login report.
    		        		if(pendingAction == PendingAction.LOGIN_FB){
    		        			Session.saveSession(Session.getActiveSession(), savedInstanceState);
    		        			setResultState(ResultState.FB_SUCCESS);
    		        			pendingAction = PendingAction.NONE;
    		        		}
    		        		
    		        		// A refused permission clears the pending action, so the action that
    		        		// asked for it is dropped and handlePendingAction below does nothing.
    		        		if(permissionType != PermissionType.NONE){
    		        		
    		        			if(permissionType== PermissionType.READ_PERMISSION){
    		        				if(!hasReadPermissions()){
    		        					pendingAction = PendingAction.NONE;
    		        					setResultState(ResultState.FB_FAILED);
    		        				}
    		        			}
    		        			else if(permissionType== PermissionType.PUBLISH_PERMISSION)
    		        			{
    		        				if(!hasPublishPermission()){
    		        					pendingAction = PendingAction.NONE;
    		        					setResultState(ResultState.FB_FAILED);
    		        				}
    		        			}
    		        			permissionType = PermissionType.NONE;
    		        		}
    		        		
    		        		handlePendingAction();
    		        	}
    		        	
    	        		// A null user or a failed request reports failure, even after the steps
    	        		// above have run for a non-null user.
    	        		if(user == null || response == null || response.getError() != null)
    	        			setResultState(ResultState.FB_FAILED);
    		        }
    		    }).executeAsync();
		     }else if(state == SessionState.CLOSED_LOGIN_FAILED){
		    	 // A cancelled or failed login is reported as a failure.
		    	 setResultState(ResultState.FB_FAILED);
		     }
        }
    };
	
	private AppEventsLogger logger;
	private String inviteMessage;
	private String dialogTitle;
	private String targetFriendFacebookId;
	
	/*
	 * Default Constructor. Do not remove it
	 */
	public FacebookUtil(){
	}
	
    /**
     * The active session is saved into the passed bundle at once when one exists.
     */
    public void onCreate(Activity parentActivity, Bundle savedInstanceState){
    	
    	activity = parentActivity;
    	this.savedInstanceState = savedInstanceState;
    	uiHelper = new UiLifecycleHelper(activity, callback);
        uiHelper.onCreate(savedInstanceState);
        logger = uiHelper.getAppEventsLogger();
        
        requestedUserID = new ArrayList<String>();
        
        if(Session.getActiveSession() != null){
        	Session.saveSession(Session.getActiveSession(), savedInstanceState);
        }
    }
	
    public void onResume(){
    	uiHelper.onResume();
    	AppEventsLogger.activateApp(activity);
    	
    	// Reached after openFBPage when the user comes back. The like check is asynchronous, so
    	// isPageLiked gives the new answer only once the request completes.
    	if(pendingAction == PendingAction.LIKE_PAGE){
    		if(isPageLiked()){
    			pendingAction = PendingAction.NONE;
    		}else{
    			handlePendingAction();
    		}
    	}
    }

	
    public void onPause(){
    	uiHelper.onPause();
    	AppEventsLogger.deactivateApp(activity);
    	
    }
    
    public void onDestroy(){
        uiHelper.onDestroy();
    }
    
    public void onActivityResult(Activity parentActivity, int requestCode, int resultCode, Intent data){
		// Results without data are forwarded only when cancelled, so a cancelled screen ends the request.
		if(data != null || resultCode == Activity.RESULT_CANCELED)
		{
			if(Session.getActiveSession()!=null)
				Session.getActiveSession().onActivityResult(parentActivity, requestCode, resultCode, data);
	
			if(uiHelper != null){
	            uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback(){
	
	                @Override
	                public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle bundle) {
                    }
	
	                @Override
	                public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	                    Log.e("Activity", String.format("Error: %s", error.toString()));
	                }
	            });
       }
		}
	}
	
	/**
	 * Nothing is posted here. The cached session is reopened, or without one the user logs in, and
	 * the stored POST_PHOTO action runs from the callback.
	 */
	public void share(String shareMessage, String shareFilePath){

    	// A cached session is reopened and given the status callback, so its state change runs the
    	// POST_PHOTO action stored below.
    	if(Session.openActiveSessionFromCache(activity) == null)
    		login(true);
    	else
    		Session.getActiveSession().addCallback(callback);
        this.shareMessage = shareMessage;
    	this.shareFilePath = shareFilePath;
    	// Set after login(true), so this replaces the LOGIN_FB that login may have stored; the
    	// callback then posts the photo and does not report a login.
    	this.pendingAction = PendingAction.POST_PHOTO;
	}
	
	// Computes the SHA digest of each signing certificate; the result is not used
	void getHashKey() {
		   try {
		       PackageInfo info = activity.getPackageManager().getPackageInfo("com.trials.FacebookTrials", PackageManager.GET_SIGNATURES);
		       for (Signature signature : info.signatures) {
		           MessageDigest md = MessageDigest.getInstance("SHA");
		           md.update(signature.toByteArray());
		           String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
		       }
		   } catch (PackageManager.NameNotFoundException e1) {
		       Log.e("name not found", e1.toString());
		   } catch (NoSuchAlgorithmException e) {
		       Log.e("no such an algorithm", e.toString());
		   } catch (Exception e) {
		       Log.e("exception", e.toString());
		   }
		}
	
	public String[] getRequestedUserIds(){
		// Returns the ids as an array; it is empty before any invite completes and after a new
		// invite starts.
		return requestedUserID.toArray(new String[requestedUserID.size()]);
	}

    public boolean isLoggedIn(){
        Session session = Session.getActiveSession();
        // A token of length 0 or 1 counts as not logged in.
        return (session != null && session.getAccessToken() != null && session.getAccessToken().length() > 1);
    }
    
    public boolean isPageLiked(){
    	return fbPageLikeStatus;
    }
    
    /**
     * Does nothing when a session is already open, so no result is reported in that case.
     */
    public void login(boolean allowUserInterfaceOperation){
    	
        Session session = Session.getActiveSession();
        if(session == null || !session.isOpened()){
        	pendingAction = PendingAction.LOGIN_FB;
            Session.openActiveSession(activity, allowUserInterfaceOperation, callback);

        }
    }
    
    public void logout(){
        Session session = Session.getActiveSession();
        if(session != null){
            // The token is cleared and the active session dropped, so the next login opens a fresh
            // session.
            session.closeAndClearTokenInformation();
            Session.setActiveSession(null);
        }
    }
	
	public void openFBPage(String fbUrl){
		// Read in onResume when the user returns from the page; the likes can only be read when logged in.
		if(isLoggedIn())
			pendingAction = PendingAction.LIKE_PAGE;
		Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl));
		activity.startActivity(facebookIntent);
		
		
	}
	public void requestInvitableFriends(String inviteMessage, String dialogTitle, String to){
		requestedUserID.clear();
		this.inviteMessage = inviteMessage;
		this.dialogTitle = dialogTitle;
		this.targetFriendFacebookId = to;
		
        // Only an open session shows the dialog. Otherwise the arguments are kept in the fields
        // above and the request runs again from handlePendingAction after login.
        if(Session.getActiveSession() != null && Session.getActiveSession().isOpened()){
        	Bundle params = new Bundle();
        	
        	if(inviteMessage != null && !inviteMessage.isEmpty()){
        		params.putString("message", inviteMessage);
        	}else{
        		// An empty or null message falls back to "INVITE FRIENDS"; the title and the
        		// target are sent only when they are non-empty.
        		params.putString("message", "INVITE FRIENDS");
        	}
        	
        	if(dialogTitle != null && !dialogTitle.isEmpty()){
        		params.putString("title", dialogTitle);
        	}
        	
        	if(to != null && !to.isEmpty()){
        		params.putString("to", to);
        	}
        	
        	new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession(), params)
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
     		
     			@Override
     			public void onComplete(Bundle values, FacebookException error) {
     				// An error reports 0 and a non-null result reports 1. If both the error and
     				// the result are null, nothing is reported.
     				if(error!=null)
     				{
     					setResultState(ResultState.FB_FAILED);
     					resultState = ResultState.FB_FAILED;
     				}
     				else if(values!=null)
     				{
     					setResultState(ResultState.FB_SUCCESS);
     					resultState = ResultState.FB_SUCCESS;
     					{
     						Set<String> keys = values.keySet();
     						for(int i=0; i < keys.size() ; ++i)
     						{
     							// Keys containing "to" carry the invited ids. For example, result
     							// keys request, to[0] and to[1] add two ids.
     							if(keys.toArray()[i].toString().contains("to"))
     							{
     								requestedUserID.add(values.getString(keys.toArray()[i].toString()));
     							}
     						}
     					}
     				}
     			}
         })
         .build()
         .show();
        	// Cleared after the dialog is shown; the fields are only needed to replay the request
        	// after a login.
        	this.inviteMessage = null;
        	this.dialogTitle = null;
        	this.targetFriendFacebookId = null;
        }else{
    		login(true);
    		// Stored after login(true), which set LOGIN_FB, so after login the callback sends the
    		// invite instead of reporting a login.
    		pendingAction = PendingAction.INVITE_FRIENDS;
        }
    }
	
	/**
	 * Events are logged only while a session is open; otherwise the call does nothing. The
	 * purchase always counts one item.
	 */
	public void sendPurchaseEvent(double valueToSum, String currency, String contentId){
		
        if(Session.getActiveSession() != null && Session.getActiveSession().isOpened()){
        	Bundle params = new Bundle();
        	params.putString("fb_currency", currency);	        			
        	params.putString("fb_content_id", contentId);
        	params.putInt("fb_num_items", 1);
        	logger.logEvent("fb_mobile_purchase", valueToSum, params);
        }    	
	}
	
	public void sendTutorialCompletedEvent(){

        if(Session.getActiveSession() != null && Session.getActiveSession().isOpened()){
        	Bundle params = new Bundle();
        	params.putString("fb_content_id", "ABCD");
        	logger.logEvent("fb_mobile_tutorial_completion", params);
        }
	}
	
	public void sendUplayRegistrationEvent(){
        if(Session.getActiveSession() != null && Session.getActiveSession().isOpened()){
        	Bundle params = new Bundle();
        	params.putString("fb_registration_method", "UPlay");
        	logger.logEvent("fb_mobile_complete_registration", params);
        }
	}

	public void setAlbumName(String albumName) {
		this.ALBUM_NAME = albumName;
	}
	
	/**
	 * checkPageLikeStatus searches for this id, so it must be set before a like check starts.
	 */
	public void setFbPageID(String fbPageID){
		this.FB_PAGE_ID = fbPageID;
	}
	
	public String getAccessToken(){
		// Returns an empty string when there is no session or no token.
		return (Session.getActiveSession() != null && Session.getActiveSession().getAccessToken()!=null )? Session.getActiveSession().getAccessToken(): "";
	}
}
