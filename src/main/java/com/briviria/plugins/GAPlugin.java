/*
 * Sends Google Analytics hits from the Unity activity. onStart and onStop feed activity lifecycle
 * tracking through EasyTracker, and GA_init creates the tracker that the screen-name and send
 * methods need; before it they do nothing. The remaining settings act on the library-wide
 * GoogleAnalytics and GAServiceManager singletons, not on this tracker.
 */
package com.briviria.plugins;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.unity3d.player.UnityPlayer;

public class GAPlugin {
	private Activity m_currentActivity;
	private Tracker m_tracker;

	public GAPlugin() {
		m_currentActivity = UnityPlayer.currentActivity;
	}
	
	public void onStart() 
	{
		EasyTracker.getInstance(m_currentActivity).activityStart(m_currentActivity);
	}
	 
	public void onStop() 
	{
		EasyTracker.getInstance(m_currentActivity).activityStop(m_currentActivity);
	}
	
	public void GA_init(String _key) 
	{
		// Until this runs, m_tracker is null and every tracker method below silently skips its
		// work.
		m_tracker = GoogleAnalytics.getInstance(m_currentActivity).getTracker(_key);
	}

	public void GA_setDryRun(boolean isDryRun)
	{
		GoogleAnalytics.getInstance(m_currentActivity).setDryRun(isDryRun);
	}
	
	public void GA_setDebugLog(boolean isDebug)
	{
		// Passing false leaves the current log level unchanged.
		if (isDebug) {
			GoogleAnalytics.getInstance(m_currentActivity).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		}
	}

	public void GA_setDispatchInterval(int interval)
	{
		GAServiceManager.getInstance().setLocalDispatchPeriod(interval);
	}
	
	public void GA_manualDispatch()
	{
		GAServiceManager.getInstance().dispatchLocalHits();
	}
	
	public void GA_setScreenName(String _screenName) 
	{
		if (m_tracker != null) 
		{
			// Sets the screen-name field on the tracker without sending a hit; it applies to the
			// hits sent after it.
			m_tracker.set("&cd", _screenName);
		}
	}
	
	public void GA_sendEvent(String cat, String act, String lbl, long value) 
	{
		if (m_tracker != null) 
		{
			m_tracker.send(MapBuilder.createEvent(cat, act, lbl, value).build());
		}
	}
	
	/**
	 * Sends two hits: the transaction, with the store fixed to GooglePlay and the currency to USD,
	 * then one item with quantity 1, whose currency code is taken from _code.
	 */
	public void GA_sendEcommerceEvent(String _transId, String _productName, String _sku, String _cat, String _code, double _revenue, double _tax, double _shipping, double _price) 
	{
		if (m_tracker != null) 
		{
			m_tracker.send(MapBuilder.createTransaction(_transId, "GooglePlay", _revenue, _tax, _shipping, "USD").build());
			m_tracker.send(MapBuilder.createItem(_transId, _productName, _sku, _cat, _price, 1L, _code).build());
		}
	}
}
