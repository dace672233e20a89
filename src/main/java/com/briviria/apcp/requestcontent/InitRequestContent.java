/*
 * Sends the initialization POST and, on a zero status, keeps the returned session token and pushes
 * the special location list and optional session timeout into ClientProperties. The base
 * makeRequest must run first because it sets timeStamp, which goes into the body; the ts-suffixed
 * url is only logged, and the POST itself goes to baseUrl. Response failures are stored in the
 * inherited error field and are not thrown, so callers check getErrorMessage after makeRequest
 * returns.
 */
package com.briviria.apcp.requestcontent;

import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.request.WebRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitRequestContent extends RequestContent {
    
    /**
     * Stays null until a response with status 0 carries data.sessionToken.
     */
    protected String sessionToken = null;
    
    public String getSessionToken() {
        return sessionToken;
    }
    
    public InitRequestContent(String baseUrl) {
        super(baseUrl);
    }
    
    @Override
    public void makeRequest() throws IOException, JSONException {
        super.makeRequest();
        DeviceLog.debug("initializing with: " + url);
        List<String> content_type = null;
        Map<String, List<String>> header_map = null;
        content_type = new ArrayList<String>();
        content_type.add("application/json; charset=utf-8");
        header_map = new HashMap<>();
        header_map.put("Content-Type", content_type);
        WebRequest request = new WebRequest(baseUrl, "POST", header_map);
        // The body comes from getInitContent and uses the timestamp that super.makeRequest just
        // set.
        request.setBody(RequestContentCreator.getInitContent(this.timeStamp));
        String result = request.makeRequest();
        // A reply that is not a JSON object makes this constructor throw JSONException out of
        // makeRequest.
        JSONObject responseObject = new JSONObject(result);
        if(responseObject.has("status")) {
            if (responseObject.getInt("status") == 0) {
                try {
                    sessionToken = responseObject.getJSONObject("data").getString("sessionToken");
                    List<String> specialLocations = new ArrayList<String>();
                    // If the token parses but specialLocations is missing, the token is kept, but
                    // the jump to the catch skips the locations and the timeout.
                    JSONArray specialLocationArray = responseObject.getJSONObject("data").getJSONArray("specialLocations");
                    for (int i = 0; i < specialLocationArray.length(); i++) {
                        specialLocations.add(specialLocationArray.getString(i));
                    }
                    ClientProperties.setSpecialLocations(specialLocations);

                    // The timeout is optional; without it ClientProperties keeps whatever value it
                    // already had.
                    if (responseObject.getJSONObject("data").has("sessionTimeoutMinutes")) {
                        ClientProperties.setTimeoutMinutes(responseObject.getJSONObject("data").getLong("sessionTimeoutMinutes"));
                    }
                } catch (Exception e) {
                    this.error = "sessionToken Paring Error: " + e.getMessage();
                }
            } else {
                // getString throws JSONException out of makeRequest when the data key is absent.
                this.error = "Error Code: " + String.valueOf(responseObject.getInt("status")) + ", Message: " + responseObject.getString("data");
            }
        } else {
            this.error = "Invalid JSON Parse Content";
        }
    }
}
