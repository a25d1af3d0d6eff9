/*
 * Connects an Android app to a remote rewards API. connect stores a result callback, checks that
 * the companion app is installed, asks the availability endpoint whether the SIM or network
 * country is live, then gets an SSO token and posts a login whose response gives the user id and
 * API token. Later calls go through execute, which adds the environment base URL and, once
 * authenticated, adds Basic credentials and the sdk key. loadEntity checks availability and
 * authentication, then builds entity objects from JSON by reflection and reports to an internal
 * callback and then the caller's. Popups are shown with Crouton, and the latest important one is
 * kept for a bookmark button.
 */
package com.samsung.carnival.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.samsung.carnival.sdk.entities.Entity;
import com.samsung.carnival.sdk.entities.UnclaimedVirtualPrize;
import com.samsung.carnival.sdk.http.HttpMethod;
import com.samsung.carnival.sdk.http.Request;
import com.samsung.carnival.sdk.http.Response;
import com.samsung.carnival.sdk.http.ResponseError;
import com.samsung.carnival.sdk.views.BookmarkButton;
import com.samsung.sso_sdk.SamsungSSO;
import com.samsung.sso_sdk.SamsungSSOBuilder;
import com.samsung.sso_sdk.SamsungSSOListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class of the carnival client. Everything coming
 * in or outside of carnival goes through here. After
 * initialization of this class and once onSuccessfulLogin
 * is called, this class is all ready to enter the api.
 *
 */
public class CarnivalApiClient extends ApiClient implements SamsungSSOListener {

	/** Internal tag */
	private static final String TAG = "### CarnivalApiClient";
	
	/**
	 * Path of the availability check; checkAvailability appends a country query parameter to it.
	 */
	private static final String API_REQUEST_AVAILABILITY = "live";
	/**
	 * Path of the login POST sent by loginToCarnival.
	 */
	private static final String API_REQUEST_LOGIN = "auth/login";
	
	/**
	 * JSON keys read from a successful login response; their values become the user and password
	 * parts of the Basic credentials in execute.
	 */
	private static final String SAMSUNG_ID = "samsung_id";
	private static final String TOKEN_NAME = "carn_token";
	
	/**
	 * Written only by checkAvailability, which clears it at the start of every check and sets it
	 * after a live response; loadEntity refuses to send requests while it is false.
	 */
	private boolean available = false;
	
	/**
	 * Overwritten by every constructor call, so getInstance returns the client built last, or null
	 * before any.
	 */
	private static CarnivalApiClient mInstance = null;
	
	/**
	 * Chooses among the small, normal and big layouts in createPopup and
	 * promptToLoginToSamsungAccount; any other value falls back to the normal layout.
	 */
	Carnival.PopupSize mPopupSize;
	private Activity mAppActivity;
	private String mSdkKey;
	/**
	 * Non-null exactly when isAuthenticated is true; assigned from the login response.
	 */
	private String mCarnivalToken;
	/**
	 * User id from login, used as the user part of the Basic credentials and returned by
	 * getCarnivalId.
	 */
	private String mSamsungId;
	
	/**
	 * Last non-null view given to setImportantPopup; it is kept even while the bookmark is hidden.
	 */
	private View mLastImpPopup;
	
	/** Base url of the current environment */
	private final String API_URL;
	
	/**
	 * Built with this client as listener, so token results arrive through onSuccessfulLogin and
	 * onFailedLogin.
	 */
	private SamsungSSO mSSO;
	private BookmarkButton mBookmarkButton;

	/** Current activity that user is completing */
	private String currentQuestSlug;

	/**
	 * Token from the SSO login, sent in the login body and handed back to the SSO client when a
	 * refresh is requested after a 401.
	 */
	private String mSamsungToken;

	/**
	 * Pending receiver of the connect result; completeConnection delivers one result and clears
	 * it, so later outcomes are dropped.
	 */
	private Carnival.ConnectionCallback mConnectionCallback = null;

