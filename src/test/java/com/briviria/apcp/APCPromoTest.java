/*
 * Robolectric tests of APCPromo against a local APCPServer, covering its caching, session, error,
 * layout and click behaviour. setUp serves five PNG images and a "menu" interstitial, points
 * SdkProperties at the server and resets the static client and manager state. It then initializes
 * APCPromo with a new activity and waits until a session token exists. The listener writes each
 * callback as a string into heard, which the tests compare with what they expect. Results arrive
 * through the main looper and possibly other threads, so await polls a condition while idling that
 * looper. show caches an interstitial, asks APCPromo to show it, and builds the
 * InterstitialActivity from the intent that was started, so its layout, slide, events and clicks
 * can be checked.
 */
package com.briviria.apcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.briviria.apcp.Interstitial.InterstitialActivity;
import com.briviria.apcp.Interstitial.InterstitialData;
import com.briviria.apcp.Interstitial.InterstitialManager;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.properties.SdkProperties;
import com.briviria.apcp.requestcontent.InitRequestContent;
import com.briviria.apcp.requestcontent.SessionTokenRequestContent;
import com.briviria.apcp.server.APCPServer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class APCPromoTest {
    /**
     * Images ending "P.png" are 36 wide and those ending "L.png" are 36 high, with 64 otherwise,
     * so frameP is 36x64, frameL 64x36 and close 64x64.
     */
    static final String[] IMAGES = {"close.png", "frameP.png", "frameL.png", "contentP.png", "contentL.png"};
    APCPServer server;
    Activity activity;
    /**
     * A thread-safe list, because callbacks may come from worker threads; each entry is "ready
     * key", "error key message" or "closed key".
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    final IAPCPromoListener listener = new IAPCPromoListener() {
        public void onInterstitialCachedReady(String key) { heard.add("ready " + key); }
        public void onInterstitialCachedError(String key, String error) { heard.add("error " + key + " " + error); }
        public void onInterstitialClosed(String key) { heard.add("closed " + key); }
    };

    /** The interstitial as the server gives it, with sizes and offsets of the frame image's pixels */
    JSONObject interstitial(String contentP) throws Exception {
        JSONObject json = new JSONObject().put("id", "promo-7").put("closeBtnImgUrl", server.url("/images/close.png"))
                .put("frameImgUrlP", server.url("/images/frameP.png")).put("frameImgUrlL", server.url("/images/frameL.png"))
                .put("contentImgUrlL", server.url("/images/contentL.png"))
                .put("actionBtnUrl", "market://details?id=com.briviria.other")
                .put("portraitPosition", position(720, 1280)).put("landscapePosition", position(1280, 720));
        // Leaving contentP null drops the portrait content URL, which the shop test uses to make
        // caching fail.
        return contentP == null ? json : json.put("contentImgUrlP", server.url("/images/" + contentP));
    }

    /**
     * For 720x1280 the frame is 720x1280 at (0, 40), frameBtn and content are 360x640 at (0, 40),
     * and close is 72x128 at (360, -640).
     */
    static JSONObject position(int width, int height) throws Exception {
        JSONObject position = new JSONObject();
        for (String part : new String[] {"frame", "frameBtn", "close", "content"}) {
            int divisor = part.equals("frame") ? 1 : part.equals("close") ? 10 : 2;
            position.put(part + "Size", new JSONObject().put("width", width / divisor).put("height", height / divisor));
            position.put(part + "Offset", new JSONObject().put("x", part.equals("close") ? width / 2 : 0).put("y", part.equals("close") ? -height / 2 : 40));
        }
        return position;
    }

    /**
     * Makes up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds in
     * all, then fails with "timed out" if the condition is still false.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    void cacheAndAwait(String key) throws InterruptedException {
        // Clearing first means the wait ends on the first callback of this caching, not on an
        // older one.
        heard.clear();
        APCPromo.cacheInterstitial(key);
        await(() -> !heard.isEmpty());
    }

    @Before
    public void setUp() throws Exception {
        server = new APCPServer(Arrays.asList("menu", "gameover"), 30);
        for (String image : IMAGES) {
            server.putImage(image, TestImages.png(image.endsWith("P.png") ? 36 : 64, image.endsWith("L.png") ? 36 : 64));
        }
        server.putInterstitial("menu", interstitial("contentP.png"));
        SdkProperties.setServerUrl(server.url(""));
        // These singletons keep their state from test to test, so each setting is reset before the
        // next initialize.
        ClientProperties.setSessionToken(null);
        ClientProperties.setAutoCacheInterstitial(false);
        InterstitialManager.getInstance().setAnimationType(0);
        InterstitialManager.getInstance().setInterstitialClosed();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        APCPromo.initialize(activity, "game-1", listener);
        // Initialization fetches the token without blocking, so the tests wait for it before
        // making requests.
        await(() -> ClientProperties.getSessionToken() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeThenCacheDownloadsTheInterstitialsImages() throws Exception {
        cacheAndAwait("menu");
        assertEquals(Arrays.asList("ready menu"), heard);
        InterstitialData data = InterstitialManager.getInstance().getInterstitialDataFromLocationKey("menu");
        assertTrue(data.isInterstitialCached());
        assertEquals("promo-7", data.interstitialId);
        // The landscape frame width comes from position(1280, 720).
        assertEquals(1280, data.landscapePosition.frameSize.width());
        assertTrue(new File(data.getClosePath()).isFile());
        assertTrue(new File(data.getContentPPath()).isFile());
    }

    @Test
    public void sessionTokenRequestGivesTheSessionsData() throws Exception {
        SessionTokenRequestContent content = new SessionTokenRequestContent(server.url("/session"));
        content.makeRequest();
        assertEquals("game-1", content.getData().getString("gameId"));
        assertEquals(ClientProperties.getSessionToken(), content.getData().getString("sessionToken"));
    }

    @Test
    public void anExpiredSessionIsInitializedAgain() throws Exception {
        String expired = ClientProperties.getSessionToken();
        // After the server expires its sessions, the next request fails with code 102 and the
        // client then gets a new token, which the await below sees.
        server.expireSessions();
        SessionTokenRequestContent content = new SessionTokenRequestContent(server.url("/session"));
        content.makeRequest();
        assertEquals("Error Code: 102, Message: Session expired", content.getErrorMessage());
        await(() -> !expired.equals(ClientProperties.getSessionToken()));

        server.expireSessions();
        String expiredAgain = ClientProperties.getSessionToken();
        cacheAndAwait("menu");
        // An expired session during caching is reported as an error; once the token is renewed,
        // the same caching succeeds.
        assertEquals(Arrays.asList("error menu Error Code: 102, Message: Session expired"), heard);
        await(() -> !expiredAgain.equals(ClientProperties.getSessionToken()));
        cacheAndAwait("menu");
        assertEquals(Arrays.asList("ready menu"), heard);
    }

    @Test
    public void errorAnswersReachTheListener() throws Exception {
        cacheAndAwait("nowhere");
        assertEquals(Arrays.asList("error nowhere Error Code: 103, Message: Unknown location key"), heard);

        InitRequestContent init = new InitRequestContent(server.url("/unknown"));
        // A path that gives no valid init answer ends in the parse error message instead of a
        // token.
        init.makeRequest();
        assertEquals("Invalid JSON Parse Content", init.getErrorMessage());

        // an image missing on the server fails each time it is tried
        server.putInterstitial("missing", interstitial("gone.png"));
        for (int i = 0; i < 2; i++) {
            cacheAndAwait("missing");
            // The message for the missing portrait content starts with the "missing_ContentP=> "
            // prefix, followed by the download error.
            assertTrue(heard.get(0), heard.get(0).startsWith("error missing missing_ContentP=> "));
        }
    }

    @Test
    public void theThirdFailureInARowResetsTheCache() throws Exception {
        server.putInterstitial("shop", interstitial(null));
        for (int i = 0; i < 3; i++) {
            cacheAndAwait("shop");
            // With no portrait content URL, each attempt reports the error text "null".
            assertEquals(Arrays.asList("error shop null"), heard);
        }
        // the data is asked for again
        server.putInterstitial("shop", interstitial("contentP.png"));
        // The fourth caching reads the updated interstitial from the server, which shows the third
        // failure dropped the cached data.
        cacheAndAwait("shop");
        assertEquals(Arrays.asList("ready shop"), heard);
    }

    /** A game shows a cached interstitial: the activity that APCPromo starts, created, its slide not yet run */
    ActivityController<InterstitialActivity> show(String key, JSONObject interstitial) throws Exception {
        server.putInterstitial(key, interstitial);
        cacheAndAwait(key);
        APCPromo.showInterstitial(key);
        // The activity comes from the intent APCPromo started, which carries the location key;
        // only create runs, so the slide has not started yet.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(key, started.getStringExtra("locationKey"));
        return Robolectric.buildActivity(InterstitialActivity.class, started).create();
    }

    static void assertLaidOut(View view, int width, int height, float x, float y) {
        // All four values are compared as one list, so a mismatch shows every one of them.
        assertEquals(Arrays.asList(width, height, x, y),
                Arrays.asList(view.getLayoutParams().width, view.getLayoutParams().height, view.getX(), view.getY()));
    }

    /** Where the slide of the view's animation starts */
    static List<Float> slideStart(View view) {
        Animation animation = view.getAnimation();
        // Initializing with zero sizes and then taking the transformation at the start time yields
        // the translation where the slide begins.
        animation.initialize(0, 0, 0, 0);
        Transformation transformation = new Transformation();
        animation.getTransformation(animation.getStartTime(), transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        return Arrays.asList(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
    }

    static int imageWidth(InterstitialActivity shown, int id) {
        // The bitmap width shows which image was loaded, e.g. 36 for frameP and 64 for frameL.
        return ((BitmapDrawable) ((ImageView) shown.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void showLaysTheInterstitialOutForEachOrientation() throws Exception {
        ActivityController<InterstitialActivity> controller = show("level", interstitial("contentP.png"));
        InterstitialActivity shown = controller.get();
        // portrait 360x640: the 720x1280 frame scaled by 0.5, parts placed from the centre
        assertLaidOut(shown.findViewById(R.id.FrameImg), 360, 640, 0, 20);
        // The expected values agree with centring plus the scaled offsets: content y 200 = (640 -
        // 320) / 2 + 40 × 0.5 + the frame's 20, and close x 342 = (360 - 36) / 2 + 360 × 0.5.
        assertLaidOut(shown.findViewById(R.id.ContentGifImg), 180, 320, 90, 200);
        assertLaidOut(shown.findViewById(R.id.CloseButtonImage), 36, 64, 342, -12);
        assertEquals(36, imageWidth(shown, R.id.FrameImg));
        // With animation type 0 the slide starts one screen height (640) below.
        assertEquals(Arrays.asList(0f, 640f), slideStart(shown.findViewById(R.id.interstitial_parent)));
        // Showing the interstitial sends one "view" event carrying the interstitial id and
        // location key.
        await(() -> server.getEvents().size() == 1);
        JSONObject view = server.getEvents().get(0);
        assertEquals("view", view.getString("action"));
        assertEquals("promo-7", view.getJSONObject("data").getString("interstitialId"));
        assertEquals("level", view.getJSONObject("data").getString("locationKey"));

        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        controller.configurationChange();
        assertLaidOut(shown.findViewById(R.id.FrameImg), 640, 360, 0, 20);
        // In landscape the scale is 640 / 1280 = 0.5, so the content y is (360 - 180) / 2 + 20 +
        // 20 = 130.
        assertLaidOut(shown.findViewById(R.id.ContentGifImg), 320, 180, 160, 130);
        assertEquals(64, imageWidth(shown, R.id.FrameImg));

        controller.start().resume().visible();
        shown.onBackPressed();
        // Back starts the closing; a second of looper time lets it finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown.isFinishing());
    }

    @Test
    public void closeSlidesOutAndCachesAgain() throws Exception {
        // With auto caching on, closing caches the key again, so "closed pause" is followed by
        // "ready pause".
        ClientProperties.setAutoCacheInterstitial(true);
        InterstitialManager.getInstance().setAnimationType(3);
        server.putImage("anim.gif", TestImages.image("gif", 36, 64));
        ActivityController<InterstitialActivity> controller = show("pause", interstitial("anim.gif"));
        InterstitialActivity shown = controller.get();
        assertTrue(((ImageView) shown.findViewById(R.id.ContentGifImg)).getDrawable() instanceof GifDrawable);
        // Animation type 3 starts the slide one screen width (360) to the right.
        assertEquals(Arrays.asList(360f, 0f), slideStart(shown.findViewById(R.id.interstitial_parent)));
        // the landscape content is no GIF
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        controller.configurationChange();
        // The landscape content is contentL.png, so a 64-wide bitmap replaces the GIF.
        assertEquals(64, imageWidth(shown, R.id.ContentGifImg));
        controller.start().resume().visible();

        heard.clear();
        shown.findViewById(R.id.CloseButton).performClick();
        await(() -> heard.size() == 2);
        assertEquals(Arrays.asList("closed pause", "ready pause"), heard);
        assertTrue(shown.isFinishing());
    }

    @Test
    public void clickOpensTheActionUrlOrElseTheAlternative() throws Exception {
        InterstitialActivity shown = show("win", interstitial("contentP.png")).get();
        // A frame click opens actionBtnUrl through the application, finishes the activity and
        // sends a second event, "click".
        shown.findViewById(R.id.FrameButton).performClick();
        assertEquals("market://details?id=com.briviria.other",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(shown.isFinishing());
        await(() -> server.getEvents().size() == 2);
        assertEquals("click", server.getEvents().get(1).getString("action"));

        // Without actionBtnUrl, the click opens actionBtnAlternativeUrl instead.
        JSONObject noActionUrl = interstitial("contentP.png").put("actionBtnAlternativeUrl", "https://briviria.example/other");
        noActionUrl.remove("actionBtnUrl");
        show("lose", noActionUrl).get().findViewById(R.id.FrameButton).performClick();
        assertEquals("https://briviria.example/other",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLocationKeyWithNoCachedDataClosesTheInterstitial() {
        // A key that was never cached has no data, so the activity finishes itself and reports
        // "closed nothing".
        Intent intent = new Intent(activity, InterstitialActivity.class).putExtra("locationKey", "nothing");
        InterstitialActivity shown = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isFinishing());
        assertEquals(Arrays.asList("closed nothing"), heard);
    }
}
