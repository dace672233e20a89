/*
 * Shows AdMob banner and interstitial ads over the Unity activity. For the banner, initiateBanner
 * posts initBannerAds to the UI thread, which wraps an AdView in a full-screen LinearLayout and
 * adds it to the activity's content frame. The size, orientation and position settings are kept in
 * fields and read when the banner is built; orientation and position are also applied to a live
 * banner. For the interstitial, startInterstitialPeriod shows a loaded ad at once, or else sets a
 * pending flag that onAdLoaded acts on when the load finishes, and onAdClosed preloads the next
 * ad. The static lifecycle hooks reach the banner through the last constructed instance.
 */
package com.briviria.plugins;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

public class AdmobPlugin extends AdListener
{
	/**
	 * Taken once in the constructor; every view and UI-thread post uses this activity.
	 */
	private Activity m_currentActivity;
	/**
	 * The static lifecycle hooks read this without a null check, so the constructor must run
	 * before any of them.
	 */
	private static AdmobPlugin m_instance = null;
	private AdView adView;
	private InterstitialAd interstitial;
	private boolean interstitialLoaded;
	/**
	 * Pending-show flag: set when a show is asked for before an ad has loaded, and cleared by
	 * onAdLoaded when it shows the ad or by stopInterstitialPeriod.
	 */
	private boolean m_interstitialControl;
	private LinearLayout adLayout;
	/**
	 * These three settings are read only by initBannerAds, so changing the size after a banner
	 * exists has no effect until the banner is rebuilt.
	 */
	private int m_bannerLayout;
	private int m_bannerLoc;
	private AdSize m_bannerSize;
	
	public AdmobPlugin() {
		Log.d("AdmobPlugin", "Initiated!");

		// Set static instance to myself
		m_instance = this;

		m_bannerLayout = LinearLayout.VERTICAL;
		m_bannerLoc = Gravity.TOP;
		m_bannerSize = AdSize.SMART_BANNER;
		m_currentActivity = UnityPlayer.currentActivity;
		interstitialLoaded = false;
	}
	
	/**
	 * Must run on the UI thread. The layout fills its parent, so its gravity places the banner
	 * anywhere within the whole content area.
	 */
	protected void initBannerAds(String _bannerId)
	{
		adView = new AdView(m_currentActivity);
		adView.setAdSize(m_bannerSize);
		adView.setAdUnitId(_bannerId);
		
		adLayout = new LinearLayout(m_currentActivity);
		adLayout.setOrientation(m_bannerLayout);
		adLayout.setGravity(m_bannerLoc);
		adLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		adLayout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build(); 
		adView.loadAd(adRequest);

		// Add the ad layout to the content view
        FrameLayout appLayout = (FrameLayout) m_currentActivity.findViewById(android.R.id.content);
		appLayout.addView(adLayout);
	}
	
	/**
	 * Clearing adView lets a later initiateBanner build a fresh banner.
	 */
	protected void destroyBanner()
	{
		if (adView != null) {
			adView.destroy();
	        adView = null;
		
			// Remove the ad layout from the content view
	        FrameLayout appLayout = (FrameLayout) m_currentActivity.findViewById(android.R.id.content);
			appLayout.removeView(adLayout);
			adLayout = null;
		}
	} 
	/**
	 * Registering this object as listener is what routes the load and close callbacks below to
	 * this interstitial.
	 */
	protected void initInterstitial(String _interstitialId)
	{
		interstitial = new InterstitialAd(m_currentActivity);
		interstitial.setAdUnitId(_interstitialId);
		m_interstitialControl = false;
		interstitial.setAdListener(this);	
		loadInterstitialRequest();
	}
	
	protected void loadInterstitialRequest()
	{
		if (interstitial != null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
			// Cleared right after the request, so a show request made before the new ad arrives
			// waits for onAdLoaded.
			interstitialLoaded = false;
		}
	}
	
	public void initiateBanner(final String _bannerId)
	{
		// The outer check skips the post, and the inner check stops two queued runs from both
		// building a banner.
		if (adView == null) {
			m_currentActivity.runOnUiThread(new Runnable() {
		        public void run() {
		        		if (adView == null) initBannerAds(_bannerId);
		            }
		        });
		}
    }
    
