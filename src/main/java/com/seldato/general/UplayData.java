/*
 * Holds process-wide app settings in a single enum constant: environment and game codes, service
 * base URLs, device locale values and the current Context or Activity. init saves the codes to a
 * private preferences file and restoreState reads them back. Both then rebuild the URLs and the
 * locale values, and getInstance runs restoreState lazily while environmentMode is still null.
 * refreshUrls picks one of two URL sets by environmentMode and can then point every http URL at a
 * server named by a system property. The screen size helpers read the stored context to tell
 * phones from tablets.
 */
package com.seldato.general;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.seldato.client.profile.ProfileData;
import com.seldato.tools.LogUplay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public enum UplayData implements Serializable {

	INSTANCE;
	
	public static final String ANDROID_PLATFORM_CODE = "ANDROID";
	/** System property naming a stand-in account server for every base URL. */
	public static final String SERVER_PROPERTY = "account.server";

	/**
	 * These match the size bits of Configuration.screenLayout (0 undefined, 1 small up to 4
	 * xlarge), so a masked size can index SCREEN_SIZE_TAG directly.
	 */
	public static final int UNDEFINED = 0;
	public static final int SMALL = 1;
	public static final int NORMAL = 2;
	public static final int LARGE = 3;
	public static final int XLARGE = 4;
	/**
	 * Indexed by getScreenSize, so it needs one entry for each value from 0 to 4.
	 */
	public static final String[] SCREEN_SIZE_TAG = {"highdpi", "mediumdpi", "highdpi", "extrahighdpi", "extraextrahighdpi"};

	public static final String ANDROID_TABLET_TAG = "AndroidTablet";
	public static final String ANDROID_PHONE_TAG = "AndroidPhone";

	private Activity currentActivity;
	/**
	 * Set by init, restoreState and setContext; getContext falls back to the current activity's
	 * application context while this is null.
	 */
	private Context context;
	public boolean mIsProfileChanged;
	
	public String clientChannel = "UX_IPhone";
	public String uplayGenomeId = "UPLAY_GENOME_ID_PLACEHOLDER";
	public String gameGenomeId;
	public String ubiServicesVersion = "v2";
	public String environmentMode;
	public String uplayModule = "";
	public String pCode;
	public String gCode;
	public String ticketId;
	public ArrayList<HashMap<String, Object>> actions;
	public ArrayList<HashMap<String, Object>> rewards;
	public ArrayList<HashMap<String, Object>> friends;
	public ArrayList<ProfileData.GameOwned> games;
	public String uplayOrientation;
	public String generalServiceUrl;
	public String externalServiceUrl;
	public String friendsServiceUrl;
	public String messageServiceUrl;
	public String accountBalance;
	public String currentAction;
	public String creditsUrlString;
	public String iconImageUrlString;
	public String loginWebUrl;
	public String rewardUrlString;
	public String avatarUrlString;
	public String allowedPlatformsUrlString;
	public boolean isWelcome;
	public String privateUrlString;
	public String ubiServicesUrl;
	public String uplayWinServices;

	public String URL_ADS;
	public String URL_ADS_EXTERNAL;
	public String publicSignupServiceUrl;
	public String publicOnlineUserService;
	
	public String URL_MOBILE_CONFIG;
	public String deviceLanguage;
	public String deviceCountry;
	public String deviceLanguage2;
	public String deviceLocale;

	public static String getAndroidTag() {
		// Large or xlarge screens give the tablet tag; with no stored context the size is 0, so
		// the phone tag is returned.
		return isPhone() ? ANDROID_PHONE_TAG : ANDROID_TABLET_TAG;
	}

	public static UplayData getInstance(Context context) {
		// environmentMode stays null until init, or a restoreState with a non-null context, has
		// run. restoreState defaults it to an empty string, so the lazy restore happens once, but
		// it is retried on every call while the context passed in is null.
		if (INSTANCE.environmentMode == null) {
			INSTANCE.restoreState(context);
		}
		return INSTANCE;
	}

	public static int getScreenSize() {
		int screenSize = 0;
		if(INSTANCE != null && INSTANCE.context != null) {
			// Masking keeps only the size bits: a large layout gives 3, so isLargeScreen and
			// isTablet return true, while small and normal give 1 and 2.
			screenSize = INSTANCE.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			// Any value outside 1 to 4 becomes 0, which keeps the SCREEN_SIZE_TAG lookup in
			// bounds.
			if(SMALL > screenSize || screenSize > XLARGE) {
				screenSize = 0;
			}
		}
		return screenSize;
	}

	public static String getScreenSizeTag() {
		return SCREEN_SIZE_TAG[getScreenSize()];
	}

	public static boolean isLargeScreen() {
		return getScreenSize() >= LARGE;
	}

	public static boolean isPhone() {
		return !isTablet();
	}

	public static boolean isTablet() {
		return isLargeScreen();
	}

	public Context getContext() {
		if(context == null && currentActivity != null) {
			return currentActivity.getApplicationContext();
		}

		return context;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public String getDeviceCountry() {
		// setLocale runs on each getter call, so the returned value follows the current system
		// locale.
		setLocale();
		return deviceCountry;
	}

	public String getDeviceLanguage() {
		setLocale();
		return deviceLanguage;
	}

	public String getDeviceLanguage2() {
		setLocale();
		return deviceLanguage2;
	}

	public void init(Context ctx, String environmentMode, String gameGenomeId, String pCode, String gCode) {
		init(ctx, environmentMode, gameGenomeId, pCode, gCode, LogUplay.isLoggable());
	}
	
	/**
	 * Fields are assigned before persisting so the saved values and the rebuilt URLs agree; the
	 * logging flag is applied globally through LogUplay.
	 */
	public void init(Context ctx, String environmentMode, String gameGenomeId, String pCode, String gCode, boolean loggable) {
		context = ctx;
		this.environmentMode = environmentMode;
		this.gameGenomeId = gameGenomeId;
		this.pCode = pCode;
		this.gCode = gCode;

		LogUplay.setLoggableFlag(loggable);

		// Without a context, or with a null mode, nothing is written, and the previously saved set
		// survives for a later restoreState.
		if (context != null && this.environmentMode != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("uplay_environment_mode", this.environmentMode);
			editor.putString("uplay_genome_id", this.gameGenomeId);
			editor.putString("uplay_plaform_code", this.pCode);
			editor.putString("uplay_game_code", this.gCode);
			// commit writes synchronously, so a restoreState right after this reads these values;
			// the keys must stay identical to those in restoreState.
			editor.commit();
		}
		refreshUrls();
		setLocale();
	}

	public boolean isActivityFinishing() {
		// True when no activity is stored as well as when the stored one is finishing.
		return !(currentActivity != null && !currentActivity.isFinishing());
	}

	public boolean isUAT() {
		return "UAT".equals(environmentMode);
	}

	public void refreshUrls() {
		// Only the exact string "UAT" selects the first set; any other mode, including the empty
		// default from restoreState, selects the second set.
		if(isUAT()) {
			generalServiceUrl = "https://uat-portal.vendor.example/UplayServices/UplayFacade/ProfileServicesFacadeRESTXML.svc/REST/XML/";
			externalServiceUrl = "http://uat-portal.vendor.example/UplayServices/ExternalServices/ClientServices.svc/REST/XML/";
			friendsServiceUrl = "http://uat-friends.vendor.example/friendsservice.svc/REST/";
			messageServiceUrl = "https://uat-messaging.vendor.example/MessagingService.svc/";
			publicSignupServiceUrl = "http://uat-signup.vendor.example/PublicSignupService.svc/REST/";
			publicOnlineUserService = "http://uat-signup.vendor.example/PublicOnlineUserService.svc/REST/";
			iconImageUrlString = "http://static.vendor.example/private/UAT/u/Uplay";
			loginWebUrl = "http://uat-secure.vendor.example/Mobile/";
			creditsUrlString = "http://static.vendor.example/private/UAT/u/Uplay/Mobile/iOS/" + "credits.html";
			rewardUrlString = "http://static.vendor.example/private/UAT/";
			avatarUrlString = "http://portal.vendor.example/_uat";
			allowedPlatformsUrlString = "http://static.vendor.example/private/UAT/u/Uplay/Mobile/iOS/" + "MobileAllowedPlatformsUAT.xml";
			privateUrlString = "http://static.vendor.example/private/UAT/u/Uplay/Mobile/iOS/";
			ubiServicesUrl = "https://uat-api.vendor.example/";
			uplayWinServices = "https://uat-portal-ext.vendor.example/UplayServices/WinServices/GameClientServices.svc/REST/JSON/";
			URL_ADS = "http://static.vendor.example/private/UAT/u/Uplay/Mobile/Ads/AdsConfig_2.txt";
			URL_ADS_EXTERNAL = "http://uat-portal.vendor.example/UplayServices/ExternalServices/ClientServices.svc/REST/XML/";
			URL_MOBILE_CONFIG = "http://static.vendor.example/private/UAT/u/Uplay/Mobile/iOS/MobileConfig.txt";
		}
		else {
			generalServiceUrl = "https://secure.vendor.example/UplayServices/UplayFacade/ProfileServicesFacadeRESTXML.svc/REST/XML/";
			externalServiceUrl = "http://ws-portal.vendor.example/UplayServices/ExternalServices/ClientServices.svc/REST/XML/";
			friendsServiceUrl = "https://friends.vendor.example/friendsservice.svc/REST/";
			messageServiceUrl = "https://messaging.vendor.example/MessagingService.svc/";
			publicSignupServiceUrl = "https://signup.vendor.example/PublicSignupService.svc/REST/";
			publicOnlineUserService = "https://signup.vendor.example/PublicOnlineUserService.svc/REST/";
			iconImageUrlString = "http://cdn.vendor.example/u/Uplay";
			loginWebUrl = "https://secure.vendor.example/register/Mobile/";
			creditsUrlString = "http://cdn.vendor.example/u/Uplay/Mobile/iOS/" + "credits.html";
			rewardUrlString = "https://cdn.vendor.example/";
			avatarUrlString = "http://portal.vendor.example";
			allowedPlatformsUrlString = "http://cdn.vendor.example/u/Uplay/Mobile/iOS/" + "MobileAllowedPlatforms.xml";
			privateUrlString = "https://static.vendor.example/u/Uplay/Mobile/iOS/";
			ubiServicesUrl = "https://api.vendor.example/";
			uplayWinServices = "https://ws-portal-ext.vendor.example/UplayServices/WinServices/GameClientServices.svc/REST/JSON/";
			URL_ADS = "http://cdn.vendor.example/u/Uplay/Mobile/Ads/AdsConfig_2.txt";
			URL_ADS_EXTERNAL = "http://ws-portal.vendor.example/UplayServices/ExternalServices/ClientServices.svc/REST/XML/";
			URL_MOBILE_CONFIG = "http://cdn.vendor.example/u/Uplay/Mobile/iOS/MobileConfig.txt";
		}	
		// When the system property names a server ("http://127.0.0.1:port"), every base URL keeps
		// its path and takes that server's scheme, host and port.
		String server = System.getProperty(SERVER_PROPERTY);
		// The override runs after either URL set is assigned, so it applies in both modes.
		if (server != null && server.length() > 0) {
			// Walks every declared field, static ones included, but rewrites only String values
			// starting with "http", so codes, tags and empty fields are left as they are.
			for (java.lang.reflect.Field field : UplayData.class.getDeclaredFields()) {
				try {
					Object value = field.get(this);
					if (value instanceof String && ((String) value).startsWith("http"))
						field.set(this, ((String) value).replaceFirst("^[a-zA-Z]+://[^/]+", server));
				} catch (IllegalAccessException e) {
				}
			}
		}
	}

	/**
	 * Replaces the stored context even with null. Values missing from preferences come back as
	 * empty strings, so the URLs fall to the non-"UAT" set.
	 */
	public void restoreState(Context context) {
		this.context = context;
		if(this.context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
			environmentMode = sharedPreferences.getString("uplay_environment_mode", "");
			gameGenomeId = sharedPreferences.getString("uplay_genome_id", "");
			pCode = sharedPreferences.getString("uplay_plaform_code", "");
			gCode = sharedPreferences.getString("uplay_game_code", "");
			
			refreshUrls();
			setLocale();
		}
	}

	public void setContext(Context context) {
		this.context = context;
		// restoreState assigns the context again and reloads the saved codes, which overwrite any
		// unsaved values set by init.
		restoreState(context);
		// Only an Activity context also becomes the current activity; any other context leaves the
		// previous one in place.
		if(context instanceof Activity) {
			currentActivity = (Activity) context;
		}
	}

	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
		// The activity also becomes the stored context, so a null activity clears the context too.
		restoreState(activity);
	}

	/**
	 * Derives four values from the system locale. For language "nn" with country "" the result is
	 * deviceLanguage2 "nb", deviceLanguage "nb-NO", deviceCountry "NO" and deviceLocale "nb-NO".
	 * For "sv" with country "FI" the country is forced to "SE", giving deviceLocale "sv-SE".
	 */
	public void setLocale() {
		deviceLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
		deviceCountry = Resources.getSystem().getConfiguration().locale.getCountry();
		deviceLanguage = deviceLanguage.trim();
		if (deviceLanguage == null) {
			deviceLanguage = "en";
		}
		deviceLanguage2 = deviceLanguage.toLowerCase();
		// deviceLanguage2 is at most two lowercase letters, so the startsWith checks below compare
		// against a two-letter code.
		if (deviceLanguage2.length() > 2) {
			deviceLanguage2 = deviceLanguage2.substring(0, 2);
		}
		if (deviceLanguage2.equals("no") || deviceLanguage2.equals("nn")){
			deviceLanguage2 = "nb"; // bokmal
		}
		// For these languages the country is forced regardless of what the system reports; other
		// languages keep the system country.
		if (deviceLanguage2.startsWith("da")) {
			deviceCountry = "DK";
		}
		else if (deviceLanguage2.startsWith("nb")) {
			deviceLanguage = "nb-NO"; // bokmal
			deviceCountry = "NO";
		}
		else if (deviceLanguage2.startsWith("nl")) {
			deviceCountry = "NL";
		}
		else if (deviceLanguage2.startsWith("sv")) {
			deviceCountry  = "SE";												
		}
		else if (deviceLanguage2.startsWith("it")) {
			deviceCountry  = "IT";												
		}
		deviceLocale = deviceLanguage2 + "-" + deviceCountry ;
	}

	public void setUplayModule(String uplayModule) {
		this.uplayModule = uplayModule;
	}
}
