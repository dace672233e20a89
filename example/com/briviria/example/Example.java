/*
 * Drives the libraries the way a Unity game would, inside a Robolectric test. A plain Activity is
 * built and set as UnityPlayer.currentActivity. The calls then run in sequence: an ironSource
 * message parse, the notification activity, consent, the APCP promo flow against a local
 * APCPServer, GPGLib sign-in, then the AdMob, Google Analytics and Google Play plugins. Each wait
 * goes through runUntil, which idles the main looper so that posted callbacks run. The Unity
 * messages are read back from the log at the end.
 */
package com.briviria.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.briviria.apcp.APCPromo;
import com.briviria.apcp.IAPCPromoListener;
import com.briviria.apcp.Interstitial.InterstitialActivity;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.properties.SdkProperties;
import com.briviria.apcp.server.APCPServer;
import com.briviria.cmplib.CMPLib;
import com.briviria.gpglib.GPGLib;
import com.briviria.gpglib.IGPGLibListener;
import com.briviria.plugins.AdmobPlugin;
import com.briviria.plugins.GAPlugin;
import com.briviria.plugins.gplay.GPlayPlugin;
import com.briviria.plugins.xplore.NativeNotification;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.ironsource.MessageToNative;
import com.unity3d.player.UnityPlayer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: the game's activity is UnityPlayer.currentActivity, and the calls are those a game's C# makes.
 * Not a test: it prints what comes back. Run it with: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set once in run and published as UnityPlayer.currentActivity, so plugins that read that
     * field get this activity.
     */
    Activity game;

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** Runs the game's UI thread until the condition holds */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of about 10 ms each, roughly five seconds. It returns without
        // error even if the condition never held, so a later step may then find nothing. Idling
        // the main looper each round runs the work that background threads posted to it, such as
        // Utilities.runOnUiThread callbacks.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static void printUnityMessages() {
        // ShadowLog keeps every log line, and the ones tagged Unity are printed as messages sent
        // to the game. Clearing the log afterwards means a later call prints only newer lines.
        ShadowLog.getLogsForTag("Unity").forEach(log -> print("UnitySendMessage " + log.msg));
        ShadowLog.clear();
    }

    /** A square of one colour, with a word in its middle when one is given */
    static byte[] png(int size, Color color, String word) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, size, size);
        if (word != null) {
            graphics.setColor(Color.WHITE);
            // The font is a quarter of the square, so the 64-pixel close button gets 16-point
            // text.
            graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size / 4));
            FontMetrics metrics = graphics.getFontMetrics();
            // Centres the word: x leaves equal room on both sides, and the baseline sits half of
            // ascent minus descent below the middle, which centres the glyphs' visible height.
            graphics.drawString(word, (size - metrics.stringWidth(word)) / 2, (size + metrics.getAscent() - metrics.getDescent()) / 2);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoded to PNG in memory; the bytes go to the server through putImage.
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it is live and resumed
        // like a running game's.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        // A Google-type account is registered in the shadow AccountManager before any library is
        // called.
        shadowOf(AccountManager.get(game)).addAccount(new Account("player@example.com", "com.google"));

        print("ironSource message " + MessageToNative.fromJson("{\"adId\":\"rewarded-1\",\"command\":\"load\",\"params\":{\"placement\":\"shop\"}}"));

        // Registers UnityPlayerActivity as this package's launcher, so a query for the package's
        // MAIN/LAUNCHER intent resolves. The notification activity created next then has its
        // started intent and its finishing state printed.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = game.getPackageName();
        launcher.activityInfo.name = "com.unity3d.player.UnityPlayerActivity";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(game.getPackageName()), launcher);
        NativeNotification notification = Robolectric.buildActivity(NativeNotification.class).create().get();
        print("notification opened " + shadowOf(notification).getNextStartedActivity().getComponent().getClassName()
                + ", finishing: " + notification.isFinishing());

        // The consent result comes back through this callback and is printed as onConsentDone.
        CMPLib consent = new CMPLib(game, done -> print("consent onConsentDone(" + done + ")"), true);
        consent.setTestGoogle("EXAMPLE-DEVICE-HASH");
        consent.initConsent("https://example.com/privacy");

        // Local server that answers the APCP requests; it is filled with the interstitial and its
        // images before the SDK is pointed at it.
        APCPServer server = new APCPServer(Arrays.asList("menu"), 30);
        JSONObject position = new JSONObject();
        // Each part gets a square size with a zero offset: close 64, frame 640, frameBtn and
        // content 480 pixels. These are the keys InterstitialPositionData reads.
        for (String part : new String[] {"frame", "frameBtn", "close", "content"}) {
            int size = part.equals("close") ? 64 : part.equals("frame") ? 640 : 480;
            position.put(part + "Size", new JSONObject().put("width", size).put("height", size))
                    .put(part + "Offset", new JSONObject().put("x", 0).put("y", 0));
        }
        // The same position object serves both portrait and landscape.
        JSONObject interstitial = new JSONObject().put("id", "promo-1").put("actionBtnUrl", "market://details?id=com.briviria.other")
                .put("portraitPosition", position).put("landscapePosition", position);
        // the server's art: the close button red with its word, each frame and content a colour of its own
        server.putImage("closeBtnImgUrl.png", png(64, new Color(0xC62828), "Close"));
        server.putImage("frameImgUrlP.png", png(640, new Color(0xFFD54F), null));
        server.putImage("frameImgUrlL.png", png(640, new Color(0x80CBC4), null));
        server.putImage("contentImgUrlP.png", png(480, new Color(0x1E88E5), null));
        server.putImage("contentImgUrlL.png", png(480, new Color(0x8E24AA), null));
        for (String image : new String[] {"closeBtnImgUrl", "frameImgUrlP", "frameImgUrlL", "contentImgUrlP", "contentImgUrlL"}) {
            // Each image key points at the server's copy; e.g. closeBtnImgUrl becomes
            // server.url("/images/closeBtnImgUrl.png").
            interstitial.put(image, server.url("/images/" + image + ".png"));
        }
        server.putInterstitial("menu", interstitial);
        // This must come before initialize: SdkProperties appends /init, /interstitial and
        // /analytics to this base, and InitializeThread reads the init URL as soon as it starts.
        SdkProperties.setServerUrl(server.url(""));
        // A one-element array lets the anonymous listener set a flag that the waiting lambda
        // reads.
        boolean[] ready = {false};
        APCPromo.initialize(game, "example-game", new IAPCPromoListener() {
            public void onInterstitialCachedReady(String key) { print("APCP onInterstitialCachedReady(" + key + ")"); ready[0] = true; }
            public void onInterstitialCachedError(String key, String error) { print("APCP onInterstitialCachedError(" + key + ", " + error + ")"); }
            public void onInterstitialClosed(String key) { print("APCP onInterstitialClosed(" + key + ")"); }
        });
        // Caching waits for the session token that InitializeThread stores after a successful
        // init.
        runUntil(() -> ClientProperties.getSessionToken() != null);
        APCPromo.cacheInterstitial("menu");
        // Only the ready callback sets the flag. After a cache error the wait runs out, and
        // showInterstitial then starts nothing, because it shows only cached interstitials.
        runUntil(() -> ready[0]);
        APCPromo.showInterstitial("menu");
        // Robolectric records started activities without launching them. The interstitial is
        // therefore built from the intent showInterstitial started, which carries the locationKey
        // extra.
        InterstitialActivity shown = Robolectric.buildActivity(InterstitialActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        shown.findViewById(com.briviria.apcp.R.id.FrameButton).performClick();
        // Waits until the server has recorded two analytics events.
        runUntil(() -> server.getEvents().size() == 2);
        print("APCP analytics events the server got: " + server.getEvents());
        server.stop();

        GPGLib gpg = GPGLib.buildLibrary(false);
        // Each GPGLib result arrives on this listener and is printed.
        gpg.configure(game, new IGPGLibListener() {
            public void onSignInResult(boolean success, String message) { print("GPGLib onSignInResult(" + success + ", " + message + ")"); }
            public void onSignOutResult(boolean success) { print("GPGLib onSignOutResult(" + success + ")"); }
            public void onRequestAuthCodeResult(boolean success, String code) { print("GPGLib onRequestAuthCodeResult(" + success + ", " + code + ")"); }
            public void onAchievementsLoaded(boolean success, String lines) { print("GPGLib onAchievementsLoaded(" + success + ", " + lines + ")"); }
            public void onReadDataResult(boolean success, String data) { print("GPGLib onReadDataResult(" + success + ", " + data + ")"); }
            public void onWriteDataResult(boolean success) { print("GPGLib onWriteDataResult(" + success + ")"); }
        }, true, false, true, "example-web-client-id");
        gpg.signIn();
        // signIn starts a login activity; this waits, up to the runUntil limit, for isSignedIn to
        // turn true.
        runUntil(gpg::isSignedIn);
        print("GPGLib googleId " + gpg.getGoogleId());

        AdmobPlugin admob = new AdmobPlugin();
        admob.initiateBanner("example-banner");
        admob.initiateInterstitial("example-interstitial");
        admob.startInterstitialPeriod();
        // Runs the work the AdMob calls posted to the main looper before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        print("AdMob started " + shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        GAPlugin ga = new GAPlugin();
        ga.GA_init("UA-0000-1");
        ga.GA_sendEvent("menu", "play", "level-1", 1);
        // Reads back the hits recorded by the tracker for that id.
        print("Google Analytics hits " + GoogleAnalytics.getInstance(game).getTracker("UA-0000-1").getHits());
        GPlayPlugin gplay = new GPlayPlugin();
        gplay.setHandlerName("GPlayHandler");
        gplay.setupClient(true, false, true, 3);
        gplay.submitScore("example-leaderboard", 4200, true);
        gplay.saveCloudData(0, "level=2");
        gplay.loadCloudData(0);
        // Prints what was logged under the Unity tag since the log was last cleared.
        printUnityMessages();
    }
}
