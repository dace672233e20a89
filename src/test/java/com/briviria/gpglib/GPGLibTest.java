/*
 * Robolectric tests of the two GPGLib backends chosen by buildLibrary: false gives a GPGGoogleLib,
 * and true gives one that also serves achievements, leaderboards and saved data. Each listener
 * callback is recorded as a string in heard, and last() returns the newest after idling the main
 * looper. Sign-in and server auth code requests go through the GPGLoginActivity and
 * GPGAuthActivity bridges. Each bridge starts an activity for RC_BRIDGED, passes its result to the
 * listener and finishes. configure can be called again on the same instance to change its settings
 * between calls. buildLibrary also sets what GPGLib.Instance() returns.
 */
package com.briviria.gpglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.briviria.gpglib.ui.GPGAuthActivity;
import com.briviria.gpglib.ui.GPGLoginActivity;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GPGLibTest {
    static final String EMAIL = "player@example.com";
    /**
     * The request code both bridges use; any other code is reported as "Error Code: 0".
     */
    static final int RC_BRIDGED = 4673607;
    Activity activity;
    final List<String> heard = new ArrayList<>();

    final IGPGLibListener listener = new IGPGLibListener() {
        public void onSignInResult(boolean success, String message) { heard.add("signIn " + success + " " + message); }
        public void onSignOutResult(boolean success) { heard.add("signOut " + success); }
        public void onRequestAuthCodeResult(boolean success, String code) { heard.add("authCode " + success + " " + code); }
        public void onAchievementsLoaded(boolean success, String lines) { heard.add("achievements " + success + "\n" + lines); }
        public void onReadDataResult(boolean success, String data) { heard.add("read " + success + " " + data); }
        public void onWriteDataResult(boolean success) { heard.add("write " + success); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Throws when nothing has been heard yet, so each call must follow a call that reports to the
     * listener.
     */
    String last() {
        shadowOf(Looper.getMainLooper()).idle();
        return heard.get(heard.size() - 1);
    }

    /**
     * Only the auth code switch and the web client id vary; the other configure arguments stay
     * fixed.
     */
    GPGLib googleLib(boolean authCodeOn, String webClientId) {
        GPGLib lib = GPGLib.buildLibrary(false);
        lib.configure(activity, listener, true, false, authCodeOn, webClientId);
        return lib;
    }

    /** The Google account picker answers the sign-in intent with the player's account, once the player comes back */
    GPGLoginActivity signInThroughTheBridge(GPGLib lib) {
        lib.signIn();
        // signIn starts the login bridge from the game activity, and setup runs it to resume,
        // where it starts the sign-in for RC_BRIDGED.
        ActivityController<GPGLoginActivity> bridge = Robolectric.buildActivity(GPGLoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        ShadowActivity.IntentForResult signIn = shadowOf(bridge.get()).getNextStartedActivityForResult();
        assertEquals(RC_BRIDGED, signIn.requestCode);
        shadowOf(bridge.get()).clearNextStartedActivities();
        // After pause, stop and restart the bridge has started no second sign-in.
        GPGLoginActivity login = bridge.pause().stop().restart().get();
        assertEquals(null, shadowOf(login).getNextStartedActivityForResult());
        // The account picker's answer carries the account name; handling it reports the sign-in
        // and finishes the bridge.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent(signIn.intent).putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
        assertTrue(login.isFinishing());
        return login;
    }

    @Test
    public void googleSignInGivesTheIdAndSignsOut() throws Exception {
        // The Google backend signs in with this account; without one it reports "No credentials
        // available".
        shadowOf(AccountManager.get(activity)).addAccount(new Account(EMAIL, "com.google"));
        GPGLib lib = googleLib(false, "web-client-id");
        assertTrue(lib instanceof GPGGoogleLib);
        assertSame(lib, GPGLib.Instance());

        lib.signIn();
        assertEquals("signIn true connected", last());
        lib.signInSilently(true);
        assertEquals("signIn true Already Signed In", last());
        // The id token's payload is its second dot-separated part, in URL-safe base64; its "sub"
        // equals the Google id and its "email" equals the account.
        String payload = new String(Base64.decode(lib.getIdToken().split("\\.")[1], Base64.URL_SAFE));
        assertEquals(new JSONObject(payload).getString("sub"), lib.getGoogleId());
        assertEquals(EMAIL, new JSONObject(payload).getString("email"));

        lib.signOut();
        assertEquals("signOut true", last());
        assertFalse(lib.isSignedIn());
    }

    @Test
    public void googleSignInWithoutAnAccountFails() {
        googleLib(false, "web-client-id").signIn();
        assertEquals("signIn false No credentials available", last());
    }

    @Test
    public void serverAuthCodeNeedsTheUsersGrantOnce() {
        GPGLib lib = googleLib(true, "web-client-id");
        lib.getServerAuthCode();
        // Before any sign-in the request fails with "SignInRequired".
        assertEquals("authCode false SignInRequired", last());
        shadowOf(AccountManager.get(activity)).addAccount(new Account(EMAIL, "com.google"));
        lib.signIn();
        assertEquals("signIn true connected", last());
        lib.configure(activity, listener, true, false, false, "web-client-id");
        // Reconfiguring the same instance shows the two checks: auth code off gives
        // "AuthCodeNotOn!" and an empty web client id gives "WebIdRequired!".
        lib.getServerAuthCode();
        assertEquals("authCode false AuthCodeNotOn!", last());
        lib.configure(activity, listener, true, false, true, "");
        lib.getServerAuthCode();
        assertEquals("authCode false WebIdRequired!", last());

        lib.configure(activity, listener, true, false, true, "web-client-id");
        lib.getServerAuthCode();
        // The auth bridge starts the consent screen through the application.
        ActivityController<GPGAuthActivity> bridge = Robolectric.buildActivity(GPGAuthActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        GPGAuthActivity auth = bridge.get();
        Intent consent = shadowOf(activity.getApplication()).getNextStartedActivity();
        // the player leaves the game and comes back: no second consent screen
        bridge.pause().stop().restart();
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedActivity());
        // Passing the consent result back with RC_BRIDGED yields a code starting "4/" and finishes
        // the bridge.
        shadowOf(auth).callOnActivityResult(RC_BRIDGED, Activity.RESULT_OK, consent);
        assertTrue(last().startsWith("authCode true 4/"));
        assertTrue(auth.isFinishing());

        // granted: the code comes at once
        heard.clear();
        lib.getServerAuthCode();
        assertTrue(last().startsWith("authCode true 4/"));
        // No bridge is started once the grant exists.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // another web client id needs its own grant
        lib.configure(activity, listener, true, false, true, "web-client-id-2");
        lib.getServerAuthCode();
        Robolectric.buildActivity(GPGAuthActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The new consent request carries the new web client id as "clientId".
        assertEquals("web-client-id-2", shadowOf(activity.getApplication()).getNextStartedActivity().getStringExtra("clientId"));
    }

    @Test
    public void aCancelledAuthorizationOrAnUnknownRequestCodeFails() {
        googleLib(true, "web-client-id");
        GPGAuthActivity auth = Robolectric.buildActivity(GPGAuthActivity.class).setup().get();
        // Results are fed to a bridge built without an intent: a cancel gives "16: Authorization
        // cancelled".
        shadowOf(auth).callOnActivityResult(RC_BRIDGED, Activity.RESULT_CANCELED, null);
        assertEquals("authCode false 16: Authorization cancelled", last());
        shadowOf(auth).callOnActivityResult(7, Activity.RESULT_CANCELED, null);
        assertEquals("authCode false Error Code: 0", last());

        GPGLoginActivity login = Robolectric.buildActivity(GPGLoginActivity.class).setup().get();
        shadowOf(login).callOnActivityResult(RC_BRIDGED, Activity.RESULT_CANCELED, null);
        assertEquals("signIn false Other Error Message: Sign in cancelled", last());
        shadowOf(login).callOnActivityResult(7, Activity.RESULT_CANCELED, null);
        assertEquals("signIn false Error Code: 0", last());
    }

    @Test
    public void playGamesServesThePlayersGames() {
        // Registers a standard achievement and an incremental one; later, 25 leaves the
        // incremental one locked at 25.0 and 100 unlocks it.
        Games.addAchievement("first_win", Achievement.TYPE_STANDARD, 0);
        Games.addAchievement("hundred_games", Achievement.TYPE_INCREMENTAL, 100);
        GPGLib lib = GPGLib.buildLibrary(true);
        assertSame(lib, GPGLib.Instance());
        lib.configure(activity, listener, true, true, true, "web-client-id");
        // Signing out first leaves silent sign-in nothing to reuse, so it fails with "4: Sign in
        // required".
        lib.signOut();
        lib.signInSilently(false);
        assertEquals("signIn false 4: Sign in required", last());

        signInThroughTheBridge(lib);
        assertEquals("signIn true connected", last());
        assertEquals("player", lib.getPlayerName());

        lib.submitAchievement("hundred_games", 25f);
        lib.submitAchievement("first_win", 100f);
        lib.getAchievements();
        // Achievement lines come in no fixed order, so either order matches; each line starts
        // "id,percent,unlocked,".
        assertTrue(last(), last().matches("achievements true\n(first_win,100.0,true,.*\nhundred_games,25.0,false,.*|hundred_games,25.0,false,.*\nfirst_win,100.0,true,.*)"));
        lib.submitAchievement("hundred_games", 100f);
        lib.getAchievements();
        assertTrue(last(), last().contains("hundred_games,100.0,true,"));

        lib.submitScore("high_scores", 1200);
        lib.showAchievement();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The achievements screen is started for result 5001 with the VIEW_ACHIEVEMENTS action.
        assertEquals(5001, screen.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());
        lib.showLeaderboard("high_scores");
        // The leaderboard screen carries the id as "leaderboardId".
        assertEquals("high_scores", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("leaderboardId"));

        lib.writeData("slot1", "level=3");
        assertEquals("write true", last());
        lib.readData("slot1");
        // Reading a slot returns what was last written to it.
        assertEquals("read true level=3", last());
        lib.writeData("slot1", "level=4");
        assertEquals("write true", last());
        lib.getServerAuthCode();
        assertTrue(last().startsWith("authCode true 4/"));

        // the sign-in is remembered
        GPGLib again = GPGLib.buildLibrary(true);
        // The new instance is configured with the fourth argument false, and its read then fails
        // with "CloudSaveNotOn!".
        again.configure(activity, listener, true, false, false, null);
        again.signInSilently(false);
        assertEquals("signIn true connected", last());
        again.readData("slot1");
        assertEquals("read false CloudSaveNotOn!", last());

        again.signOut();
        assertEquals("signOut true", last());
        // After sign-out the player id is null.
        assertEquals(null, again.getPlayerId());
    }
}
