/*
 * Runs an OAuth sign-in against the Twitter API, then posts statuses and pictures with the token
 * it yields. authorize fetches a request token on a worker thread, and mHandler, back on the
 * constructing thread, opens TwitterDialog at the authorization URL. The URL the dialog completes
 * with goes to processToken, which trades its verifier for an access token on another worker
 * thread, stores it through TwitterSession and reports to mListener. setListener must come before
 * authorize, since every outcome reaches mListener, and getInstance returns the most recently
 * constructed instance.
 */
package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterApp {
	private Twitter mTwitter;
	private TwitterSession mSession;
	private AccessToken mAccessToken;
	private CommonsHttpOAuthConsumer mHttpOauthConsumer;
	private OAuthProvider mHttpOauthprovider;
	private String mConsumerKey;
	private String mSecretKey;
	private ProgressDialog mProgressDlg;
	private TwDialogListener mListener;

	private static final String TWITTER_REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	private static final String TWITTER_ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
	private static final String TWITTER_AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";

	public static final String OAUTH_CALLBACK_SCHEME = "http";
	public static final String OAUTH_CALLBACK_HOST = "callback";
	public static final String CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;
	private static TwitterApp mTwitterApp = null;
	private Activity context;
	static String base_link_url = "http://www.google.co.in/";
	public static final String MESSAGE = "Hello Everyone....<a href= "
			+ base_link_url + "</a>";

	/**
	 * Receives both worker results: what 0 is success and 1 failure, while arg1 1 tags the
	 * request-token step and 2 the access-token step. For example, what 0 with arg1 1 opens the
	 * login page at msg.obj. A Handler built without a looper binds to the constructing thread, so
	 * the dialog and listener calls run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgressDlg.dismiss();
			if (msg.what == 1) {
				if (msg.arg1 == 1)
					mListener.onError("Error getting request token");
				else
					mListener.onError("Error getting access token");
			}
			else {
				if (msg.arg1 == 1)
					showLoginDialog((String) msg.obj);
				else
					mListener.onComplete("");
			}
		}
	};

	public TwitterApp(Activity context, String consumerKey, String secretKey) {
		this.context = context;
		mTwitterApp = this;
		mSession = new TwitterSession(context);
		mProgressDlg = new ProgressDialog(context);
		mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mConsumerKey = consumerKey;
		mSecretKey = secretKey;
		mHttpOauthConsumer = new CommonsHttpOAuthConsumer(mConsumerKey,
				mSecretKey);
		mHttpOauthprovider = new DefaultOAuthProvider(server(TWITTER_REQUEST_URL),
				server(TWITTER_ACCESS_TOKEN_URL), server(TWITTER_AUTHORIZE_URL));
		mAccessToken = mSession.getAccessToken();
		configureToken();
	}

	/**
	 * mTwitter exists only once a token is present, so updateStatus and uploadPic need
	 * hasAccessToken to be true first. processToken calls this again after it obtains a fresh
	 * token.
	 */
	private void configureToken() {
		if (mAccessToken != null) {
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(mConsumerKey);
			builder.setOAuthConsumerSecret(mSecretKey);
			builder.setUseSSL(true);
			builder.setHttpConnectionTimeout(15*1000);
			if (System.getProperty(SERVER_PROPERTY) != null) {
				builder.setRestBaseURL(server("https://api.twitter.com/1.1/"));
				builder.setOAuthRequestTokenURL(server(TWITTER_REQUEST_URL));
				builder.setOAuthAccessTokenURL(server(TWITTER_ACCESS_TOKEN_URL));
				builder.setOAuthAuthorizationURL(server(TWITTER_AUTHORIZE_URL));
			}
			Configuration configuration = builder.build();
			TwitterFactory factory = new TwitterFactory(configuration);
			mTwitter = factory.getInstance();
			mTwitter.setOAuthAccessToken(mAccessToken);
		}
	}

	// System property "twitter.server" (scheme://host:port), when set, replaces those of the
	// Twitter URLs, for a stand-in server; unset, the URLs stay.
	private static final String SERVER_PROPERTY = "twitter.server";

	private static String server(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}

	private String getVerifier(String callbackUrl) {
		String verifier = "";
		try {
			// java.net.URL rejects unknown schemes, so "twitterapp" is turned into http before
			// parsing.
			callbackUrl = callbackUrl.replace("twitterapp", "http");
			URL url = new URL(callbackUrl);
			String query = url.getQuery();
			// Each name=value pair is decoded and the first verifier parameter wins; the result
			// stays "" when none matches or the URL does not parse.
			String array[] = query.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				if (URLDecoder.decode(v[0]).equals(
						oauth.signpost.OAuth.OAUTH_VERIFIER)) {
					verifier = URLDecoder.decode(v[1]);
					break;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return verifier;
	}

	public static TwitterApp getInstance() {
		return mTwitterApp;
	}

	private void showLoginDialog(String url) {
		// The dialog completes with its callback URL, which becomes the verifier source; any
		// dialog error is reported as a fixed message.
		final TwDialogListener listener = new TwDialogListener() {
			public void onComplete(String value) {
				processToken(value);
			}

			public void onError(String value) {
				mListener.onError("Failed opening authorization page");
			}
		};

		new TwitterDialog(context, url, listener).show();
	}

	public void authorize() {
		new Thread() {
			@Override
			public void run() {
				String authUrl = "";
				// Stays 1 unless retrieveRequestToken returns, so any exception is reported as
				// failure.
				int what = 1;

				try {
					// The consumer keeps the request token that retrieveAccessToken needs later,
					// so both steps must share this consumer and provider.
					authUrl = mHttpOauthprovider.retrieveRequestToken(
							mHttpOauthConsumer, CALLBACK_URL);
					what = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.sendMessage(mHandler.obtainMessage(what, 1, 0, authUrl));
			}
		}.start();
	}

	public String getUsername() {
		return mSession.getUsername();
	}

	public boolean hasAccessToken() {
		return mAccessToken != null;
	}

	public void onBackPressed() {
		mListener.onError("Error Back Pressed");
	}

	public void processToken(String callbackUrl) {
		// The verifier is parsed on the calling thread, before the worker starts.
		final String verifier = getVerifier(callbackUrl);
		new Thread() {
			@Override
			public void run() {
				int what = 1;

				try {
					mHttpOauthprovider.retrieveAccessToken(mHttpOauthConsumer,
							verifier);
					mAccessToken = new AccessToken(mHttpOauthConsumer.getToken(),
							mHttpOauthConsumer.getTokenSecret());
					// Must run before verifyCredentials, because it builds mTwitter around the new
					// token; the user name returned is stored together with the token.
					configureToken();
					User user = mTwitter.verifyCredentials();
					mSession.storeAccessToken(mAccessToken, user.getName());
					what = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// arg1 2 makes the handler report the access-token step; on success the listener
				// gets "".
				mHandler.sendMessage(mHandler.obtainMessage(what, 2, 0));
			}
		}.start();
	}

	public void resetAccessToken() {
		// Clears the stored token as well as the in-memory one, so a later construction starts
		// without a token.
		if (mAccessToken != null) {
			mSession.resetAccessToken();
			mAccessToken = null;
		}
	}

	public interface TwDialogListener {
		public void onComplete(String value);
		public void onError(String value);
	}

	public void setListener(TwDialogListener listener) {
		mListener = listener;
	}

	public void updateStatus(String status) throws Exception {
		try {
			mTwitter.updateStatus(status);
		} catch (TwitterException e) {
			throw e;
		}
	}

	public void uploadPic(File file, String message) throws Exception {
		try {
			StatusUpdate statusUpdate = new StatusUpdate(message);
			statusUpdate.setMedia(file);
			mTwitter.updateStatus(statusUpdate);
		} catch (TwitterException e) {
			throw e;
		}
	}
}
