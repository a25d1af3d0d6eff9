/*
 * Fetches an ads configuration over HTTP and keeps the shop ads of the current environment that
 * are valid and have an Android link. It shows their images in a ViewPager carousel that advances
 * on its own, with a button that opens a store listing. The reply goes from requestShopService
 * through onResponse and adsParser into loadImageURL, which fills three parallel arrays (image
 * URL, button link, button type) indexed by ad; the adapter, the label and the click handler all
 * read those arrays by that index. Scrolling is driven by two millisecond countdowns,
 * mShopTimerStart and mShopTimerAuto, that run() lowers on each call and that touch, pause, resume
 * and cancel reset; page turns are handed to mHandler so they happen on its thread. The adapter
 * reports one page until startShowShop, and then a long run of pages centred on curr so the
 * carousel seems endless.
 */
package com.seldato.client.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.SharedMethods;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.seldato.tools.AutoThread;
import com.seldato.tools.ImageLoader;
import com.seldato.ui.ImageFitView;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopFragment extends SherlockFragment implements
		ViewPager.OnPageChangeListener, View.OnClickListener,
		View.OnTouchListener, Runnable {

	
	/**
	 * Its monitor is the lock shared by the handler, showShop, onPageSelected, restartAutoShop and
	 * the adapter's startShowShop, so pager changes from these paths do not interleave.
	 */
	ViewPager mPager;
	ShopViewPagerAdapter mPagerAdapter;

	/**
	 * Image URLs of the kept ads, in ad order, with the same length and order as mShopButtonLink
	 * and mShopButtonType; null until loadImageURL succeeds, which requestShopService uses to
	 * decide whether a download is needed.
	 */
	String[] mShopImageURL;

	int mGameImageIndex = -1;

	ProgressDialog mProgressDialog;

	ImageLoader mImageLoader;
	/**
	 * Set by onPause so onResume restarts auto scrolling only after a real pause, not on the first
	 * resume.
	 */
	boolean mPaused;
	/**
	 * Shows the 1-based index of the current ad out of the total, set in onPageSelected.
	 */
	TextView mShopLbl;
	View mShopbb;
	View mProgressContainer;
	View mShopContainer;
	View mShowMoreButton;
	boolean mIsTouchIntercepted;
	/**
	 * Link of each kept ad, indexed like mShopImageURL; onClick uses it as a web view address or
	 * as a market package id, depending on mShopButtonType.
	 */
	String[] mShopButtonLink;
	int[] mShopButtonType;
	ScrollView mScrollView;
	/**
	 * Counts onPageSelected calls since firstScrollShop; once it passes twice the ad count,
	 * selecting a page stops requesting its image again.
	 */
	int mRedrawCount;

	// the timer related

	static final int TIMEOUT_FIRST = 3 * 1000;
	/**
	 * Countdown lengths in milliseconds: the wait before the first auto scroll, the gap between
	 * later scrolls, and the pause after a touch. TIMER_LOOP is both what run() subtracts per call
	 * and how long each call sleeps, so 6000 / 100 = 60 calls pass between automatic turns.
	 */
	static final int TIMEOUT_AUTO = 6 * 1000;
	static final int TIMEOUT_START = 15 * 1000;
	static final int TIMER_LOOP = 100;

	/**
	 * A message with this what tells mHandler to switch the adapter into looping mode before
	 * advancing; what 0 only advances.
	 */
	private final int MSG_START = 1;
	/**
	 * Time left until the next automatic turn; 0 or less means no turn is pending.
	 */
	int mShopTimerAuto;
	/**
	 * Time left before auto scrolling starts; Integer.MAX_VALUE holds it while images load, and 0
	 * disables it.
	 */
	int mShopTimerStart;
	boolean mIsDragging;

	/**
	 * Thread given this fragment as its Runnable; replaced in startAutoShopThread, disabled and
	 * dropped in cancelScrollShop.
	 */
	AutoThread mAutoThread;

	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that creates the fragment; run() sends to it from the timer thread so that pager changes
	 * happen there.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (mPager == null || mPagerAdapter == null) {
				return;
			}
			synchronized (mPager) {

				// A nonzero what marks the first turn after the start countdown ran out: the
				// adapter switches to the long page range first, so the next position is computed
				// in that range.
				if (msg.what != 0) {
					mPagerAdapter.startShowShop();
				}

				// getNextPosition wraps back to the middle instead of running past the last page.
				int currItem = mPagerAdapter.getNextPosition(mPager
						.getCurrentItem());
				mPager.setCurrentItem(currItem);
			}
		}
	};

	static ShopFragment newInstance() {
		ShopFragment f = new ShopFragment();
		return f;
	}

	/**
	 * Picks the final screen by whether any image URL survived filtering.
	 */
	private void dismissProgress() {
		if (mShopImageURL != null && mShopImageURL.length > 0) {
			dismissProgressShowShop();
		} else {
			dismissProgressShowEmpty();
		}
	}

	/**
	 * Used when no shop ad is usable: the progress and shop areas are both hidden and only the
	 * show-more button stays.
	 */
	private void dismissProgressShowEmpty() {
		if (mProgressContainer != null) {
			mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
					getActivity(), android.R.anim.fade_out));
			mProgressContainer.setVisibility(View.GONE);
		}
		if (mShopContainer != null) {
			mShopContainer.startAnimation(AnimationUtils.loadAnimation(
					getActivity(), android.R.anim.fade_in));

			mShopContainer.setVisibility(View.GONE);
		}
		if (mShopContainer != null) {
			mShowMoreButton.setVisibility(View.VISIBLE);
		}
	}

	private void dismissProgressShowShop() {
		if (mProgressContainer != null) {
			mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
					getActivity(), android.R.anim.fade_out));
			mProgressContainer.setVisibility(View.GONE);
		}
		if (mShopContainer != null) {
			mShopContainer.startAnimation(AnimationUtils.loadAnimation(
					getActivity(), android.R.anim.fade_in));

			mShopContainer.setVisibility(View.VISIBLE);
		}
		if (mShopContainer != null) {
			mShowMoreButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used when the ad arrays already exist, as when the view is created again: the first image is
	 * requested off the main thread, then the same finishing steps as onResponse run.
	 */
	private void loadAndShowShopAsync() {
		new AsyncTask<String, Integer, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {

				boolean ret = loadFirstImage();
				if (ret) {
					return true;
				} else {
					return false;
				}
			}
			

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// The screen was left while this ran: there is nothing to show and no scroll to start.
				if (!isAdded()) return;
				if(result){
					loadOtherImagesAndStartShop();
				}
				dismissProgress();
			}

		}.execute();
	}

	/**
	 * Runs on a background thread in both callers; asks the image loader for the first ad's image
	 * so it is ready when the pager appears, and reports whether any ad exists.
	 */
	private boolean loadFirstImage(){
		if (mShopImageURL != null && mShopImageURL.length > 0) {

			mImageLoader.loadAvatar(mShopImageURL[0]);
			return true;
		}
		return false;
	}
	
	/**
	 * Runs in onResponse's background task. A first pass writes each usable ad into slot i of
	 * full-length temporary arrays, leaving skipped slots null; a second pass copies the filled
	 * slots in order into the fields. Example: ads [expired, B, C] give slots [null, B, C] and
	 * realTotal 2, so the fields hold B at 0 and C at 1. Returns false, leaving the fields
	 * unchanged, for null, empty or fully filtered input.
	 */
	private boolean loadImageURL(List<Ads> ads) {

		if (ads == null) {

			return false;
		}

		int total = ads.size();
		if (total <= 0) {

			return false;
		}

		int[] buttonTypes = new int[total];
		String[] buttonLinks = new String[total];

		String[] imageUrls = new String[total];

		int realTotal = 0;
		for (int i = 0; i < total; i++) {
			Ads oAds = ads.get(i);
			if (!oAds.isDateValid()) {

				continue;
			}

			Ads.AdsLink oLink;
			if (null == (oLink = oAds.Android)) {
				continue;
			}

			String sOffLink = oLink.ButtonLink;
			HashMap<String, String> oImage = oLink.Image;
			if (sOffLink == null || oImage == null) {

				continue;
			}

			String sImage;

			// Image choice per ad: the device language key, then default, then en, then any value
			// in the map; a HashMap has no defined order, so the value taken in the last case is
			// not fixed.
			sImage = oImage.get(UplayData.INSTANCE.getDeviceLanguage2());

			if (sImage == null) {

				sImage = oImage.get("default");
			}

			if (sImage == null) {

				sImage = oImage.get("en");
			}

			if (sImage == null) {

				Object[] sa = oImage.values().toArray();
				if (sa == null || sa.length < 1) {
					continue;
				}
				sImage = (String) sa[0];
			}

			buttonTypes[i] = oAds.ButtonTypeId;
			buttonLinks[i] = oLink.ButtonLink;
			imageUrls[i] = sImage;

			realTotal++;
		}

		if (realTotal <= 0) {

			return false;
		}

		mShopButtonType = new int[realTotal];
		mShopButtonLink = new String[realTotal];
		mShopImageURL = new String[realTotal];

		int j = 0;
		for (int i = 0; i < total; i++) {

			// A kept slot always has a non-null link because null links were skipped above, so the
			// link marks which slots to copy.
			if (buttonLinks[i] != null) {
				mShopButtonType[j] = buttonTypes[i];
				mShopButtonLink[j] = buttonLinks[i];
				mShopImageURL[j] = imageUrls[i];
				j++;
			}
		}
		
		loadFirstImage();
		
		return true;
	}
	

	/**
	 * Must run on the main thread after the arrays are set: it starts the timer thread, builds the
	 * adapter and holds the start countdown at Integer.MAX_VALUE so nothing scrolls while the
	 * other images load.
	 */
	private void loadOtherImagesAndStartShop(){
		startAutoShopThread();
		showShop();
		firstLoadingShop();
		final long firstTime = System.currentTimeMillis();

		// Loads images 1 onward in the background, then sets the start countdown to what is left
		// of TIMEOUT_FIRST since the shop was shown, at least 1 ms. Example: loading took 1200 ms,
		// so 1800 remains and scrolling starts after 18 run() calls; at 4000 ms the value is 1 and
		// the next call starts it.
		new Thread() {
			public void run() {

				if (mShopImageURL != null) {
					for (int i = 1; i < mShopImageURL.length; i++) {
						String sURL = mShopImageURL[i];
						if (sURL != null) {
							mImageLoader.loadAvatar(sURL);
						}
						if(i != (mShopImageURL.length-1)){
							Thread.yield();
						}
					}
					// counting the loading time, wait at least 3 sec before scrolling
					int iOffset = TIMEOUT_FIRST
							- (int) (System.currentTimeMillis() - firstTime);
					if (iOffset <= 0) {
						iOffset = 1;
					}
					mShopTimerStart = iOffset;

				} else {
					mShopTimerStart = 1;
				}
			}
		}.start();
	}

	/**
	 * parses the ads config and keeps the shop ads of the current environment
	 */
	public List<Ads> adsParser(String json) {
		// Stays null unless the path adsconfig, then uat or prod, then ads exists and holds a
		// non-empty array.
		ArrayList<Ads> ads = null;
		try {
			JSONObject root = new JSONObject(json);
			if (!root.isNull("adsconfig")) {
				JSONObject config = (JSONObject) root.get("adsconfig");
				String env = UplayData.INSTANCE.isUAT() ? "uat" : "prod";
				if (!config.isNull(env)) {
					JSONObject envConfig = (JSONObject) config.get(env);
					if (!envConfig.isNull("ads")) {
						JSONArray items = envConfig.getJSONArray("ads");
						if (items.length() > 0) {
							ads = new ArrayList<Ads>();
							// The list exists before the loop, so an exception on a later item
							// returns the shop ads collected so far rather than null.
							for (int i = 0; i < items.length(); i++) {
								JSONObject item = (JSONObject) items.get(i);
								if (item != null) {
									Ads oAds = new Ads(item);
									if (oAds.isShopAds()) {
										ads.add(oAds);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return ads;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);    
	}

	public void onClick(View v) {

		// The show-more button opens a store search, and if starting that activity throws, the
		// store web page instead.
		if (v.getId() == R.id.g_showmore) {

			// When this returns true, nothing is opened.
			if (SharedMethods.alertNetworkNotReachable(null)) {
				return;
			}

			cancelScrollShop();
			boolean isOK = true;
			try {
				Intent newshopappointent = new Intent(Intent.ACTION_VIEW);
				newshopappointent.setData(Uri
						.parse("market://search?q=pub:Example Publisher"));
				startActivity(newshopappointent);
			} catch (Exception e) {
				isOK = false;
			}
			if (!isOK) {
				try {
					Intent shopappointent = new Intent(Intent.ACTION_VIEW);
					shopappointent
							.setData(Uri
									.parse("http://play.google.com/store/apps/details?id=com.example.app"));
					startActivity(shopappointent);
				} catch (Exception e) {
				}
			}
		} else {
			// anyway, whatever is clicked, open the uri

			if (v.getId() >= 0 && v.getId() < mShopButtonLink.length) {

				if (SharedMethods.alertNetworkNotReachable(null)) {
					return;
				}

				try {
					// Pager pages carry their ad index as view id (set in instantiateItem), so the
					// id selects the link and type; the range check above turns away other ids.
					String uri = mShopButtonLink[v.getId()];

					switch (mShopButtonType[v.getId()]) {
					case Ads.TYPE_ID_EXTERNAL_LINK: {
						// open the link in the web view
						cancelScrollShop();
						Activity activity = getActivity();
						Intent intent = new Intent(activity,
								UplayGeneralActivity.class);
						// The web view screen gets the link as args0, and the extra is left out
						// when the link is empty.
						intent.putExtra("actionState", "LOAD_WEBVIEW");
						if (uri != null && uri.length() > 0) {
							intent.putExtra("args0", uri);
						}
						activity.startActivityForResult(intent, 0);
						break;
					}
					case Ads.TYPE_ID_SHOP_LINK: {
						// open the app page in the market
						cancelScrollShop();
						Intent newshopappointent = new Intent(Intent.ACTION_VIEW);
						// For shop links the stored link serves as the package id of the market
						// details page.
						newshopappointent.setData(Uri
								.parse("market://details?id=" + uri));
						startActivity(newshopappointent);
						break;
					}
					default:
						break;
					}

				} catch (Exception e) {
				}

			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Created here so it exists before onCreateView and the background loads use it.
		if (mImageLoader == null) {

			mImageLoader = new ImageLoader(getActivity());
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View v = inflater.inflate(R.layout.fragment_shop, container,
				false);

		mScrollView = (ScrollView) v.findViewById(R.id.g_scrl);

		mProgressContainer = v.findViewById(R.id.progressContainer);
		mShopContainer = v.findViewById(R.id.shopsFrm);
		mShowMoreButton = v.findViewById(R.id.g_showmore);
		mShowMoreButton.setOnClickListener(this);
		mShopLbl = (TextView) v.findViewById(R.id.shops_index);

		mShopbb = v.findViewById(R.id.shopsbb);

		mPager = (ViewPager) v.findViewById(R.id.pager);
		mPager.setOnPageChangeListener(this);

		// Each view creation either downloads the config or, when the arrays are already filled,
		// rebuilds the pager from them.
		requestShopService();
		
		return v;
	}

	@Override
	public void onDestroy() {
		
		// Stops the timer thread so it does not keep sending page turns after the fragment is
		// gone.
		cancelScrollShop();
		
		super.onDestroy();
	}

	public void onPageScrollStateChanged(int state) {

		// track whether the user is dragging the pager

		if (mPager == null) {
			return;
		}

		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			mIsDragging = true;
		} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
			mIsDragging = false;
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Each scroll step asks the pager's parent not to intercept touches, so an enclosing
		// vertical scroll view does not take over a horizontal swipe.
		mPager.getParent().requestDisallowInterceptTouchEvent(true);
	}

	int getCurrentShopIndex() {
		int i = mPager.getCurrentItem();
		// Converts the pager position to an ad index through the adapter's modulo mapping.
		return mPagerAdapter.getItemIndex(i);
	}

	String getShopLink(int index) {
		if (index >= 0 && index < mShopButtonLink.length) {
			return mShopButtonLink[index];
		}
		return null;
	}

	public void onPageSelected(int position) {

		synchronized(mPager){
		
			int sel = mPagerAdapter.getItemIndex(position);
			// Example with 3 ads: position curr + 4 gives index 1 and the text 2, then the of
			// string, then 3.
			mShopLbl.setText(sel + 1 + " " + getString(R.string.mob_of) + " "
					+ mShopImageURL.length);
	
	
			// limit the redraws, to avoid redrawing when the user drags too frequently.
			if(mRedrawCount++ <= mShopImageURL.length*2){
				// getUID gives -(330000 + index), the same value showFineImage passes to the
				// loader for action code 33, so the lookup finds the page's image view only if the
				// loader set that value as its tag.
				int uid = mPagerAdapter.getUID(sel);
				View v = mPager.findViewWithTag(uid);
				
				if (v!= null && v instanceof ImageView) {
					showFineImage(mShopImageURL[sel], (ImageView) v, 33, sel);
				}
			}
			
			
			//if we are running through the start, then we try to have a infinite loop.
			
			if (mPagerAdapter.isStartShownShop()
					&& (position >= mPagerAdapter.getCount() - 1 || position == 0)) {
	
				// At either end of the range the pager jumps without animation to the middle page
				// with the same ad, so no edge is ever reached. Example with 3 ads: count 186,
				// curr 93; selecting 185 (index 2) jumps to 95.
				mPager.setCurrentItem( mPagerAdapter.getCurr() + sel, false);
			}
		
		}
		
	}

	@Override
	public void onPause() {
		
		// Recorded so onResume knows to restart scrolling.
		mPaused = true;
		cancelScrollShop();
		
		super.onPause();
	}

	public void onResponse(String result) {
		
		// Parsing and filtering run off the main thread; onPostExecute builds the pager only if at
		// least one ad was kept, and replaces the progress view either way.
		new AsyncTask<String, Integer, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				
				List<Ads> ads = adsParser(params[0]);
				
				boolean ret = loadImageURL(ads);
				if (ret) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// The screen was left while this ran: there is nothing to show and no scroll to start.
				if (!isAdded()) return;
				if(result){
					loadOtherImagesAndStartShop();
				}
				dismissProgress();
			}

		}.execute(result);
	

	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (mPaused) {
			mPaused = false;

			// Restarts the timer thread and the 3 second start countdown, and puts the pager back
			// into looping mode at the current ad.
			restartAutoShop();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * we do this trick to avoid the scroll auto when we manually drag the view
	 * pager
	 */
	public boolean onTouch(View v, MotionEvent event) {

		// let's the touch bubble up
		if (mPagerAdapter != null && mPagerAdapter.isStartShownShop()) {
			// A touch on an image delays auto scrolling: the start countdown becomes 15 s and the
			// turn countdown is cleared, so after 150 run() calls the next turn goes out as
			// MSG_START again.
			resetScrollShop();
			if (mScrollView != null) {
				mScrollView.getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		// Returning false leaves the event to the view, so its click listener still fires.
		return false;
	}

	/**
	 * requests the ads config in background, or shows the already loaded shop.
	 */
	public void requestShopService() {

		// The image URL array doubles as the marker for a config already loaded.
		if (mShopImageURL == null) {
			
			showProgress();

			HttpRequest httpRequest = new HttpRequest(UplayData.INSTANCE.URL_ADS);
			httpRequest.setHttpHeader("Content-Type", "text/xml");
			httpRequest.setmCallback(
                new HttpResponse() {

					@Override
					public void onTaskComplete(String result) {

						// A reply that comes after the screen was left is dropped.
						if (!isAdded()) return;
						// A null or empty reply, or an exception while starting the parse, still
						// ends in the empty or shop screen instead of leaving the progress view
						// up.
						if (result != null && result.length() > 0) {
							try {
								onResponse(result);
								
							} catch (Exception e) {
								dismissProgress();
								
							}
						} else {
							dismissProgress();
						}

					}

				});
			
			
			httpRequest.execute();
		
			
		} else {
			loadAndShowShopAsync();
		}
	}

	public void showFineImage(String uri, ImageView v, int actionCode, int index) {
		// The fourth value is the negative of actionCode * 10000 + index; action 33 with index 2
		// gives -330002, matching the adapter's getUID.
		mImageLoader.DisplayImage(uri, R.drawable.imgh, v, -(actionCode * 10000 + index),false);

	}

	/**
	 * Reads the views found in onCreateView without null checks, so it must run after they are
	 * looked up.
	 */
	private void showProgress() {
		mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
				getActivity(), android.R.anim.fade_in));
		mShopContainer.startAnimation(AnimationUtils.loadAnimation(
				getActivity(), android.R.anim.fade_out));
		mProgressContainer.setVisibility(View.VISIBLE);
		mShopContainer.setVisibility(View.GONE);
		mShowMoreButton.setVisibility(View.GONE);
	}

	private void showShop() {

		synchronized (mPager) {

			// A new adapter starts in single-page mode, where getCurr() is 0 until startShowShop.
			mPagerAdapter = new ShopViewPagerAdapter();
			mPager.setAdapter(mPagerAdapter);
			mPager.setCurrentItem(mPagerAdapter.getCurr(), false);
			mPager.setVisibility(View.VISIBLE);
			mShopbb.setVisibility(View.INVISIBLE);
		}
	}

	public void firstScrollShop() {
		// Scrolling starts 3 s (30 run() calls) later, and the redraw allowance of onPageSelected
		// starts over.
		mShopTimerStart = TIMEOUT_FIRST;
		mShopTimerAuto = 0;
		mRedrawCount=0;
	}

	public void firstLoadingShop() {
		// Holds scrolling until the loader thread in loadOtherImagesAndStartShop replaces this
		// value.
		mShopTimerStart = Integer.MAX_VALUE;
		mShopTimerAuto = 0;
	}

	public void restartAutoShop() {

		startAutoShopThread();
		firstScrollShop();

		if (mPagerAdapter != null && mPager != null) {

			Handler h = new Handler();
			// Posted rather than run at once, so the switch to looping mode happens after onResume
			// returns.
			h.post(new Runnable() {

				@Override
				public void run() {

					synchronized (mPager) {

						mPagerAdapter.startShowShop();
						int sel = mPagerAdapter.getItemIndex(mPager
								.getCurrentItem());
						mPager.setCurrentItem(mPagerAdapter.getCurr() + sel);
					}
				}
			});
		}
	}

	public void startAutoShopThread(){
		// Cancelling first means the old thread is disabled before a new one starts, and only the
		// new one stays referenced.
		cancelScrollShop();
		mAutoThread = new AutoThread(this);
		mAutoThread.start();
	}
	
	
	/**
	 * reset, it means we get into the page , let's rebuild the timer action.
	 */
	public void resetScrollShop() {
		// reset the count
		mShopTimerStart = TIMEOUT_START;
		mShopTimerAuto = 0;
	}

	/**
	 * cancel, the timer, set both of the timer back to zero
	 */
	public void cancelScrollShop() {

		// Zeroing both countdowns makes any further run() call only sleep.
		stopScrollShop();
		if (mAutoThread != null)
		{
			mAutoThread.disableAutoThread();
			mAutoThread = null;
		}
	}

	/**
	 * stop the auto scrolling.
	 */
	public void stopScrollShop() {
		mShopTimerAuto = 0;
		mShopTimerStart = 0;

	}

	/**
	 * Each call is one tick: it takes 100 ms off the countdowns, then sleeps 100 ms. When the
	 * start countdown reaches zero, the turn countdown is set to 1, so the same call sends
	 * MSG_START at once; after that a plain turn (what 0) goes out every 60 calls, about every 6
	 * s.
	 */
	public void run() {
		// one timer period passed: when the start timer runs out, scroll
		// right away and start showing the shop, then every TIMEOUT_AUTO

		boolean isTriggered = false;
		if (mShopTimerStart > 0) {
			mShopTimerStart -= TIMER_LOOP;
			if (mShopTimerStart <= 0) {
				mShopTimerAuto = 1;
				isTriggered = true;
			}
		}

		if (mShopTimerAuto > 0) {
			mShopTimerAuto -= TIMER_LOOP;
			if (mShopTimerAuto <= 0) {
				mShopTimerAuto = TIMEOUT_AUTO;
				mHandler.obtainMessage(isTriggered ? MSG_START : 0)
						.sendToTarget();
			}
		}
		try {
			Thread.sleep(TIMER_LOOP);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Pages are image views for ad indices derived from positions. Before startShowShop there is
	 * one page showing ad 0; after it, count pages with curr in the middle, and position curr + k
	 * shows ad k modulo size on either side.
	 */
	private class ShopViewPagerAdapter extends PagerAdapter {

		private int size;
		private int count;
		private final int curr;
		private boolean isStartShownShop;

		public ShopViewPagerAdapter() {

			size = mShopImageURL.length;

			if (size <= 0) {
				size = 1;
			}

			// These integer steps make count a multiple of 2 * size, so curr = count / 2 is a
			// multiple of size and maps to ad 0. Example: size 3 gives 190 / 3 = 63, then 31, then
			// 31 * 3 * 2 = 186, and curr 93.
			int m = 190 / size / 2 * size * 2;

			count = m;
			curr = (count) / 2;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return isStartShownShop ? count : 1;
		}

		public int getCurr() {
			return isStartShownShop ? curr : 0;
		}

		public int getItemIndex(int position) {

			if (isStartShownShop) {
				if (position >= curr) {
					return (position - curr) % size;
				} else {
					// Positions before curr count back from the end; with size 3 and curr 93,
					// position 91 gives 3 - 2 = 1, and position 90 gives 3 - 0 = 3, folded to 0.
					int val = size - (curr - position) % size;
					if (val >= size)
						val = 0;
					return val;
				}
			} else {
				return 0;
			}
		}

		/*
		 * get the position after the given one, wrapping back to the middle at the end.
		 */
		public int getNextPosition(int position) {
			int pos = position + 1;
			if (pos >= getCount()) {
				// Past the last page it returns to the middle page with the same ad; with count
				// 186 and curr 93, position 185 gives pos 186, index 0, so 93.
				return getCurr() + getItemIndex(pos);
			} else {
				return pos;
			}
		}

		public int getUID(int index) {
			return -(330000 + index);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Each page is a new view whose id is its ad index, which onClick uses to find the
			// link; its touches and clicks go to the fragment.
			ImageFitView iv = new ImageFitView(getActivity());
			iv.setLayoutParams(new android.view.ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			int idx = getItemIndex(position);

			showFineImage(mShopImageURL[idx], iv,
					33, idx);

			iv.setId(idx);
			iv.setOnTouchListener(ShopFragment.this);
			iv.setOnClickListener(ShopFragment.this);
			((ViewPager) container).addView(iv);

			return iv;
		}

		public boolean isStartShownShop() {
			return isStartShownShop;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		/**
		 * Switches to looping mode and moves, without animation, to the middle page showing the
		 * same ad, so the visible ad stays the same when the range grows.
		 */
		public void startShowShop() {
			synchronized (mPager) {

				isStartShownShop = true;
				notifyDataSetChanged();
				mPager.setCurrentItem(
						getCurr()
								+ getItemIndex(mPager.getCurrentItem()), false);
			}
		}

		@Override
		public void startUpdate(View container) {

		}
	}
}