	/**
	 * Allows a single token refresh after an HTTP 401 login response; it is never reset, so only
	 * one refresh happens per client.
	 */
	boolean checkedForExpiredToken = false;

	/**
	 * 
	 * @param environment {@link com.samsung.carnival.sdk.Carnival.Environment}
	 * @param samsungClientId
	 * @param samsungClientSecret
	 * @param sdkKey
	 * @param appActivity
	 */
	public CarnivalApiClient(Carnival.Environment environment, String samsungClientId, String samsungClientSecret, 
			String sdkKey, Activity appActivity) {
		// Uses the NORMAL popup size.
		this(environment, samsungClientId, samsungClientSecret, 
				sdkKey, appActivity, Carnival.PopupSize.NORMAL);
	}
	
	/**
	 * 
	 * @param environment {@link com.samsung.carnival.sdk.Carnival.Environment}
	 * @param samsungClientId
	 * @param samsungClientSecret
	 * @param sdkKey
	 * @param appActivity
	 * @param size {@link com.samsung.carnival.sdk.Carnival.PopupSize}
	 */
	public CarnivalApiClient(Carnival.Environment environment, String samsungClientId, String samsungClientSecret, 
			String sdkKey, Activity appActivity, Carnival.PopupSize size) {
		// Set instance
		mInstance = this;
		
		mPopupSize = size;
		
		// A null key fails with a RuntimeException before any SSO setup.
		if (sdkKey == null) {
			throw new RuntimeException("SDK KEY cannot be null");
		}
		
		mSdkKey = sdkKey;
		mAppActivity = appActivity;
		
		// Set url according to the environment
		API_URL = environment.getUrl();
		// Also stored globally in Carnival, which getEnvironment reads back.
		Carnival.setEnvironment(environment);
		Log.d(TAG, "Setting Carnival SDK environment to " + environment);
		
		// Every environment other than EVALUATION is built as production for the SSO client.
		boolean production = environment != Carnival.Environment.EVALUATION;
		mSSO = new SamsungSSOBuilder(this).clientId(samsungClientId)
				.clientSecret(samsungClientSecret)
				.packageName(mAppActivity.getApplicationContext().getPackageName())
				.build(production);
	}
	
	/**
	 * Gets current running instance of the client.
	 * @return
	 */
	public static CarnivalApiClient getInstance() {
		return mInstance;
	}
	
	@Override
	public Activity getActivity() {
		return mAppActivity;
	}
	
	/**
	 * Prefixes the given path with the base url of the environment.
	 * @param url
	 * @return
	 */
	private String getAbsolutePath(String url) {
		// Plain concatenation with no separator added, so base and path must join correctly as
		// given.
		return API_URL + url;
	}
	
	public String getCarnivalId() {
		return mSamsungId;
	}
	
	public Carnival.Environment getEnvironment() {
		return Carnival.getEnvironment();
	}
	
	public Carnival.PopupSize getPopupSize() {
		return mPopupSize;
	}
	
	public boolean isActive() {
		// Needs both a successful availability check and a stored login token.
		return isAvailable() && isAuthenticated();
	}

	public boolean isAuthenticated() {
		return mCarnivalToken != null;
	}

	public boolean isAvailable() {
		return available;
	}
	
	/**
	 * Executes network request, simply by resolving the url, adding the
	 * required params and calling the parent's execution.
	 * @param request
	 */
	@Override
	public void execute(Request request) {
		
		// Works on a copy, so the caller's request keeps its relative URL.
		Request r = new Request(request);
		
		// Get the right path
		r.setUrl(getAbsolutePath(r.getUrl()));
		// Add credentials and sdk key
		if (isAuthenticated()) {
            // Credentials are "id:token" encoded in Base64 without line breaks, as the HTTP Basic
            // scheme expects.
            String serverCredentials = mSamsungId + ":" + mCarnivalToken;
			r.addHeader("Authorization", "Basic " + Base64.encodeToString(serverCredentials.getBytes(), Base64.NO_WRAP));
            // The sdk key goes in the query string for GET and in the body bundle for POST; any
            // other method aborts with an Error. Requests sent before login get neither the header
            // nor the key.
            switch(r.getMethod()) {
                case GET:
                    r.setUrl(Uri.parse(r.getUrl()).buildUpon()
                            .appendQueryParameter("sdk_api_key", mSdkKey).build().toString());
                    break;
                case POST:
                    r.addToBundle("sdk_api_key", mSdkKey);
                    break;
                default:
                    throw new Error("Unknown http method " + r.getMethod());
            }
		}
		
		super.execute(r);
	}
	
