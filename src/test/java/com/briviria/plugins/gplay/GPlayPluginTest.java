/*
 * Robolectric tests of GPlayPlugin's sign-in, leaderboard, achievement and cloud-save calls. Each
 * test builds a fresh activity, clears the static m_instance so no plugin from an earlier test is
 * reused, and names the Unity handler "GPlay". Results are read from the messages logged under the
 * "Unity" tag, which take the form "GPlay.method(args)". Whether sign-in needs a resolution
 * depends on whether a Google account is on the device. answerSignIn checks that the add-account
 * screen was opened and feeds the player's answer back through the static onActivityResult.
 */
package com.briviria.plugins.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.provider.Settings;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GPlayPluginTest {
    Activity activity;
    GPlayPlugin plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Without this reset, a plugin instance from an earlier test could still be referenced
        // here.
        GPlayPlugin.m_instance = null;
        plugin = new GPlayPlugin();
        plugin.setHandlerName("GPlay");
    }

    static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    void addGoogleAccount() {
        // The account type "com.google" is what makes the device count as having a Google account.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
    }

    /** The sign-in's resolution, the screen that adds a Google account, answered by the player */
    void answerSignIn(int resultCode) {
        // The resolution is started from the application, not the activity, so its shadow is the
        // one checked.
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        // The request code is taken from the IntentSender the plugin launched, so it matches
        // whatever code the plugin chose.
        GPlayPlugin.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, null);
    }

    @Test
    public void aScreenAskedForBeforeSignInIsShownAfterIt() {
        Games.addAchievement("first_win", Achievement.TYPE_STANDARD, 0);
        Games.addAchievement("hundred_games", Achievement.TYPE_INCREMENTAL, 100);
        plugin.setupClient(false, true, false, 3);
        plugin.showLeaderboardUI("lb_fastest_siege");
        addGoogleAccount();
        answerSignIn(Activity.RESULT_OK);
        assertEquals("lb_fastest_siege", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("leaderboardId"));

        plugin.showAchievementBoardUI();
        assertEquals(5003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        plugin.submitScore("high_scores", 1200, true);
        // A lower score of 900 is still reported as 1200, the best submitted so far.
        plugin.submitScore("high_scores", 900, true);
        plugin.unLockAchievement("first_win", true);
        plugin.submitIncrementAchievement("hundred_games", 5, true);
        // SignOut is expected to report onLoginResult(Login Failed). The account is still present,
        // so the next leaderboard call signs in again with no resolution and logs onLoginResult().
        plugin.SignOut();
        plugin.showDefaultLeaderboardUI();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(List.of("GPlay.onLoginResult()", "GPlay.onSubmitScore(0||high_scores|1200)", "GPlay.onSubmitScore(0||high_scores|1200)",
                "GPlay.onSubmitAchievement(0||first_win)", "GPlay.onSubmitAchievement(0||hundred_games)", "GPlay.onLoginResult(Login Failed)",
                "GPlay.onLoginResult()"), unity());
    }

    @Test
    public void cloudDataIsSavedLoadedAndAConflictResolvedToTheServersData() {
        addGoogleAccount();
        plugin.setupClient(true, true, true, 3);
        plugin.saveCloudData(0, "level=3");
        plugin.loadCloudData(0);
        assertEquals("level=3", plugin.getCloudData(0));

        // Changes the server's copy behind the plugin's back, so the next load sees a conflict.
        AppStateManager.putServerData(plugin.m_gamesHelper.getApiClient(), 0, "level=5".getBytes());
        plugin.loadCloudData(0); // conflict: the server keeps its data, the game gets this device's
        assertEquals("level=3", plugin.getCloudData(0));
        plugin.loadCloudData(0);
        // The conflict left the server's "level=5" in place, so a later load returns it.
        assertEquals("level=5", plugin.getCloudData(0));
        plugin.SignOut();
        plugin.loadCloudData(0); // signs in and loads
        plugin.SignOut();
        assertEquals(List.of("GPlay.onLoginResult()", "GPlay.onCloudDataLoaded(true|0)", "GPlay.onCloudDataLoaded(true|0)",
                "GPlay.onCloudDataLoaded(true|0)", "GPlay.onLoginResult(Login Failed)", "GPlay.onCloudDataLoaded(true|0)",
                "GPlay.onLoginResult()", "GPlay.onLoginResult(Login Failed)"), unity());
    }

    @Test
    public void withoutSetupOrSignIn() {
        // SignIn before setupClient is expected to report Login Failed.
        plugin.SignIn();
        plugin.loadCloudData(1); // sets the client up, signing in on start
        // Cancelling makes the pending load report false for slot 1.
        answerSignIn(Activity.RESULT_CANCELED);
        plugin.submitScore("high_scores", 10, true);
        // When the player is not signed in, each submission reports code 1 with the reason and
        // echoes its arguments.
        plugin.unLockAchievement("first_win", true);
        assertEquals(List.of("GPlay.onLoginResult(Login Failed)", "GPlay.onCloudDataLoaded(false|1)",
                "GPlay.onSubmitScore(1|Player is not Logged In.|high_scores|10)", "GPlay.onSubmitAchievement(1|Player is not Logged In.|first_win)"), unity());

        // the player cancelled as many sign-ins as allowed: no sign-in on start
        GPlayPlugin.onStart();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
