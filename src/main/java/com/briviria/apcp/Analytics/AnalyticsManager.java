/*
 * Sends interstitial view and click events to the APCP analytics endpoint. Each public method
 * builds a JSON body with RequestContentCreator, stamped with the current time, and hands it to
 * send. send posts the body on a background thread and returns at once.
 */
package com.briviria.apcp.Analytics;

import android.os.AsyncTask;

import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.SdkProperties;
import com.briviria.apcp.request.WebRequest;
import com.briviria.apcp.requestcontent.RequestContentCreator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsManager {

    public static void sendInterstitialViewEvent(String gameId, String interstitialId, String locationKey) {
        send(RequestContentCreator.getAnalyticsInterstitialView(timeStamp(), gameId, interstitialId, locationKey));
    }

    public static void sendInterstitialClickEvent(String gameId, String interstitialId, String locationKey) {
        send(RequestContentCreator.getAnalyticsInterstitialClick(timeStamp(), gameId, interstitialId, locationKey));
    }

    /**
     * Milliseconds since the epoch, as a decimal string.
     */
    private static String timeStamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** POST the event off the UI thread */
    private static void send(final String content) {
        // AsyncTask.execute uses the shared serial executor, so events go out one at a time in
        // call order.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, List<String>> header_map = new HashMap<>();
                    header_map.put("Content-Type", Collections.singletonList("application/json; charset=utf-8"));
                    WebRequest request = new WebRequest(SdkProperties.getAnalyticsUrl(), "POST", header_map);
                    request.setBody(content);
                    request.makeRequest();
                } catch (Exception e) {
                    DeviceLog.exception("AnalyticsManager", e);
                }
            }
        });
    }
}