	/**
	 * A null button is ignored and leaves any earlier bookmark in place.
	 */
	public void initializeBookmark(BookmarkButton button) {
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showLastImportantPopup();
				}
			});
			mBookmarkButton = button;
			// Starts hidden; setImportantPopup shows it once an important popup exists.
			mBookmarkButton.setVisibility(View.INVISIBLE);
		}
	}

	public void onPause() {
	}

	/**
	 * Requests a Samsung access token if a Samsung account is present,
	 * otherwise reports an authentication error.
	 */
	private void authenticate() {
		// With no account on the device no token is requested and connect ends with an
		// authentication error.
		if (mSSO.hasSamsungAccount()) {
			mSSO.requestAccessToken();
		} else {
			completeConnection(null, null, new ResponseError(
					new Carnival.CarnivalAuthException("Login to Samsung SSO via carnival first")));
		}
	}

	/**
	 * Posts the device id, SSO token, sdk key, country and language; on success stores id and
	 * token and ends connect with the welcome message and the unclaimed prizes.
	 */
	private void loginToCarnival() {
		Log.i(TAG, "Login to carnival");
		try {
			String deviceId = Settings.Secure.getString(mAppActivity.getContentResolver(), 
                      Settings.Secure.ANDROID_ID);
			
			JSONObject object = new JSONObject();
			object.put("samsung_token", mSamsungToken);
			object.put("sdk_api_key", mSdkKey);
			object.put("device_id", deviceId);
			// getCountryCode may throw; the outer catch turns that into a connection error before
			// any request is sent.
			object.put("country_code", getCountryCode());
			object.put("language_code", getLanguageCode());
			
			Log.d(TAG, "Samsung token " + (mSamsungToken != null ? "present" : "missing"));
			post(API_REQUEST_LOGIN, object, new Request.ResponseCallback() {
				
				@Override
				public void onCompleted(Response response) {
					JSONObject json = null;
					String welcomeMessage = null;
					ResponseError error = null;
					// Set when the login is retried with a refreshed token
					boolean retrying = false;
					// Filled from the response and handed to completeConnection only on success;
					// on failure null is passed instead.
					List<UnclaimedVirtualPrize> list = new ArrayList<UnclaimedVirtualPrize>();
					try {
						if (response.isSuccess()) {
							json = response.getJSON();
							// A missing key throws JSONException, which the catch below turns into
							// an error; fields assigned before the throw keep their values.
							mSamsungId = json.getString(SAMSUNG_ID);
							mCarnivalToken = json.getString(TOKEN_NAME);
							
							JSONArray array = json.getJSONArray("unclaimed_virtual_prizes");
							for (int i = 0; i < array.length(); i++) {
								list.add(new UnclaimedVirtualPrize(array.getJSONObject(i)));
							}
							welcomeMessage = json.getString("welcome_msg");
							popup(welcomeMessage);
						} else {
                            if (response.getException() != null) {
                                error = new ResponseError(response.getException());
                            } else if (!checkedForExpiredToken && response.getStatus().getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                checkedForExpiredToken = true;
                                retrying = true;
                                Log.d(TAG, "Login failed, refreshing token and trying once more");
                                mSSO.requestAccessToken(mSamsungToken);
                                return;
                            } else {
                                error = new ResponseError(new Carnival.CarnivalAuthException("Login request failed"));
                            }
						}
					} catch (Exception e) {
						error = new ResponseError(e);
					} finally {
						// finally also runs after the early return, so the retrying flag keeps the
						// callback pending for the second attempt instead of reporting this
						// failure.
						if (!retrying) {
							if (error == null) {
								completeConnection(welcomeMessage, list, null);
							} else {
								completeConnection(null, null, error);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			// Catches failures building the JSON body or finding the country.
			completeConnection(null, null, new ResponseError(e));
		}
	}
	
	/**
	 * Passes the connection result to the pending callback, once.
	 * @param welcomeMessage
	 * @param list
	 * @param responseError
	 */
	private void completeConnection(String welcomeMessage, List<UnclaimedVirtualPrize> list, ResponseError responseError) {
		// Null when connect was never called or a result was already delivered.
		if (mConnectionCallback != null) {
			mConnectionCallback.onComplete(welcomeMessage, list, responseError);
			// Cleared after the call so that duplicate outcomes are ignored.
			mConnectionCallback = null;
		}
	}

	/**
	 * Country code of the SIM, or of the mobile network if the SIM has none.
	 * @return
	 * @throws Carnival.SdkAccessException
	 */
	private String getCountryCode() throws Carnival.SdkAccessException {
		TelephonyManager telephonyManager = (TelephonyManager) mAppActivity.getSystemService(
				Context.TELEPHONY_SERVICE);
		// SIM country first, then network country; null and the empty string both count as
		// missing, and if both are missing the lookup throws.
		String code = telephonyManager.getSimCountryIso();
		
		if (isEmpty(code)) {
			code = telephonyManager.getNetworkCountryIso();
			
			if (isEmpty(code)) {
				Log.d(TAG, "Location cannot be determined via SIM or mobile network config");
				throw new Carnival.SdkAccessException("Location cannot be determined via SIM or mobile network config");
			}
		}
		
		return code;
	}

	private String getLanguageCode() {
		// Three-letter ISO 639-2 code of the default locale, such as "eng" for English.
		return Locale.getDefault().getISO3Language();
	}

	private boolean isEmpty(String code) {
		return code == null || code.length() == 0;
	}
	
	/**
	 * Inflates the login prompt for the current popup size, wires its button to SSO sign-up,
	 * stores it as the important popup, which shows the bookmark, and displays it.
	 */
	private void promptToLoginToSamsungAccount() {
		
		int layout;
		switch (mPopupSize) {
		case SMALL:
			layout = R.layout.login_prompt_small;
			break;
		case NORMAL:
			layout = R.layout.login_prompt_normal;
			break;
		case BIG:
			layout = R.layout.login_prompt_big;
			break;
		default:
			layout = R.layout.login_prompt_normal;
		}
		
		View v = mAppActivity.getLayoutInflater().inflate(layout, null);
		v.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSSO.signUpSamsung();
			}
		});
		setImportantPopup(v);
		Crouton.make(mAppActivity, v).show();
	}
	
	public void onDestroy() {
		// Removes queued and showing Crouton popups.
		Crouton.cancelAllCroutons();
	}

	public void onResume() {
	}

	@Override
	public void onSuccessfulLogin(String token) {
		// Called after each token request, including the refresh after a 401; the new token
		// replaces the old one before login runs again.
		mSamsungToken = token;
		loginToCarnival();
	}
	
	@Override
	public void onFailedLogin(String message) {
		Log.d("Carnival/SSO", "Error with SSO - " + message);
		// Ends a pending connect with an SSO authentication error carrying the message.
		completeConnection(null, null, new ResponseError(new Carnival.SamsungAuthException(message)));
	}

	/**
	 * Affects only popups created afterwards; existing views keep their layout.
	 */
	public void setPopupSize(Carnival.PopupSize size) {
		mPopupSize = size;
	}

    private <T, C> void loadEntity(final String path, HttpMethod method,
                                   final boolean array, final Class<T> klass, final Carnival.Callback<C> callback,
                                   final Carnival.InternalCallback<C> internalCallback) {
        // Same as the overload below with no request body.
        loadEntity(path, method, null, array, klass, callback, internalCallback);
    }

	@SuppressWarnings("unchecked")
	private <T, C> void loadEntity(final String path, HttpMethod method, JSONObject parameters,
		                              final boolean array, final Class<T> klass, final Carnival.Callback<C> callback,
		                              final Carnival.InternalCallback<C> internalCallback) {
		// Checks availability first, then authentication; each failure goes to internalCallback
		// and then to the caller's callback with a null result, and no request is sent. When SSO
		// is possible the failure is a region error, otherwise an invalid-device error.
		if (!isAvailable()) {
			ResponseError error;
			if (mSSO.canDoSSO()) {
				error = new ResponseError(new Carnival.SdkAccessException("SDK is not available for current provider's region"));
			} else {
				error = new ResponseError(new Carnival.InvalidDeviceSdkAccessException());
			}
			internalCallback.onFailure(error);
			callback.onComplete(null, error);
		} else if (!isAuthenticated()){
			ResponseError error = new ResponseError(new Carnival.CarnivalAuthException(
							"The api " + path + " requires user to be logged in."));
			internalCallback.onFailure(error);
			callback.onComplete(null, error);
		} else {
			// The path is relative; execute adds the base URL, credentials and sdk key.
			execute(new Request(path, method, parameters, new Request.ResponseCallback() {
				@Override
				public void onCompleted(Response response) {
					if (response.isSuccess()) {
						try {
							// array picks list parsing of a JSON array or parsing of one object;
							// the unchecked cast assumes C is List<T> or T respectively.
							if (array) {
								List<T> list = generateEntityList(klass, response.getJSONArray());
								internalCallback.onSuccess((C) list);
								callback.onComplete((C) list, null);
							} else {
								T result = generateEntity(klass, response.getJSON());
								internalCallback.onSuccess((C) result);
								callback.onComplete((C) result, null);
							}
						} catch (Exception e) {
							// Reflection or JSON failures become an error that still reaches both
							// callbacks.
							ResponseError error = new ResponseError(e);
							Log.d(TAG, "Error - " + error);
							internalCallback.onFailure(error);
							callback.onComplete(null, error);
						}

					} else {
						ResponseError error;
						// No exception means the server answered with a non-success status; the
						// error keeps that status and the body.
						if (response.getException() == null) {
							error = new ResponseError(response.getStatus(), response.getResult());
						} else {
							error = new ResponseError(response.getException());
						}
						Log.d(TAG, "Error - " + error);
                        internalCallback.onFailure(error);
						callback.onComplete(null, error);
					}
				}
			}));
		}
	}

	private <T> T generateEntity(Class<T> type, JSONObject json) throws
            NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, InstantiationException {
        // The entity class must declare a constructor taking one JSONObject, otherwise
        // NoSuchMethodException is thrown.
        return type.getDeclaredConstructor(JSONObject.class).newInstance(json);
    }

    private <T> List<T> generateEntityList(Class<T> klass, JSONArray array) throws
            NoSuchMethodException,
            IllegalAccessException, InvocationTargetException,
            InstantiationException, JSONException {
        // Sized to the array; an empty array gives an empty list.
        List<T> list = new ArrayList<T>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(generateEntity(klass, array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Loads the current quest via the API and shows its message
     * as an important popup.
     * @param callback
     */
    public void loadCurrentActivity(final Carnival.Callback<com.samsung.carnival.sdk.entities.Activity> callback) {
        // On success the slug is stored, and completeActivity accepts only that slug.
        loadEntity("activity/current", HttpMethod.GET, false, com.samsung.carnival.sdk.entities.Activity.class,
                callback, new Carnival.InternalCallback<com.samsung.carnival.sdk.entities.Activity>() {

            @Override
            public void onFailure(ResponseError error) {
                try {
                    // Only Response.ResponseException carries a status and body; any other
                    // exception type raises ClassCastException, which is caught below.
                    Response.ResponseException exception = (Response.ResponseException) error.getException();
                    // On HTTP 500 the title from the error body is shown as a normal popup and the
                    // bookmark is hidden.
                    if (exception.getStatus().getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        popup(exception.getResponse().getString("title"));
                        clearImportantPopup();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    // Not a response error, nothing to show
                }
            }

            @Override
            public void onSuccess(final com.samsung.carnival.sdk.entities.Activity activity) {
                currentQuestSlug = activity.getSlug();
                // Shown as important, so the bookmark can bring the quest message back.
                popup(activity.getMessage(), true);
            }
        });
    }

	/**
	 * Completes the current quest and shows the returned message
	 * in a popup.
	 */
	public void completeActivity(final com.samsung.carnival.sdk.entities.Activity activity,
			final Carnival.Callback<com.samsung.carnival.sdk.entities.Activity> callback) {

		// Completion is allowed only for the activity whose slug loadCurrentActivity stored; any
		// other activity, or none, fails at once without a request.
		if (currentQuestSlug == null || activity == null || !currentQuestSlug.equals(activity.getSlug())) {
			String slug = activity != null ? activity.getSlug(): "";
			callback.onComplete(null, new ResponseError(new Carnival.InvalidActivityCompletionError(
					"Invalid activity being completed."
							+ " Current - " + currentQuestSlug
							+ " and being completed - " + slug)));
			return;
		} else {
			loadEntity("activity/" + activity.getSlug() + "/complete", HttpMethod.POST, false,
					com.samsung.carnival.sdk.entities.Activity.class,
					callback, new Carnival.InternalCallback<com.samsung.carnival.sdk.entities.Activity>() {
						@Override
						public void onFailure(ResponseError error) {}

						@Override
						public void onSuccess(com.samsung.carnival.sdk.entities.Activity activity) {
							// The completion message is a normal popup, and the bookmark is
							// hidden.
							popup(activity.getMessage());
							clearImportantPopup();
						}
					});
			// Cleared as soon as the request is sent, not when it answers, so even a failed
			// completion needs the current activity loaded again.
			currentQuestSlug = null;
		}
	}

	private void clearImportantPopup() {
		// Null hides the bookmark but keeps the stored view.
		setImportantPopup(null);
	}

	/**
	 * Called when external apps come back to your own app.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results of screens launched by the SSO client, such as its login screen.
		mSSO.onActivityResult(requestCode, resultCode, data);
	}

	public void popup(String text) {
		popup(text, false);
	}

	/**
	 * Shows a popup; an important one is also kept for the bookmark button.
	 * @param text
	 * @param important
	 */
	public void popup(String text, boolean important) {
		View view = createPopup(text);
		Crouton.make(mAppActivity, createPopup(text)).show();
		// Only important popups reach setImportantPopup, which stores the view and shows the
		// bookmark.
		if (important) {
			setImportantPopup(view);
		}
	}

	public void showLastImportantPopup() {
		if (mLastImpPopup != null) {
			// Reuses the stored view, so the bookmark shows the last important message again.
			Crouton.make(mAppActivity, mLastImpPopup).show();
		}
	}

	private View createPopup(String message) {
		int layoutId = 0;

		switch (mPopupSize) {
			case SMALL:
				layoutId = R.layout.popup_small;
				break;
			case NORMAL:
				layoutId = R.layout.popup_normal;
				break;
			case BIG:
				layoutId = R.layout.popup_big;
				break;
			default:
				layoutId = R.layout.popup_normal;
				break;
		}
		// Inflated without a parent; every popup layout must contain the message and
		// carnival_button ids.
		View view = mAppActivity.getLayoutInflater().inflate(layoutId, null);
    	((TextView) view.findViewById(R.id.message)).setText(message);
		view.findViewById(R.id.carnival_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup button tries to open the companion app through Carnival.tryToLaunch.
				Carnival.tryToLaunch(mAppActivity);
			}
		});


        return view;
	}

	private void setImportantPopup(View view) {
		// A null view hides the bookmark and keeps the last view; a non-null view replaces it and
		// shows the bookmark.
		boolean visible = view != null;
		if (visible) {
			mLastImpPopup = view;
		}
		if (mBookmarkButton != null) {
			mBookmarkButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Checks if service is available in the country,
	 * if true. Then try authenticating automatically.
	 *
	 * @param callback
	 */
	public void connect(Carnival.ConnectionCallback callback) {
		// Stored first, because every later outcome is delivered through completeConnection.
		mConnectionCallback = callback;

		// Without the installed app no request is made and connect ends with an access error.
		if (Carnival.isInstalled(mAppActivity)) {
            // checkAvailability calls this only when the region is live and reports every failure
            // itself; authenticate then goes on asynchronously.
            checkAvailability(new Request.ResponseCallback() {
                @Override
                public void onCompleted(Response response) {
                        try {
                            authenticate();
                        } catch (Exception e) {
                            completeConnection(null,
                                    null,
                                    new ResponseError(e));
                        }
                    }
            });
        } else {
            completeConnection(null, null, new ResponseError(new Carnival.SdkAccessException("SDK disabled if carnival not installed")));
        }
	}

	public void checkAvailability(final Request.ResponseCallback callback) {
		try {
			// Reset first, so a failed recheck leaves the client unavailable.
			available = false;
			// Devices that cannot do SSO fail before the country lookup.
			if (!mSSO.canDoSSO()) {
				throw new Carnival.InvalidDeviceSdkAccessException();
			}

			final String country = getCountryCode();

			get(API_REQUEST_AVAILABILITY + "?country=" + country.toUpperCase(), null, new Request.ResponseCallback() {

				@Override
				public void onCompleted(Response response) {
					ResponseError error = null;
					try {

						if (response.isSuccess()) {
							// A false "live" flag and a non-success status without an exception
							// both produce the same region error.
							if (response.getJSON().getBoolean("live")) {
								Log.d(TAG, "Service available in " + country);
								// The caller's callback runs before available is set, and only in
								// the live case.
								callback.onCompleted(response);
								available = true;
							} else {
								error = new ResponseError(new Carnival.SdkAccessException("SDK is not available for current provider's region"));
							}
						} else {
							if (response.getException() != null) {
								error = new ResponseError(response.getException());
							} else {
								Log.d(TAG, "Service NOT available in " + country);
								error = new ResponseError(new Carnival.SdkAccessException("SDK is not available for current provider's region"));
							}
						}

					} catch (Exception e) {
						error = new ResponseError(e);
					} finally {
						// Only errors end the connection here; on success completion is left to
						// the caller's callback.
						if (error != null) {
							completeConnection(null, null, error);
						}
					}
				}
			});
		} catch (Exception e) {
			// Catches the invalid-device error and country lookup failures.
			completeConnection(null, null, new ResponseError(e));
		}
	}

    /**
     * Pending is unclaimed virtual prizes that have yet to have a callback given.
     * @param pending
     * @param callback
     */
	public void itemsDelivered(final List<UnclaimedVirtualPrize> pending,
									final Carnival.Callback<List<UnclaimedVirtualPrize>> callback) {
		// An empty list completes at once with the same list and no request.
		if (pending.isEmpty()) {
			callback.onComplete(pending, null);
		} else {
			JSONObject parameters = new  JSONObject();
			try {
				// The prizes are sent back as a JSON array under the same key the login response
				// uses.
				parameters.put("unclaimed_virtual_prizes", Entity.convertListToJsonArray(pending));
			} catch (JSONException e) {
                callback.onComplete(null, new ResponseError(e));
                return;
            }
			// The response is parsed as a list of UnclaimedVirtualPrize and passed to the caller's
			// callback.
			loadEntity("virtual_prizes/claim",
					HttpMethod.POST, parameters, true, UnclaimedVirtualPrize.class, callback,
					new Carnival.InternalCallback<List<UnclaimedVirtualPrize>>() {
                @Override
                public void onFailure(ResponseError error) {}
                @Override
                public void onSuccess(List<UnclaimedVirtualPrize> loaded) {
                    // Guards against an empty claim result before reading its first prize.
                    if (!loaded.isEmpty()) {
                        // Show the message of the first claimed prize
                        popup(loaded.get(0).getMessage(), true);
                    }
                }
            });
		}
	}

}
