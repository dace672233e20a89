/*
 * Bridges a Unity game to Google Play Games services. Unity constructs the plugin, sets a
 * receiving object name and calls setupClient, which builds a GameHelper on the UI thread.
 * Leaderboard, achievement, score and cloud-slot calls then go through the helper's API client,
 * and results return to Unity as pipe-separated strings sent with UnitySendMessage to that name. A
 * UI or cloud load requested while signed out stores a pending intent code and key, starts
 * sign-in, and the sign-in listener replays the request. The static lifecycle hooks read the
 * single instance, so the constructor must have run before any of them.
 */
package com.briviria.plugins.gplay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

public class GPlayPlugin {

	/**
	 * Shared by the static hooks; only the first constructed object is stored here, and later ones
	 * stay uninitialised.
	 */
	protected static GPlayPlugin m_instance = null;

	protected String m_handlerName;

	protected boolean m_enableLog;
	/**
	 * Pending action to replay after sign-in: 0 none, 1 leaderboard UI, 2 achievement UI, 3 cloud
	 * load of m_dataKey.
	 */
	protected int m_isLoginedIntent;
	/**
	 * Cloud slot waiting for sign-in, or -1 when none is pending.
	 */
	protected int m_dataKey;
	/**
	 * Empty means the all-leaderboards screen should be replayed rather than a single board.
	 */
	protected String m_leaderboardShownId;

	protected Activity m_currentActivity;
	protected GameHelper m_gamesHelper;

	/**
	 * Cache indexed directly by slot key, so only keys 0 to 3 can be stored or read without an
	 * out-of-bounds exception.
	 */
	protected String[] m_cloudData;

	/**
	 * Dereferences m_instance without a check, so it throws if no plugin has been constructed yet.
	 */
	public static void onStart(){
		if(m_instance.m_gamesHelper != null){
			m_instance.m_gamesHelper.onStart(m_instance.m_currentActivity);
		}

	}

	/**
	 * Only forwards when signed in, so a helper that never connected is not stopped.
	 */
	public static void onStop(){
		if(m_instance.m_gamesHelper != null && m_instance.m_gamesHelper.isSignedIn()){
			m_instance.m_gamesHelper.onStop();
		}
	}

