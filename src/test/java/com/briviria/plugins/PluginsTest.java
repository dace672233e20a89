/*
 * Robolectric tests that drive AdmobPlugin, ChartboostPlugin, GAPlugin and the install-referrer
 * broadcast against a real Activity, which is created before each test and set as
 * UnityPlayer.currentActivity. The tests read results from four places: the views added to the
 * content view, the activities the shadow records as started, the messages logged under each
 * library's tag, and the hits the tracker records. nextStarted runs pending main-looper work
 * before it reads the next started activity, so a start that was queued on the main looper is
 * still counted.
 */
package com.briviria.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it has the
        // android.R.id.content view that the banner test looks in.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The static field is set again for each test, so it points at this test's activity and
        // not one left over from an earlier test.
        UnityPlayer.currentActivity = activity;
    }

    static List<String> logs(String tag) {
        // Only the message text is kept, in logging order, so a test can compare a whole sequence
        // for one tag with a List.of literal.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    String nextStarted() {
        // Work posted to the main looper waits until the looper is idled, so without this line a
        // start that was posted there would not show up yet.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each call uses up one start. A
        // second call gives null unless something else was started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void admobBannerIsLaidOutOnTheContentView() {
        AdmobPlugin admob = new AdmobPlugin();
        admob.setBannerSize(0);
        admob.initiateBanner("banner-1");
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The banner's layout is expected to be the last child of the content view, that is, the
        // view added most recently.
        LinearLayout layout = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        AdView ad = (AdView) layout.getChildAt(0);
        assertSame(AdSize.BANNER, ad.getAdSize());
        // With no position or orientation call yet, the layout is expected to sit at top-start.
        assertEquals(Gravity.TOP | Gravity.START, layout.getGravity());

        // The same layout object is changed in place; the test expects position 4 to give bottom,
        // centred horizontally.
        admob.setBannerPosition(4);
        admob.setBannerOrientation(LinearLayout.HORIZONTAL);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, layout.getGravity());
        assertEquals(LinearLayout.HORIZONTAL, layout.getOrientation());

        // onPause and onResume are static but still reach this banner: the log expects "pause
        // banner-1" and "resume banner-1".
        AdmobPlugin.onPause();
        AdmobPlugin.onResume();
        admob.deleteBanner();
        // indexOfChild gives -1 once deleteBanner has taken the layout off the content view.
        assertEquals(-1, content.indexOfChild(layout));
        assertEquals(List.of("loadAd banner-1", "pause banner-1", "resume banner-1", "destroy banner-1"), logs("AdView"));
    }

    @Test
    public void admobInterstitialShowsWhenLoaded() {
        AdmobPlugin admob = new AdmobPlugin();
        admob.initiateInterstitial("interstitial-1");
        admob.startInterstitialPeriod(); // not loaded yet: shown on load
        assertEquals("com.google.android.gms.ads.AdActivity", nextStarted());

        admob.onAdClosed(); // the next one is preloaded
        // Idles the main looper so any work queued by onAdClosed has run before the second period
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        admob.startInterstitialPeriod();
        assertEquals("com.google.android.gms.ads.AdActivity", nextStarted());

        admob.onAdClosed();
        admob.startInterstitialPeriod();
        admob.stopInterstitialPeriod();
        // No idle ran after the last close, and nextStarted idles only after
        // stopInterstitialPeriod. A null here therefore shows that stopping the period stops a
        // pending show-on-load.
        assertNull(nextStarted());
    }

    @Test
    public void chartboostCachesAndShows() {
        ChartboostPlugin chartboost = new ChartboostPlugin();
        chartboost.initChartBoost("app-1", "signature-1");
        // initChartBoost is expected to leave an interstitial cached at once, with no separate
        // cache call.
        assertTrue(chartboost.hasInterstitial());
        chartboost.showInterstitial();
        assertEquals("com.chartboost.sdk.CBImpressionActivity", nextStarted());
        // After the interstitial is shown it no longer counts as cached.
        assertFalse(chartboost.hasInterstitial());
        chartboost.showMoreGames();
        assertEquals("com.chartboost.sdk.CBImpressionActivity", nextStarted());

        // The more-games impression is still open, so the log line reads "onBackPressed true".
        ChartboostPlugin.onBackPressed();
        ChartboostPlugin.onStop();
        ChartboostPlugin.onDestroy();
        // The first three entries come from initChartBoost; the rest come from the static
        // lifecycle calls, in call order.
        assertEquals(List.of("onCreate app-1", "onStart", "startSession", "onBackPressed true", "onStop", "onDestroy"), logs("Chartboost"));
    }

    @Test
    public void googleAnalyticsSendsHits() {
        GAPlugin ga = new GAPlugin();
        ga.GA_init("UA-1-1");
        ga.GA_setScreenName("Menu");
        ga.GA_sendEvent("ui", "click", "play", 1);
        ga.GA_sendEcommerceEvent("T1", "Gems", "gems_100", "IAP", "USD", 0.99, 0.1, 0, 0.99);
        ga.onStart();

        // The tracker is looked up by the same id that was passed to GA_init, so its hits are the
        // ones the plugin sent.
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(activity).getTracker("UA-1-1").getHits();
        // There are three hits: the event, the ecommerce transaction and its item.
        // GA_setScreenName sends no hit of its own.
        assertEquals(3, hits.size());
        // Map equality needs exactly these keys. The screen name set earlier rides along as &cd,
        // and the value 1 is sent as the string "1".
        assertEquals(Map.of("&t", "event", "&ec", "ui", "&ea", "click", "&el", "play", "&ev", "1", "&cd", "Menu", "&tid", "UA-1-1"), hits.get(0));
        assertEquals("0.99", hits.get(1).get("&tr"));
        assertEquals("gems_100", hits.get(2).get("&ic"));
        assertEquals(1, logs("EasyTracker").size());
    }

    @Test
    public void theInstallReferrerSourceIsStoredAndHandedOn() {
        // setPackage confines the broadcast to this app's own package.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(activity.getPackageName()).putExtra("referrer", "utm_source=briviria&utm_medium=organic"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the utm_source value, "briviria", is stored, not the whole referrer string.
        assertEquals("briviria", activity.getSharedPreferences("GA_SHARED_PREF", Context.MODE_PRIVATE).getString("REFERRER_SOURCE", null));
        assertEquals(List.of("campaign utm_source=briviria&utm_medium=organic"), logs("CampaignTrackingReceiver"));
        // a referrer with no value is handed on all the same
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName()).putExtra("referrer", "organic"));
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1, because the first broadcast's message is still in the log.
        assertEquals("campaign organic", logs("CampaignTrackingReceiver").get(1));
    }
}
