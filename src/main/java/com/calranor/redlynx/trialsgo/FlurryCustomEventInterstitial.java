package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

/**
 * Fetches four Flurry ad spaces and tracks which have an ad ready. Only the interstitial space is
 * reported to the mediation listener.
 */
public class FlurryCustomEventInterstitial implements
  FlurryAdListener, CustomEventInterstitial {

	// Flurry Activity reference
	private static Activity activity;
	/**
	 * Static, so an instance made with the no-argument constructor uses the activity and layout
	 * set by the two-argument one.
	 */
	private static FrameLayout m_adLayout = null;
	private static String m_inteAdSpace	 = "Trials GPlay - Video interstitial";
	private static String m_fuelAdSpace	 = "Trials GPlay - Rewarded Video1";
	private static String m_gemsAdSpace	 = "Trials GPlay - Earn Gems1";
	private static String m_coinsAdSpace = "Trials GPlay - Earn Coins1";
	
	/**
	 * Per instance, unlike the other fields. Only the instance registered as ad listener in
	 * startSession sees these become true.
	 */
	boolean m_inteAdsAvailable			 = false;
	boolean m_fuelAdsAvailable			 = false;
	boolean m_gemsAdsAvailable			 = false;
	boolean m_coinsAdsAvailable			 = false;
	
	/**
	 * Static, so the listener from the latest requestInterstitialAd call receives all events.
	 */
	private static CustomEventInterstitialListener m_mediationListener = null;
	
	// Flurry log tag
	private static final String FLURRY_TAG = "FLURRY";

	public FlurryCustomEventInterstitial(){}
	
	public FlurryCustomEventInterstitial(Activity nativeActivity,
			FrameLayout mainView) {
		activity = nativeActivity;
		m_adLayout = mainView;
	}

	//--------------------------- Start Session for Ads ----------------------------
	public void startSession(String apiKey)
	{
		// From here on the Flurry ad callbacks start arriving; every ad space is fetched up front

		if(!CustomNativeActivity.getNativeActivity().m_isAmazonBuild)
		{		
			// On Amazon builds no listener is set and nothing is fetched.
			FlurryAds.enableTestAds(false);
			FlurryAds.setAdListener(this);

			//---------------------------Fetch Fullscreen ADS
			FlurryAds.fetchAd(activity, m_inteAdSpace, m_adLayout, FlurryAdSize.FULLSCREEN);
			// Availability is matched by exact ad space name, so these strings must equal the
			// names used in the callbacks.
			FlurryAds.fetchAd(activity, m_fuelAdSpace, m_adLayout, FlurryAdSize.FULLSCREEN);
			FlurryAds.fetchAd(activity, m_gemsAdSpace, m_adLayout, FlurryAdSize.FULLSCREEN);
			FlurryAds.fetchAd(activity, m_coinsAdSpace, m_adLayout, FlurryAdSize.FULLSCREEN);
		}
	}

	//Display AD for the given ad space
	public void showFlurryAds( String adSpace )
	{
		FlurryAds.displayAd(activity, adSpace, m_adLayout);
	}

	public void onEndSession()
	{
		if(!CustomNativeActivity.getNativeActivity().m_isAmazonBuild)
		{
			FlurryAds.removeAd(activity,m_inteAdSpace,m_adLayout);
			FlurryAds.removeAd(activity,m_fuelAdSpace,m_adLayout);
			FlurryAds.removeAd(activity,m_gemsAdSpace,m_adLayout);
			FlurryAds.removeAd(activity,m_coinsAdSpace,m_adLayout);
		}
		
		// The flags are reset even on Amazon builds, where nothing was removed.
		m_inteAdsAvailable		= false;
		m_fuelAdsAvailable		= false;
		m_gemsAdsAvailable		= false;
		m_coinsAdsAvailable		= false;
	}
	
	//Get Flurry Video status
	public boolean flurryVideoStatus( String AdSpaceType )
	{
		// An unknown space returns false. A null argument throws NullPointerException.
		if( AdSpaceType.equals(m_inteAdSpace) )
		{
			return m_inteAdsAvailable;
		}
		else if(AdSpaceType.equals(m_fuelAdSpace))
		{
			return m_fuelAdsAvailable;
		}
		else if(AdSpaceType.equals(m_gemsAdSpace))
		{
			return m_gemsAdsAvailable;
		}
		else if( AdSpaceType.equals(m_coinsAdSpace))
		{
			return m_coinsAdsAvailable;
		}
		
		return false;
	}
	
	//------------------------ Flurry Specific Delegates -----------------------------------
	@Override
	public void spaceDidFailToReceiveAd(String adSpace) {
		// If the Ad Space is not available display this message
		Log.e(FLURRY_TAG, "spaceDidFailToReceiveAd " + adSpace);
		// Only a failure in the interstitial space is reported to the mediation listener.
		if (!adSpace.equals(m_inteAdSpace))
			return;
		if (m_mediationListener != null) {
			m_mediationListener.onFailedToReceiveAd();
		} else
			Log.d(FLURRY_TAG, "Mediation Listener is NULL");
	}

	@Override
	//If the Ad Space is Available
	public void spaceDidReceiveAd(String adSpace) {
		// Only the interstitial notifies mediation. The rewarded spaces just set their flag.
		if( adSpace.equals(m_inteAdSpace) )
		{
			m_inteAdsAvailable = true;
			
			if(m_mediationListener!=null)
			{
				m_mediationListener.onReceivedAd();
			}
		}
		else if(adSpace.equals(m_fuelAdSpace))
		{
			m_fuelAdsAvailable = true;
		}
		else if( adSpace.equals( m_gemsAdSpace ) )
		{
			m_gemsAdsAvailable = true;
		}
		else if( adSpace.equals( m_coinsAdSpace ) )
		{
			m_coinsAdsAvailable = true;
		}
		

		
	}

	@Override
	public void onRendered(String adSpace) {
		if( adSpace.equals(m_inteAdSpace) )
		{
			//Call Native Activity side
			CustomNativeActivity.getNativeActivity().onFlurryAdRenderNative();
		}
	}

	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
		// Every ad is allowed to display.
		return true;
	}

	@Override
	public void onAdClosed(String adSpace) {

		// The ad shown is used up: its space reads as not ready until a new one is fetched.
		if( adSpace.equals(m_inteAdSpace) )
			m_inteAdsAvailable = false;
		else if( adSpace.equals(m_fuelAdSpace) )
			m_fuelAdsAvailable = false;
		else if( adSpace.equals(m_gemsAdSpace) )
			m_gemsAdsAvailable = false;
		else if( adSpace.equals(m_coinsAdSpace) )
			m_coinsAdsAvailable = false;

		// Mediation asks for the next interstitial; a rewarded space is fetched again here and,
		// not being shown for mediation, reports nothing to it.
		if (!adSpace.equals(m_inteAdSpace)) {
			FlurryAds.fetchAd(activity, adSpace, m_adLayout, FlurryAdSize.FULLSCREEN);
			return;
		}
		if (m_mediationListener != null)
			m_mediationListener.onDismissScreen();
		else
			Log.d(FLURRY_TAG, "Mediation Listener is NULL");
	}

	@Override
	public void onAdOpened(String adSpace) {
	}

	@Override
	public void onApplicationExit(String adSpace) {
		if (m_mediationListener != null)
			m_mediationListener.onLeaveApplication();
		else
			Log.d(FLURRY_TAG, "Mediation Listener is NULL");
	}

	@Override
	public void onRenderFailed(String adSpace) {
		// A rewarded space was not shown for mediation.
		if (!adSpace.equals(m_inteAdSpace))
			return;
		if(m_mediationListener!=null)
			m_mediationListener.onFailedToReceiveAd();
		else
			Log.d(FLURRY_TAG, "Mediation Listener is NULL");
	}

	@Override
	public void onVideoCompleted(String adSpace) {

		// The rewards are Fuel 5, Gems 1 and Coins 500. A completed interstitial video grants
		// nothing.
		if( adSpace.equals(m_fuelAdSpace) )
		{
			//Call Native Activity side
			CustomNativeActivity.getNativeActivity().onFlurryAdFinishRewardedNative(true,"Fuel",5);
		}
		else if( adSpace.equals( m_gemsAdSpace ) )
		{
			//Call Native Activity side
			CustomNativeActivity.getNativeActivity().onFlurryAdFinishRewardedNative(true,"Gems",1);
		}
		else if( adSpace.equals( m_coinsAdSpace ) )
		{
			//Call Native Activity side
			CustomNativeActivity.getNativeActivity().onFlurryAdFinishRewardedNative(true,"Coins",500);
		}
	}

	@Override
	public void onAdClicked(String adSpace) {
	}
	//------------------- End Flurry Specific Delegates ---------------------------------------

	//----------------------- Mediation Code ---------------------------------
	@Override
	public void requestInterstitialAd(
			CustomEventInterstitialListener listener, Activity requestActivity, 
			String label, String serverParameter, MediationAdRequest mediationAdRequest, 
			Object customEventExtra) {
		m_mediationListener	= listener;
		// The fetch uses the stored activity and layout, not requestActivity.
		FlurryAds.fetchAd(activity, m_inteAdSpace, m_adLayout, FlurryAdSize.FULLSCREEN);
	}

	public void destroy() {
	}

	public void showInterstitial() {
		showFlurryAds( m_inteAdSpace );
	}
}
