/*
 * Builds the "accept terms and privacy policy" text with two clickable spans and, on a click,
 * shows the chosen legal document as HTML in a WebView inside an alert dialog. The legal opt-ins
 * live in a static volatile field shared by every instance and are set from elsewhere through
 * setLegalOptins. If they are not set yet at click time, a background task polls for up to one
 * minute while a progress dialog shows, then opens the document or a network alert. mIsLoading
 * blocks repeated clicks until the dialog's OK button or dismissal calls resetIsLoading. Which
 * document opens depends on the shared isTermsOfServicesClicked flag, not on which span was
 * tapped.
 */
package com.seldato.general.tos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seldato.SharedMethods;
import com.seldato.general.UplayData;
import com.seldato.tools.Utils;
import com.uplaysdklib.R;

/**
 * Helper class which creates TermsOfService and PrivacyPolicy spanable string.
 */
public class TOSorPPHelper {

	// Values of TOS & PP.
	private static volatile LegalOptins mLegalOptIns = null;
	/**
	 * Guards writes only; readers go straight to the volatile field.
	 */
	private static final Object mLegalOptInsLock = new Object();
	private Activity mActivity;
	private boolean isTermsOfServicesClicked = false;
	private String mCountry;
	ProgressDialog progressDialog;
	private enum toShow {
		TOS,PP,Nothing
	}

	private toShow mShowing;	
	private Resources mResources;
	/**
	 * Set by TOSClicked and PPClicked, cleared by resetIsLoading from the dialog listeners.
	 */
	private boolean mIsLoading;

	private void dismissProgress() {

	}

	private void displayProgress() {

	}

	public static LegalOptins getLegalOptIns() {
		return mLegalOptIns;
	}

	public static void setLegalOptins(LegalOptins val) {
		synchronized (mLegalOptInsLock) {
			mLegalOptIns = val;
		}
	}

	/**
	 * Constructor
	 * @param activity instance.
	 * @param resources Resources.
	 * @param country country, or null to use the device country.
	 */
	public TOSorPPHelper(Activity activity, Resources resources,String country) {
		mActivity = activity;
		mShowing = toShow.Nothing;
		mResources = resources;
		mIsLoading=false;	

		// A null country falls back to the device country held by UplayData.
		if (country==null) {
			UplayData data = UplayData.INSTANCE;
			mCountry = data.getDeviceCountry();
		} else {
			mCountry = country;
		}

		// Each TouchableSpan constructor assigns a new progressDialog, so after these two lines
		// the helper's progressDialog is the one built for mPPSpan.
		mTOSSpan = new TouchableSpan(mResources.getColor(R.color.o_link),mResources.getColor(R.color.black40),	mResources.getColor(R.color.com_facebook_blue),"TOSSpan");
		mPPSpan = new TouchableSpan(mResources.getColor(R.color.o_link),mResources.getColor(R.color.black40),	mResources.getColor(R.color.com_facebook_blue),"PPSpan");
	}

	/**
	 * Methods called when user click occurs on Privacy Policy string.
	 */
	public void PPClicked() {

		if (mIsLoading)
			return;
		mIsLoading=true;
		mShowing=toShow.PP;	
		if (mLegalOptIns != null) {				
			showTOSorPPDialog(R.string.mob_Privacy_Policy,mLegalOptIns.getPrivacyPolicyContent());
		} 		
	}

	/**
	 * Methods called when user click occurs on Terms of Service string.
	 */
	public void TOSClicked() {
		if (mIsLoading)
			return;
		mIsLoading = true;
		mShowing = toShow.TOS;		
		if (mLegalOptIns != null) {
			showTOSorPPDialog(R.string.mob_Terms_of_Services,mLegalOptIns.getTermOfUseContent());
		} 
	}

	/**
	 * Clickable spans for the TOS and PP parts of the text.
	 */
	public ClickableSpan mTOSSpan, mPPSpan;	

