package com.seldato;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.seldato.client.UplayClientActivity;
import com.seldato.client.login.UplayLoginActivity;
import com.seldato.general.UplayData;
import com.seldato.services.AuthenticationService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.tools.LogUplay;

import java.util.Map;

/**
 * This is the main instance of the Uplay SDK.
 *
 */
public class SeldaTo
{

	private static boolean mIsStarted;

	private SeldaToResponse mUplayCallback;

	private Context context;
	/**
	 * Constructor
	 */
	public SeldaTo(Context pContext, String pApplicationName, String pAppKey, String pAppSecret, String pApplicationVersion) 
	{
		UplayData.INSTANCE.init(pContext, pApplicationName, pApplicationVersion, pAppKey, pAppSecret);
		setContext(pContext);
	}

	/**
	 * Constructor
	 */
	public SeldaTo(Context pContext, String pApplicationName, String pAppKey, String pAppSecret, String pApplicationVersion, boolean pDevFlag) 
	{
		UplayData.INSTANCE.init(pContext, pApplicationName, pApplicationVersion, pAppKey, pAppSecret, pDevFlag);
		setContext(pContext);
	}

	/**
	 * Sets the application callback interface
	 * @param pCallback Callback to be set
	 */
	public void setCallBack(SeldaToResponse pCallback)
	{
		this.setmUplayCallback(pCallback);
	}
	
	
	/**
	 * Starts the UPlay SDK process with all modules.
	 * Does nothing while it is already started.
	 */
	public void startUplay()
	{
		if (!mIsStarted)
		{
			mIsStarted = true;
			
			Intent intent = new Intent();
			intent.putExtra("uplayModule","UplayModulesAll");
			intent.setClass(getContext(), UplayClientActivity.class);
			getContext().startActivity(intent);
		}
	}
	
	
	/**
	 * Starts the Uplay SDK process
	 * with specific module only
	 */
	public void startUplayModule(String pModuleName)
	{
		UplayData cacheMem = UplayData.INSTANCE;
		
		if (!mIsStarted)
		{
			mIsStarted = true;
			
			cacheMem.setUplayModule(pModuleName);
			
			Intent intent = new Intent();
			intent.putExtra("uplayModule", pModuleName);
			intent.setClass(getContext(), UplayClientActivity.class);
			getContext().startActivity(intent);
		}
	}
	
	public static final int IMAGE_ID_AVATAR 			= -100010; 	//id to use when profile pic is requested
	public static final int IMAGE_ID_ACTION         	= -100011; 	//id to use when action pic is requested
	public static final int IMAGE_ID_REWARD         	= -100012; 	//id to use when reward pic is requested
	public static final int IMAGE_ID_AVATAR_FRIEND  	= -100020;	//id to use when profile friend pic is requested
	public static final int IMAGE_ID_REWARD_FRIEND		= -100022;	//id to use when reward friend pic is requested
	public static final int IMAGE_ID_ACTION_FRIEND		= -100021;	//id to use when action friend pic is requested
	public static final int IMAGE_ID_PROFILE_FRIEND	    = -100023;	//id to use when profile pic for friend is requested	
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * This method will be used for sign out Message in the game
	 */
	public void forceUplayLogout() 
	{
		InGameSharedMethods.forceUplayLogout();
	}


	public SeldaToResponse getmUplayCallback() {
		return mUplayCallback;
	}

	public void setmUplayCallback(SeldaToResponse mUplayCallback) {
		this.mUplayCallback = mUplayCallback;
	}

	public static final int FINE_MEM_LIMIT = 400;
	public static final int FREE_MEM_LIMIT = 240;

	public void showProdBlocker()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id){}
		});

		builder.setMessage("PROD setting has been temporarily disabled. This uplay version cannot be deployed to PROD.").setTitle("Error");

		AlertDialog dialog = builder.create();

		dialog.show();
	}
	
	public void openLogin()
	{
		Intent intent = new Intent();
		intent.setClass(getContext(), UplayLoginActivity.class);
		getContext().startActivity(intent);
	}

	public static void stopUplay()
	{
		mIsStarted = false;
	}



	public void startLoginMethods(String pUsername, String pPassword)
	{

		final AuthenticationService authentication = new AuthenticationService();
		authentication.setCallback(new AuthenticationServiceResponse() {

			@Override
			public void onTaskComplete(String pResponseCode, Map<String, Object> pDataToReturn) {
				LogUplay.w("startLoginMethods","completed");

				if (pResponseCode.equals("AUTHENTICATION_VALID"))
				{
					String userGUID;
					String userToken;
					String userTokenByte;

					SharedPreferences settings = context.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();                            	
					editor.putString("userEmail", pUsername);
					editor.putString("userName", (String) pDataToReturn.get("AccountName"));
					editor.putString("SessionId", (String) pDataToReturn.get("sessionId"));
					editor.putString("password", SharedMethods.encryptPassword(pPassword));
					userGUID = (String) pDataToReturn.get("AccountId");
					editor.putString("userGUID", userGUID);
					userTokenByte = (String) pDataToReturn.get("userTokenByte");
					editor.putString("userTokenByte", userTokenByte);
					userToken = (String) pDataToReturn.get("userToken");
					editor.putString("userToken", userToken);
					editor.putString("Ticket", (String) pDataToReturn.get("Ticket"));

					editor.putString("nameOnPlatform", (String) pDataToReturn.get("nameOnPlatform"));

					editor.commit();
					InGameSharedMethods.getUserRewards(null); //gets and keep the remote user rewards
					authentication.welcomeUser(settings.getString("userGUID", ""), settings.getString("userToken", ""));
				}
				else 
				{

					if (pResponseCode.equals("WELCOME_USER_FIRST") || pResponseCode.equals("WELCOME_USER_COMPLETED"))
					{

						UplayData.INSTANCE.isWelcome |= pResponseCode.equals("WELCOME_USER_FIRST");

						//the user instantiated action not completed from last session will be restored
						InGameSharedMethods.saveActionsInfo(); //save actions from remote data
						
						InGameSharedMethods.getUserRewards(null); //gets and keep the remote user rewards

						//try to complete all the actions that were completed but not saved in the uplay cloud
						InGameSharedMethods.submitSavedActionCompleted();
					}

				}}});

		authentication.login(pUsername, pPassword);

	}
}
