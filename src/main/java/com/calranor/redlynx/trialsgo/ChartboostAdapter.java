/*
 * Bridges the Chartboost SDK to the Google mediation custom-event interstitial interface.
 * initChartboostAdapter must run first so the static activity is set for the lifecycle forwards,
 * and setChartboostListener installs the delegate. requestInterstitialAd stores the mediation
 * listener and caches an ad at the "Default" location. The delegate reports caching, failure,
 * display and dismissal to that listener and tracks adDisplayed. On Amazon builds it also flags
 * the native activity to reload an ad after a failure, close or dismissal.
 */
package com.calranor.redlynx.trialsgo;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class ChartboostAdapter implements CustomEventInterstitial
{
	private boolean 				mInitialisedOnce = false;
	/**
	 * Static, so it is shared across instances and set by the latest initChartboostAdapter call;
	 * onResume, onPause and destroy use it.
	 */
	private static Activity 		activity;
	private boolean 				adDisplayed = false;
	private static final String 	TAG = "CHARTBOOSTADAPTER";
	/**
	 * Static, so the delegate reports to the listener from the most recent request, whichever
	 * instance received it.
	 */
	private static CustomEventInterstitialListener mListener;
	
	public void initChartboostAdapter(Activity activity, String appID, String appSignature)
	{
		ChartboostAdapter.activity = activity;
		
		// Startup runs before onCreate, with the same activity stored above.
		Chartboost.startWithAppId(ChartboostAdapter.activity, appID, appSignature);
		
		Chartboost.onCreate(ChartboostAdapter.activity);
	}
	
	public void setChartboostListener()
	{	
		Chartboost.setDelegate
		(
	        new ChartboostDelegate() 
	        {
	            // Called before an interstitial is requested.
	            // Return true to allow the request.
	        	@Override
	            public boolean shouldRequestInterstitial(String location) 
	            {
	                return true;
	            }

	            // Called when an interstitial has been received and cached.
	        	@Override
	            public void didCacheInterstitial(String location) 
	            {
	                // The listener is null until requestInterstitialAd has run, so early callbacks
	                // are dropped.
	                if (mListener != null)
		            {
		            	mListener.onReceivedAd();
		            }
	            }

	            // Called when an interstitial has failed to load. 
	        	@Override
	            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) 
	            {
	                if (mListener != null)
		            {
		            	mListener.onFailedToReceiveAd();
		            }
	                
	                if (CustomNativeActivity.getNativeActivity().m_isAmazonBuild)
	                {
	                	CustomNativeActivity.getNativeActivity().m_reloadChartboostAd = true;
	                }
	            }

	            // Called before an interstitial will be displayed on the screen.
	            // Return true to allow the interstitial to be displayed, or false to prevent it.
	        	@Override
	            public boolean shouldDisplayInterstitial(String location) 
	            {
	                return true;
	            }

	            // Called after an interstitial has been displayed on the screen.
	        	@Override
	            public void didDisplayInterstitial(String location) 
	            {
	                if (mListener != null)
		            {
	                	// The flag is set only when a listener exists, so a display before any
	                	// request leaves isAdDisplayed false.
	                	adDisplayed = true;
		            	mListener.onPresentScreen();
		            }
	            }

	            // Called after an interstitial has been closed.
	        	@Override
	            public void didCloseInterstitial(String location) 
	            {
	                if (CustomNativeActivity.getNativeActivity().m_isAmazonBuild)
	                {
	                	// The native activity is told the ad finished before the reload flag is
	                	// raised.
	                	CustomNativeActivity.getNativeActivity().onCharboostAdFinish();
	                	CustomNativeActivity.getNativeActivity().m_reloadChartboostAd = true;
	                }
	                
	                if (mListener != null)
		            {
	                	adDisplayed = false;
		            	mListener.onDismissScreen();
		            }
	                
	            }

	            // Called after an interstitial has been dismissed by tapping outside of the view.
	        	@Override
	            public void didDismissInterstitial(String location) 
	            {
	            	// Unlike the close callback, this clears the flag even when no listener has
	            	// been set.
	            	adDisplayed = false;
	               
	               if (CustomNativeActivity.getNativeActivity().m_isAmazonBuild)
		                {
		                	CustomNativeActivity.getNativeActivity().m_reloadChartboostAd = true;
		                }
	               
	            }

	            // Not used.
	        	@Override
	            public void didClickInterstitial(String location) 
	            {
	            }

	        } 
        );

	}
	
	/**
	 * Takes its activity as an argument, while onResume and onPause use the stored one.
	 */
	public void onStart(Activity activity)
	{
		Chartboost.onStart(activity);
	}
	public void onResume()
	{
		Chartboost.onResume(activity);
	}
	public void onPause()
	{
		Chartboost.onPause(activity);
	}
	public void onBackPressed()
	{
		Chartboost.onBackPressed();
	}
	public void onStop(Activity activity)
	{
		Chartboost.onStop(activity);
	}
	@Override
	public void destroy()
	{
		Chartboost.onDestroy(activity);
	}
	
	public boolean isAdDisplayed()
	{
		return adDisplayed;
	}
	
	/*	
	 	Interface overrides below
	*/
	
	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity,
            String label, String serverParam, MediationAdRequest mediationAdRequest,
            Object customEventExtra) 
	{	
		mListener = listener;
		// Uses the same location name as showInterstitial, so the ad cached here is the one shown.
		Chartboost.cacheInterstitial("Default");
	}
	
	@Override
    public void showInterstitial() 
	{
		Chartboost.showInterstitial("Default");
	}
}
