/*
 * Drives the Chartboost SDK's shared instance from the Unity activity. initChartBoost creates the
 * session on the UI thread and caches an interstitial and the more-apps page, while the show
 * methods are also posted to the UI thread. The static lifecycle hooks forward to the last
 * constructed instance and do nothing until cb has been set. hasInterstitial runs on the caller's
 * thread.
 */
package com.briviria.plugins;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.unity3d.player.UnityPlayer;

public class ChartboostPlugin
{
	private Activity m_currentActivity;
	private Chartboost cb;
	/**
	 * Static hooks dereference this unguarded, so an instance must exist before any of them is
	 * called.
	 */
	private static ChartboostPlugin m_instance = null;
	
	public ChartboostPlugin()
	{
		// Set static instance to myself
		m_instance = this;

		m_currentActivity = UnityPlayer.currentActivity;
	}
	
	public static void onStop() 
	{
		if (m_instance.cb != null) {
			m_instance.cb.onStop(m_instance.m_currentActivity);
		}
    }
    
    public static void onDestroy() 
    {
       if (m_instance.cb != null) {
    	   m_instance.cb.onDestroy(m_instance.m_currentActivity);
       }
    }

    public static void onBackPressed() {
      if (m_instance.cb != null) {
    	  m_instance.cb.onBackPressed();
      }
    }
    
    public static void onStart()
    {
    	if (m_instance.cb != null) {
    		m_instance.cb.onStart(m_instance.m_currentActivity);
    	}
    }
	
	/**
	 * Runs asynchronously on the UI thread, so cb stays null, and the other methods do nothing,
	 * until the posted setup runs. Any exception is logged and cb may then be left partly set up.
	 */
	protected void initChartBoost(final String appId, final String appSign)
	{
		m_currentActivity.runOnUiThread(new Runnable() {
	        public void run() {
	        	try 
	        	{
	        		cb = Chartboost.sharedChartboost();
	        		cb.onCreate(m_currentActivity, appId, appSign, null); 
	        		cb.onStart(m_currentActivity);
	        		cb.startSession();
	        		// Caching here lets a later showInterstitial display without waiting for a
	        		// download.
	        		cb.cacheInterstitial();
	        		cb.cacheMoreApps();
	        		cb.setImpressionsUseActivities(true);
	        	} catch (Exception err)
	        	{
	        		Log.d("CBPlugin","chartboost error: " + err);
	        	}
	        }
	    });
    }
	
	protected void showInterstitial() 
    {
		m_currentActivity.runOnUiThread(new Runnable() {
	        public void run() {
		    	if (cb != null) {
		    		try {
		    			cb.showInterstitial();
		    		} catch (Exception err) {
		    			Log.d("CBPlugin","showInterstitial error: " + err);
		        	}
		    	}
	        }
	    });
    }
	
	/**
	 * Returns false before setup has run or when nothing is cached.
	 */
	protected boolean hasInterstitial() 
    {
		if (cb != null) {
			return cb.hasCachedInterstitial();
		}
		
		return false;
    }
	
	protected void showMoreGames() 
    {
		m_currentActivity.runOnUiThread(new Runnable() {
	        public void run() {
	        	if (cb != null) {
	        		cb.showMoreApps();
	        	}
	        }
	    });
    }
}