    /**
     * 0 selects BANNER; 1 and any other value select SMART_BANNER.
     */
    public void setBannerSize(int size)
    {
    	switch (size) {
    		case 0:
    			m_bannerSize = AdSize.BANNER;
    			break;
    		case 1:
    		default:
    			m_bannerSize = AdSize.SMART_BANNER;
    			break;
    	}
    }
    
    public void setBannerOrientation(int layout)
    {
    	// Passed straight to setOrientation, so it should be LinearLayout.HORIZONTAL or VERTICAL.
    	m_bannerLayout = layout;
    	if (adLayout != null) {
    		m_currentActivity.runOnUiThread(new Runnable() {
            public void run() {
            	adLayout.setOrientation(m_bannerLayout);
                }
            });
    	}
    }
    
    public void setBannerPosition(int location)
    {
    	// Codes 0 to 6 pick a corner, edge centre or the centre, for example 4 gives bottom,
    	// centred horizontally; an unknown code leaves 0, which is no gravity.
    	m_bannerLoc = 0;
    	
    	switch (location) {
    		case 0:
    			m_bannerLoc = Gravity.TOP | Gravity.LEFT;
    			break;
    		case 1:
    			m_bannerLoc = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    			break;
    		case 2:
    			m_bannerLoc = Gravity.TOP | Gravity.RIGHT;
    			break;
    		case 3:
    			m_bannerLoc = Gravity.BOTTOM | Gravity.RIGHT;
    			break;
    		case 4:
    			m_bannerLoc = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    			break;
    		case 5:
    			m_bannerLoc = Gravity.BOTTOM | Gravity.LEFT;
    			break;
    		case 6:
    			m_bannerLoc = Gravity.CENTER;
    			break;
    		default:
    			break;
    	}
    	
    	if (adLayout != null) {
    		m_currentActivity.runOnUiThread(new Runnable() {
            public void run() {
            	// Reads the field when the runnable runs, so the latest of several quick calls
            	// wins.
            	adLayout.setGravity(m_bannerLoc);
                }
            });
    	}
    }
    
    public void deleteBanner()
    {
    	if (adView != null) {
			m_currentActivity.runOnUiThread(new Runnable() {
		        public void run() {
		        	destroyBanner();
		            }
		        });
    	}
    }
    
    public void initiateInterstitial(final String _id)
    {
		if (interstitial == null) {
			m_currentActivity.runOnUiThread(new Runnable() {
		        public void run() {
		        	initInterstitial(_id);
		            }
		        });
		}
    }
    
    public void startInterstitialPeriod() 
    {
    	m_currentActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			// When no ad is ready, the flag plus a fresh request make onAdLoaded show the ad
    			// once it arrives.
    			if (interstitialLoaded)
    				interstitial.show();
    			else
    			{
    				m_interstitialControl = true;
    				loadInterstitialRequest();
    			}
    		}
    	});
    }
    
    public void stopInterstitialPeriod() 
    {
    	// Does not cancel an in-flight request; it only stops onAdLoaded from showing the ad.
    	m_interstitialControl = false;
    }
    
    public static void onResume()
    {
    	if (m_instance.adView != null) {
    		m_instance.adView.resume();
    	}
    } 
    
    public static void onPause()
    {
    	if (m_instance.adView != null) {
    		m_instance.adView.pause();
    	}
    } 
    
    public static void onDestroy()
    {
    	if (m_instance.adView != null) {
	        m_instance.adView.destroy();
    	}
    }

	/**
	 * Only the interstitial registers this listener, so these callbacks concern it alone.
	 */
	@Override 
	public void onAdClosed() {
		m_currentActivity.runOnUiThread(new Runnable() {
			public void run() {
	    		// Preload the next interstitial
	    		loadInterstitialRequest();
			}
	    });
	} 

	@Override 
	public void onAdFailedToLoad(int code) {
		Log.d("AdmobPlugin","onFailedToReceiveAd - Ads Error: " + code);
	} 

	@Override 
	public void onAdLoaded() {
		Log.d("AdmobPlugin", "onReceiveAd Interstitial");
		// Marks the ad ready for an immediate show, and a pending request is consumed here.
		interstitialLoaded = true;
		if (m_interstitialControl) {
			m_interstitialControl = false;
			interstitial.show();
		}
	} 
}
