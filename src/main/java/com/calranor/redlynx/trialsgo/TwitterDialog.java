package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the Twitter authorize page in a WebView. The redirect to the callback URL, which carries
 * the verifier, goes to the listener; a page that fails to load reports an error.
 */
public class TwitterDialog extends Dialog {
	private String mUrl;
	private TwitterApp.TwDialogListener mListener;
	private WebView mWebView;

	public TwitterDialog(Activity context, String url, TwitterApp.TwDialogListener listener) {
		super(context);
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mWebView = new WebView(getContext());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new TwitterWebViewClient());
		mWebView.loadUrl(mUrl);
		setContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		TwitterApp.getInstance().onBackPressed();
	}

	private class TwitterWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(TwitterApp.CALLBACK_URL)) {
				mListener.onComplete(url);
				dismiss();
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			mListener.onError(description);
			dismiss();
		}
	}
}