	/**
	 * Lets the helper finish sign-in resolution flows started with startActivityForResult.
	 */
	public static void onActivityResult(int requestCode, int resultCode,
										Intent data){
		if(m_instance.m_gamesHelper != null){
			m_instance.m_gamesHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Initialises state only for the first instance, capturing Unity's current activity for
	 * UI-thread work and launching screens.
	 */
	public GPlayPlugin(){
		if(m_instance == null){
			m_instance = this;

			m_enableLog = true;
			m_isLoginedIntent = 0;
			m_dataKey= -1;
			m_leaderboardShownId = "";

			m_currentActivity = UnityPlayer.currentActivity;
			m_gamesHelper = null;

			m_cloudData = new String[4];

			Log.d("GPlayPlugin", "Initiated!");
		}
	}

	/**
	 * Helper creation is posted to the UI thread, so m_gamesHelper stays null until the runnable
	 * runs and calls made before then log the setupClient error and return.
	 */
	public void setupClient(final boolean _cloudDataOn, final boolean _enableLog, final boolean _autoSignIn, final int maxAttemptCount){
		if(m_enableLog) Log.d("GPlayPlugin", "setupClient Function Start!");
		m_currentActivity.runOnUiThread(new Runnable() {
			public void run() {

				if(m_enableLog) Log.d("GPlayPlugin", "setupClient trigger!");

				// client flags for the helper
				int _client = GameHelper.CLIENT_GAMES;
				if(_cloudDataOn) _client |= GameHelper.CLIENT_APPSTATE;

				m_gamesHelper = new GameHelper(m_currentActivity, _client);
				m_gamesHelper.setMaxAutoSignInAttempts(maxAttemptCount);

				// The listener is where pending intents are replayed; any new deferred action
				// needs a case in both callbacks.
				GameHelper.GameHelperListener listener = new GameHelper.GameHelperListener() {
					public void onSignInFailed() {
						if(m_enableLog) Log.d("GPlayPlugin", "Failed!");
						UnityPlayer.UnitySendMessage(m_handlerName, "onLoginResult", "Login Failed");
						// A pending cloud load must still be answered on failure, so Unity
						// receives "false|key", for example "false|2", and the pending state is
						// cleared.
						if(m_isLoginedIntent == 3){
							UnityPlayer.UnitySendMessage(m_handlerName, "onCloudDataLoaded", "false|" + m_dataKey);
							m_dataKey = -1;
							m_isLoginedIntent = 0;
						}
					}

					public void onSignInSucceeded() {
						if(m_enableLog) Log.d("GPlayPlugin", "Success!");
						// Intents 1 and 2 are not cleared here; the show methods reset them to 0
						// once they launch while signed in.
						if(m_isLoginedIntent == 1){
							if(m_leaderboardShownId.isEmpty()) showDefaultLeaderboardUI(); else showLeaderboardUI(m_leaderboardShownId);
						}else if(m_isLoginedIntent == 2){
							showAchievementBoardUI();
						}else if(m_isLoginedIntent == 3){
							if(m_dataKey != -1){
								loadCloudData(m_dataKey);
							}
							m_dataKey = -1;
							m_isLoginedIntent = 0;
						}
						UnityPlayer.UnitySendMessage(m_handlerName, "onLoginResult", "");
					}
				};
				m_gamesHelper.setup(listener);
				// Logging follows the caller's flag only from here on; messages before this point
				// used the previous value.
				m_enableLog = _enableLog;
				m_gamesHelper.setConnectOnStart(_autoSignIn);

				// Starts the helper right away because the activity's own onStart has usually
				// already passed when Unity calls setup.
				GPlayPlugin.onStart();

				m_gamesHelper.enableDebugLog(_enableLog);
			}
		});
	}

	public void setHandlerName(String _handlerName){
		m_handlerName = _handlerName;
	}

	public void SignIn() {
		if(m_gamesHelper == null){
			Log.e("GPlayPlugin","You have not yet setupClient");
			return;
		}
		m_currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Skips sign-in while a connection is underway or done, so repeated requests do
				// not start a second flow.
				if(!m_gamesHelper.isConnecting() && !m_gamesHelper.isSignedIn()){
					m_gamesHelper.beginUserInitiatedSignIn();
				}
			}
		});
	}

	public void SignOut() {
		if(m_gamesHelper == null){
			Log.e("GPlayPlugin","You have not yet setupClient");
			return;
		}
		if(m_gamesHelper.isSignedIn()) {
			m_gamesHelper.signOut();
		}
	}

	/**
	 * Signed out, the screen is deferred: intent 2 is stored and the listener calls this again
	 * after sign-in succeeds.
	 */
	public void showAchievementBoardUI(){
		if(m_gamesHelper == null){
			Log.e("GPlayPlugin","You have not yet setupClient");
			return;
		}
		if(m_gamesHelper.isSignedIn()){
			m_currentActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(m_gamesHelper.getApiClient()), RC_ACHIEVEMENT);
			m_isLoginedIntent = 0;
		}else{
			m_isLoginedIntent = 2;
			SignIn();
		}
	}

	/**
	 * Request codes passed to startActivityForResult when launching the Play Games screens.
	 */
	final int RC_LEADERBOARD = 5002;
	final int RC_ACHIEVEMENT = 5003;
	public void showLeaderboardUI(String id){
		if(m_gamesHelper == null){
			Log.e("GPlayPlugin","You have not yet setupClient");
			return;
		}

		// Remembered so a deferred request replays the same board after sign-in.
		m_leaderboardShownId = id;
		if(m_gamesHelper.isSignedIn()){
			m_currentActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(m_gamesHelper.getApiClient(), id), RC_LEADERBOARD);
			m_isLoginedIntent = 0;
		}else{
			m_isLoginedIntent = 1;
			SignIn();
		}
	}

	/**
	 * Clearing the id makes the sign-in listener replay this all-boards screen instead of a single
	 * board.
	 */
	public void showDefaultLeaderboardUI(){
		if(m_gamesHelper == null){
			Log.e("GPlayPlugin","You have not yet setupClient");
			return;
		}
		m_leaderboardShownId = "";
		if(m_gamesHelper.isSignedIn()){
			m_currentActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(m_gamesHelper.getApiClient()), RC_LEADERBOARD);
			m_isLoginedIntent = 0;
		}else{
			m_isLoginedIntent = 1;
			SignIn();
		}
	}

	/**
	 * With _immediateAnswer, Unity receives "0||boardId|score" on success or
	 * "1|statusCode|boardId|score" on failure; without it the score is sent and nothing is
	 * reported.
	 */
	public void submitScore(String id, long score, boolean _immediateAnswer){
		if(m_gamesHelper == null){
			Log.e("GPlayPlugin","You have not yet setupClient");
			return;
		}
		if(m_gamesHelper.isSignedIn()){
			if(_immediateAnswer){
				Games.Leaderboards.submitScoreImmediate(m_gamesHelper.getApiClient(), id, score)
						.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>() {
							@Override
							public void onResult(Leaderboards.SubmitScoreResult result) {
								if(result.getStatus().isSuccess()){
									// The reported number is the all-time raw score from the
									// result, which can differ from the value just submitted.
									UnityPlayer.UnitySendMessage(m_handlerName, "onSubmitScore", "0||" + result.getScoreData().getLeaderboardId() + "|" + result.getScoreData().getScoreResult(LeaderboardVariant.TIME_SPAN_ALL_TIME).rawScore);
								}else{
									UnityPlayer.UnitySendMessage(m_handlerName, "onSubmitScore", "1|" + result.getStatus().getStatusCode() + "|" + result.getScoreData().getLeaderboardId() + "|" + result.getScoreData().getScoreResult(LeaderboardVariant.TIME_SPAN_ALL_TIME).rawScore);
								}
							}
						});
			}else{
				Games.Leaderboards.submitScore(m_gamesHelper.getApiClient(), id, score);
			}
		}else{
			// Signed out, the score is dropped, not queued; the second field carries text instead
			// of a status code.
			if(_immediateAnswer){
				UnityPlayer.UnitySendMessage(m_handlerName, "onSubmitScore", "1|Player is not Logged In.|" + id + "|" + score);
			}
		}
	}

	/**
	 * Reports through onSubmitAchievement as "0||achievementId" or "1|statusCode|achievementId"
	 * when _immediateAnswer is set.
	 */
	public void unLockAchievement(String id, boolean _immediateAnswer) {
		if(m_gamesHelper == null){
			Log.e("GPlayPlugin","You have not yet setupClient");
			return;
		}
		if(m_gamesHelper.isSignedIn()){
			if(_immediateAnswer){
				Games.Achievements.unlockImmediate(m_gamesHelper.getApiClient(), id)
						.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
							@Override
							public void onResult(Achievements.UpdateAchievementResult result) {
								if(result.getStatus().isSuccess()){
									UnityPlayer.UnitySendMessage(m_handlerName, "onSubmitAchievement", "0||" + result.getAchievementId());
								}else{
									UnityPlayer.UnitySendMessage(m_handlerName, "onSubmitAchievement", "1|" + result.getStatus().getStatusCode() + "|" + result.getAchievementId());
								}
							}
						});
			}else{
				Games.Achievements.unlock(m_gamesHelper.getApiClient(), id);
			}
		}else{
			if(_immediateAnswer){
				UnityPlayer.UnitySendMessage(m_handlerName, "onSubmitAchievement", "1|Player is not Logged In.|" + id);
			}
		}
	}

	/**
	 * Same reporting format as unLockAchievement, but advances an incremental achievement by
	 * _numSteps.
	 */
	public void submitIncrementAchievement(String id, int _numSteps, boolean _immediateAnswer){
		if(m_gamesHelper == null){
			Log.e("GPlayPlugin","You have not yet setupClient");
			return;
		}
		if(m_gamesHelper.isSignedIn()){
			if(_immediateAnswer){
				Games.Achievements.incrementImmediate(m_gamesHelper.getApiClient(), id, _numSteps)
						.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
							@Override
							public void onResult(Achievements.UpdateAchievementResult result) {
								if(result.getStatus().isSuccess()){
									UnityPlayer.UnitySendMessage(m_handlerName, "onSubmitAchievement", "0||" + result.getAchievementId());
								}else{
									UnityPlayer.UnitySendMessage(m_handlerName, "onSubmitAchievement", "1|" + result.getStatus().getStatusCode() + "|" + result.getAchievementId());
								}
							}
						});
			}else{
				Games.Achievements.increment(m_gamesHelper.getApiClient(), id, _numSteps);
			}
		}else{
			if(_immediateAnswer){
				UnityPlayer.UnitySendMessage(m_handlerName, "onSubmitAchievement", "1|Player is not Logged In.|" + id);
			}
		}
	}


	/**
	 * Writes the UTF-8 bytes of data to the given slot; when signed out the data is discarded with
	 * only a log line.
	 */
	public void saveCloudData(int key, String data) {
		if(m_gamesHelper == null){
			Log.e("GPlayPlugin","You have not yet setupClient");
			return;
		}
		if(m_gamesHelper.isSignedIn()){
			byte[] _saveData = null;
			try {
				_saveData = data.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				if(m_enableLog) Log.d("GPlayPlugin", "saveCloudData error: " + e.getMessage());
			}
			if(m_enableLog) Log.d("GPlayPlugin", "saveCloudData :" + key + ", Cloud Data Length: " + _saveData.length);
			AppStateManager.update(m_gamesHelper.getApiClient(), key, _saveData);
		}else{
			if(m_enableLog) Log.d("GPlayPlugin", "GooglePlayService not signed in again?!?!");
		}
	}

	/**
	 * Results arrive asynchronously through processStateLoaded or processStateConflict, which fill
	 * m_cloudData and send "true|key" or "false|key" as onCloudDataLoaded.
	 */
	public void loadCloudData(int key) {
		if(m_gamesHelper == null){
			Log.e("GPlayPlugin","loadCloudData:: You have not yet setupClient(This is hard to believed!)");
			// The key is parked as intent 3 so the sign-in listener loads it after the new client
			// connects, or reports "false|key" if sign-in fails.
			m_isLoginedIntent = 3;
			m_dataKey = key;

			//by default, we always assume cloud data is sync and auto sign in.
			setupClient(true, m_enableLog, true, 1);
			return;
		}

		if(m_gamesHelper.isSignedIn()){

			AppStateManager.load(m_gamesHelper.getApiClient(),key)
					.setResultCallback(new ResultCallback<AppStateManager.StateResult>() {
						@Override
						public void onResult(final AppStateManager.StateResult result) {
							if(m_enableLog) Log.d("GPlayPlugin", "loadCloudResult: " + result.getStatus().getStatusCode());
							AppStateManager.StateConflictResult conflictResult = result.getConflictResult();
							AppStateManager.StateLoadedResult loadedResult = result.getLoadedResult();
							// A loaded result takes priority; when neither result is present
							// nothing is sent to Unity.
							if (loadedResult != null) {
								processStateLoaded(loadedResult);
							} else if(conflictResult != null){
								processStateConflict(conflictResult);
							}

						}
					});
		} else if(m_gamesHelper.isConnectionNeeded()){
			// Needs a connection, so the load is parked and replayed by the sign-in listener.
			m_isLoginedIntent = 3;
			m_dataKey = key;
			SignIn();
		}else{
			// No connection is needed or possible here, so the load fails at once, for example
			// "false|1".
			UnityPlayer.UnitySendMessage(m_handlerName, "onCloudDataLoaded", "false|" + key);
		}
	}

	/**
	 * Returns "" for a slot not loaded yet, so callers should wait for onCloudDataLoaded before
	 * reading.
	 */
	public String getCloudData(int key){
		if(m_cloudData[key] != null){
			return m_cloudData[key];
		}
		return "";
	}

	/**
	 * A null payload is cached as "", so an empty slot still reports "true|key".
	 */
	void processStateLoaded(AppStateManager.StateLoadedResult result){
		String _result = "false";
		byte[] _localData;
		try {
			_localData = result.getLocalData();
			if(_localData != null){
				m_cloudData[result.getStateKey()] = new String(_localData, "UTF-8");
			}else{
				m_cloudData[result.getStateKey()] = "";
			}

			_result = "true";
		} catch (UnsupportedEncodingException e) {
			Log.e("GPlayPlugin", "processStateError:" + e.getMessage());
		}
		// The key is appended on both success and failure, giving "true|3" or "false|3".
		_result+= "|" + result.getStateKey();

		if(m_enableLog) Log.d("GPlayPlugin", "getCloudData status Code: " + result.getStatus().getStatusCode() + "," + _result);

		UnityPlayer.UnitySendMessage(m_handlerName, "onCloudDataLoaded", _result);
	}

	/**
	 * Resolves the conflict by sending the server data back with the resolved version, then caches
	 * the local copy and reports it like a normal load.
	 */
	void processStateConflict(AppStateManager.StateConflictResult result){
		if(m_enableLog) Log.d("GPlayPlugin", "Slot " + result.getStateKey() + "is conflicted. Use the Server Data since we had kept a version in Local");
		AppStateManager.resolve(m_gamesHelper.getApiClient(), result.getStateKey(), result.getResolvedVersion(), result.getServerData());
		String _result;
		try {
			byte[] _localData = result.getLocalData();
			if(_localData != null){
				m_cloudData[result.getStateKey()] = new String(_localData, "UTF-8");
			}else{
				m_cloudData[result.getStateKey()] = "";
			}

			_result = "true";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			_result = "false";
		}
		_result+= "|" + result.getStateKey();

		UnityPlayer.UnitySendMessage(m_handlerName, "onCloudDataLoaded", _result);
	}
}
