/*
 * Signs the player in to Google Play games services through one GoogleApiClient, which setup
 * builds with the games API, the app state API or both, chosen by bit flags. setup must run before
 * onStart, onStop and signOut, because those calls use the client that setup creates. onStart
 * connects on its own only while fewer sign-in resolutions have been cancelled than the allowed
 * maximum. The cancellation count is kept in SharedPreferences, so it outlives the process. A
 * failed connection that has a resolution starts that resolution for RC_RESOLVE, and the host
 * activity must pass its results on to onActivityResult. That call then either connects again or
 * reports the failure to the listener.
 */
package com.briviria.plugins.gplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Connects the games client (and the cloud data client) for GPlayPlugin, signing the player in.
 * Sign-in on start stops once the player has cancelled the maximum number of sign-ins.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Gets the outcome of each sign-in attempt; signOut also calls onSignInFailed, so the game
	 * learns it is signed out through the same path.
	 */
	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/**
	 * Bit flags that can be combined in clientFlags, e.g. CLIENT_GAMES | CLIENT_APPSTATE = 5 makes
	 * setup add both APIs and both scopes.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_APPSTATE = 4;

	// request code of the sign-in's resolution
	static final int RC_RESOLVE = 9001;
	/**
	 * SharedPreferences file and key holding the number of cancelled resolutions, read each time
	 * through getCancellations.
	 */
	static final String PREF_NAME = "GameHelper";
	static final String KEY_CANCELLATIONS = "signInCancellations";

	protected Activity m_activity;
	protected int m_clientFlags;
	protected GoogleApiClient m_apiClient;
	protected GameHelperListener m_listener;
	/**
	 * Cleared by signOut so later onStart calls stay signed out, and set again by
	 * beginUserInitiatedSignIn.
	 */
	protected boolean m_connectOnStart = true;
	/**
	 * Set by connect and kept true while a resolution activity is open; cleared on connection, on
	 * a reported failure, and by onStop and signOut.
	 */
	protected boolean m_connecting = false;
	protected boolean m_debugLog = false;
	/**
	 * With the default 3, the third cancellation makes getCancellations() return 3, and 3 < 3 is
	 * false, so onStart stops connecting on its own.
	 */
	protected int m_maxAutoSignInAttempts = 3;

	public GameHelper(Activity activity, int clientFlags) {
		m_activity = activity;
		m_clientFlags = clientFlags;
	}

	/**
	 * The helper itself is passed as both connection callback and failure listener, so onConnected
	 * and onConnectionFailed below receive this client's events.
	 */
	public void setup(GameHelperListener listener) {
		m_listener = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(m_activity, this, this);
		if ((m_clientFlags & CLIENT_GAMES) != 0) {
			builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
		}
		if ((m_clientFlags & CLIENT_APPSTATE) != 0) {
			builder.addApi(AppStateManager.API).addScope(AppStateManager.SCOPE_APP_STATE);
		}
		m_apiClient = builder.build();
	}

	public void setMaxAutoSignInAttempts(int maxAttempts) {
		m_maxAutoSignInAttempts = maxAttempts;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		m_connectOnStart = connectOnStart;
	}

	public void enableDebugLog(boolean enabled) {
		m_debugLog = enabled;
	}

	public GoogleApiClient getApiClient() {
		return m_apiClient;
	}

	public boolean isSignedIn() {
		return m_apiClient != null && m_apiClient.isConnected();
	}

	public boolean isConnecting() {
		return m_connecting;
	}

	// Not signed in, and no sign-in under way
	public boolean isConnectionNeeded() {
		return !isSignedIn() && !m_connecting;
	}

	public void onStart(Activity activity) {
		// Keeps the current activity, which startResolutionForResult and getPreferences then use.
		m_activity = activity;
		if (m_connectOnStart && !isSignedIn() && !m_connecting) {
			if (getCancellations() < m_maxAutoSignInAttempts) {
				connect();
			} else {
				debugLog("Not signing in on start: the player cancelled " + getCancellations() + " sign-ins");
			}
		}
	}

	public void onStop() {
		// Clearing the flag lets the next onStart connect again.
		m_connecting = false;
		m_apiClient.disconnect();
	}

	/**
	 * An explicit sign-in ignores the cancellation limit and turns connect on start back on.
	 */
	public void beginUserInitiatedSignIn() {
		if (isSignedIn()) {
			m_listener.onSignInSucceeded();
			return;
		}
		m_connectOnStart = true;
		connect();
	}

	public void signOut() {
		m_connectOnStart = false;
		m_connecting = false;
		m_apiClient.disconnect();
		m_listener.onSignInFailed();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_RESOLVE) return;
		debugLog("Sign-in resolution result: " + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			connect();
			return;
		}
		// Only RESULT_CANCELED counts toward the limit; any other result that is not OK fails
		// without being counted.
		if (resultCode == Activity.RESULT_CANCELED) {
			getPreferences().edit().putInt(KEY_CANCELLATIONS, getCancellations() + 1).apply();
		}
		m_connecting = false;
		m_listener.onSignInFailed();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("Connected");
		m_connecting = false;
		m_listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		debugLog("Connection suspended: " + cause);
		// Asks the client to connect again at once and marks the helper as connecting.
		connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("Connection failed: " + result.getErrorCode());
		if (result.hasResolution()) {
			try {
				// On success the outcome comes later through onActivityResult, so neither flag nor
				// listener is touched here.
				result.startResolutionForResult(m_activity, RC_RESOLVE);
				return;
			} catch (IntentSender.SendIntentException e) {
				debugLog("Sign-in resolution failed: " + e.getMessage());
			}
		}
		m_connecting = false;
		m_listener.onSignInFailed();
	}

	protected void connect() {
		m_connecting = true;
		m_apiClient.connect();
	}

	protected SharedPreferences getPreferences() {
		return m_activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	protected int getCancellations() {
		return getPreferences().getInt(KEY_CANCELLATIONS, 0);
	}

	protected void debugLog(String message) {
		if (m_debugLog) Log.d("GameHelper", message);
	}
}
