/*
 * Fetches interstitial data for one location key by POSTing the timestamp, the current session
 * token and the key, and keeps the response's data object for getData. A nonzero status records an
 * error; status 102 also clears the SDK initialized flag and starts InitializeThread.initialize,
 * so later calls can run on a new session. super.makeRequest must run first to set the timestamp
 * used in the body.
 */
package com.briviria.apcp.requestcontent;

import com.briviria.apcp.configuration.InitializeThread;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.SdkProperties;
import com.briviria.apcp.request.WebRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialRequestContent extends RequestContent {
    
    /**
     * Null until a response with status 0 whose data is a JSON object.
     */
    protected JSONObject mData;
    /**
     * Sent unchanged as locationKey in the request body.
     */
    protected String mLocationKey;
    
    public JSONObject getData() {
        return mData;
    }

    public InterstitialRequestContent(String baseUrl, String locationKey) {
        super(baseUrl);
        mLocationKey = locationKey;
        mData = null;
    }
    
    @Override
    public void makeRequest() throws IOException, JSONException {
        super.makeRequest();
        List<String> content_type = null;
        Map<String, List<String>> header_map = null;
        content_type = new ArrayList<String>();
        content_type.add("application/json; charset=utf-8");
        header_map = new HashMap<>();
        header_map.put("Content-Type", content_type);
        WebRequest request = new WebRequest(baseUrl, "POST", header_map);
        request.setBody(RequestContentCreator.getInterstitialContent(this.timeStamp, mLocationKey));
        String result = request.makeRequest();
        // The raw reply is logged before parsing, so it still shows up when parsing throws.
        DeviceLog.debug("Result Data: " + result);
        JSONObject responseObject = new JSONObject(result);
        if(responseObject.has("status")) {
            if (responseObject.getInt("status") == 0) {
                try {
                    mData = responseObject.getJSONObject("data");

                } catch (Exception e) {
                    this.error = "sessionToken Paring Error: " + e.getMessage();
                }
            } else {
                // Initialization restarts before the error is recorded, and this call still
                // reports failure.
                if (responseObject.getInt("status") == 102) {
                    SdkProperties.setInitialized(false);
                    InitializeThread.initialize();
                }
                this.error = "Error Code: " + String.valueOf(responseObject.getInt("status")) + ", Message: " + responseObject.getString("data");    
            } 
        } else {
            this.error = "Invalid JSON Parse Content";
        }
    }
}