	public void dismissLoader() {
		if (progressDialog!=null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	public void displayLoader() {
		if (progressDialog!=null)
			progressDialog.show();
	}

	/**
	 * Returns spanable string containing clickable Terms Of Services and
	 * PrivacyPolicy parts
	 * 
	 * @return SpannableStringBuilder containing the string
	 */
	public SpannableStringBuilder getTOSandPPText() {					
		// The span offsets below are found by searching for these exact upper-cased labels.
		String tos = mResources.getString(R.string.mob_Terms_of_Services).toUpperCase();
		String pp = mResources.getString(R.string.mob_Privacy_Policy).toUpperCase();
		String first = mResources.getString(R.string.mob_TermsAccept_first);
		String and = mResources.getString(R.string.mob_and);
		String last = mResources.getString(R.string.mob_TermsAccept_last);

		String tosandpp = new String();

		// Empty parts are skipped with their spaces; e.g. first "A", and "B", last empty gives "A
		// <TOS> B <PP>".
		if (!Utils.isStrEmpty(first))
			tosandpp += first + " ";
		tosandpp += tos;

		if (!Utils.isStrEmpty(and))
			tosandpp += " " + and + " ";
		else
			tosandpp += " ";
		tosandpp += pp;

		if (!Utils.isStrEmpty(last))
			tosandpp += " " + last;

		SpannableStringBuilder content = new SpannableStringBuilder(tosandpp);
		// indexOf returns the first match, so a label that also occurs earlier in the text gets
		// its span there.
		int tosp = tosandpp.indexOf(tos);
		int ppp = tosandpp.indexOf(pp);
		// Each label gets a clickable span plus a link-colored span; EXCLUSIVE_EXCLUSIVE keeps
		// text inserted at either edge outside them.
		content.setSpan(mTOSSpan, tosp, tosp + tos.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		content.setSpan(
				new ForegroundColorSpan(mResources.getColor(R.color.o_link)),
				tosp, tosp + tos.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		content.setSpan(mPPSpan, ppp, ppp + pp.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		content.setSpan(new ForegroundColorSpan(mResources.getColor(R.color.o_link)),
				ppp, ppp + pp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return content;
	}

	/**
	 * Returns true if and only if the instance we send is valid.
	 */
	public boolean isInstanceOK() {
		// False once the activity is null or finishing; showTOSorPPDialog applies the same test.
		return mActivity != null && !mActivity.isFinishing();		
	}

	/**
	 * Clickable span drawn bold without underline; its colors switch while the pressed flag,
	 * changed only through setPressed, is true.
	 */
	public class TouchableSpan extends ClickableSpan {
		private boolean mIsPressed = false;
		private int mPressedBackgroundColor;
		private int mPressedTextColor, mNormalTextColor;

		public TouchableSpan(int normalTextColor, int pressedTextColor,
				int pressedBackgroundColor, String url) {
			// Normal text color and pressed background come from resources; only the pressed text
			// color comes from the arguments.
			this.mNormalTextColor = mResources.getColor(R.color.black70);
			this.mPressedTextColor = pressedTextColor;
			this.mPressedBackgroundColor = mResources.getColor(R.color.o_prsd_txt);

			// progress dialog for long operations
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);	
			progressDialog.incrementProgressBy(0);
			progressDialog.setMessage(mResources.getString(R.string.ip_Loading));
		}

		public boolean GetPressed() {
			return mIsPressed;
		}

		/**
		 * Writes the outer helper's field, so the value is shared by both spans.
		 */
		public void SetIsTermsOfServicesClicked(boolean inIsTermsOfServicesClicked){
			isTermsOfServicesClicked = inIsTermsOfServicesClicked;
		}

		@Override
		public void onClick(View widget) {

			// Opt-ins already loaded: open the document at once on the UI thread.
			if (mLegalOptIns != null){
				if(isTermsOfServicesClicked){
					TOSClicked();
				}else{
					PPClicked();
				}
			} else {
				// Not loaded yet: show the spinner and wait off the UI thread.
				displayLoader();
				// Wait (up to one minute) for the legal opt-ins to be loaded
				AsyncTask<Void, Void, Boolean> waitTask = new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {						
						// Spins until another thread sets mLegalOptIns or 60000 ms (one minute)
						// pass, returning false on timeout.
						boolean res=true;
						final long start = System.currentTimeMillis();
						while (mLegalOptIns == null) {
							if ((System.currentTimeMillis() - 
									start) > 60000L) {
								res=false;
								break;
							}

							// yield gives up the processor without sleeping, so the loop keeps
							// polling.
							Thread.yield();
						}
						return res;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						dismissLoader();

						// Rechecks the field on the UI thread; a timeout or a still-null value
						// shows the network alert.
						if (!result || mLegalOptIns == null)
							SharedMethods.alertNetworkNotReachable(mActivity);
						else
						{							
							if(isTermsOfServicesClicked){
								TOSClicked();
							}else{
								PPClicked();
							}
						}


					}
				};
				waitTask.execute();
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// The pressed state swaps the text color and, below, paints a background behind the
			// span.
			ds.setColor(mIsPressed ? mPressedTextColor : mNormalTextColor);
			ds.setTypeface(Typeface.DEFAULT_BOLD);
			if (mIsPressed) {	
				ds.bgColor = mPressedBackgroundColor;
			}
			ds.setUnderlineText(false);
		}

		public void setPressed(boolean isPressed) {
			mIsPressed = isPressed;
		}
	}

	public void resetIsLoading() {
		mIsLoading=false;
	}


	/**
	 * Builds scrollable AlertDialog to show TOS or PP.
	 * 
	 * @param titleResId title resource ID
	 * @param content content string
	 */
	public void showTOSorPPDialog(int titleResId, String content) {
		// No dialog is built once the activity is gone or finishing.
		if (mActivity != null && !mActivity.isFinishing()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

			builder.setPositiveButton(R.string.Button_Ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					resetIsLoading();
				}
			}).setTitle(titleResId);

			final WebView wv = new WebView(mActivity);

			try {
				wv.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						dismissProgress();
						super.onPageFinished(view, url);
					}

					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						displayProgress();
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						dismissProgress();
					}
				});
				// Windows line breaks become HTML breaks, e.g. "a\r\nb" becomes "a<br/>b", before
				// the text is wrapped in a body and loaded with a null base URL.
				content = content.replaceAll("\r\n", "<br/>");
				content = "<html><body>" + content + "</body></html>";
				wv.loadDataWithBaseURL(null, content, "text/html", "utf-8",
						null);

				builder.setView(wv);

			} catch (Exception e) {
				// Any exception here, including null content failing in replaceAll, falls back to
				// a plain message; content may by then already be converted or wrapped.
				builder.setMessage(content);
			}			

			// The dismiss listener is attached after show, and it resets mIsLoading on every way
			// the dialog closes, not just OK.
			AlertDialog alertDialog = builder.show();
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Stops and releases the WebView so it does not outlive the dialog.
					resetIsLoading();
					if (wv!=null) {
						wv.stopLoading();
						wv.clearCache(true);					
						wv.destroyDrawingCache();
						wv.setWebChromeClient(null);
						wv.setWebViewClient(null);
						wv.removeAllViews();
						wv.destroy();						
					}
				}
			});


		}
	}

}
