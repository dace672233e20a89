/*
 * Builds JSON request bodies by string concatenation. The init body describes the app, the device
 * and the locale. Every other body carries the timestamp and the session token from
 * ClientProperties, plus fields for that call. The timestamp is written without quotes, so it must
 * be a numeric string such as the milliseconds from RequestContent.makeTimeStamp: "12345" becomes
 * "ts": 12345. Only customId and customLang go through JSONObject.quote. The other values are
 * placed between literal quote marks as they are.
 */
package com.briviria.apcp.requestcontent;

import com.briviria.apcp.device.Device;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.properties.SdkProperties;

import java.util.Locale;

import org.json.JSONObject;

public class RequestContentCreator {

    /**
     * Writes eleven fields. platform is fixed to Android, and systemLang is the default Locale's
     * toString, for example en_US.
     */
    public static String getInitContent(String timeStamp) {
        String content = "{";
        content += "\"ts\": " + timeStamp + ",";
        content += "\"gameId\": \"" + ClientProperties.getGameId() + "\",";
        content += "\"gameVersion\": \"" + ClientProperties.getAppVersion() + "\",";
        content += "\"platform\": \"Android\",";
        content += "\"platformVersion\": \"" + Device.getOsVersion() + "\",";
        content += "\"referrer\": \"" + ClientProperties.getInstallReferrer() + "\",";
        content += "\"deviceId\": \"" + Device.getAdvertisingTrackingId() + "\",";
        content += "\"customId\": " + JSONObject.quote(ClientProperties.getCustomId()) + ",";
        content += "\"sdkVersion\": \"" + SdkProperties.getVersionName() + "\",";
        content += "\"systemLang\": \"" +  Locale.getDefault().toString() + "\",";
        // The last field has no trailing comma because the closing brace follows directly.
        content += "\"customLang\": " +  JSONObject.quote(ClientProperties.getCustomLang());
        content += "}";
        return content;
    }

    /**
     * Smallest session body, with only ts and sessionToken; SessionTokenRequestContent posts it.
     */
    public static String getDefaultContent(String timeStamp) {
        String content = "{";
        content += "\"ts\": " + timeStamp + ",";
        content += "\"sessionToken\": \"" + ClientProperties.getSessionToken() + "\"";
        content += "}";
        return content;
    }
    
    /**
     * The default body plus the locationKey of the interstitial slot being requested.
     */
    public static String getInterstitialContent(String timeStamp, String locationKey) {
        String content = "{";
        content += "\"ts\": " + timeStamp + ",";
        content += "\"sessionToken\": \"" + ClientProperties.getSessionToken() + "\",";
        content += "\"locationKey\": \"" + locationKey + "\"";
        content += "}";
        return content;
    }
    
    /**
     * Analytics bodies share one shape: type and action name the event, and a nested data object
     * holds the ids, closed by the double brace.
     */
    public static String getAnalyticsMoreGameView(String timeStamp, String sourceGameID)
    {
        String content = "{";
        content += "\"ts\": " + timeStamp + ",";
        content += "\"sessionToken\": \"" + ClientProperties.getSessionToken() + "\",";
		content += "\"type\": \"moregame\",";
		content += "\"action\": \"view\",";
		content += "\"data\": {";
			content += "\"sourceGameId\" : \"" + sourceGameID + "\"";
		content += "}}";
        return content;
    }
    
    /**
     * Same as the view body, with action click and an added targetGameId in data.
     */
    public static String getAnalyticsMoreGameClick(String timeStamp, String sourceGameID, String targetGameID)
    {
        String content = "{";
        content += "\"ts\": " + timeStamp + ",";
        content += "\"sessionToken\": \"" + ClientProperties.getSessionToken() + "\",";
		content += "\"type\": \"moregame\",";
		content += "\"action\": \"click\",";
		content += "\"data\": {";
			content += "\"sourceGameId\" : \"" + sourceGameID + "\",";
			content += "\"targetGameId\" : \"" + targetGameID + "\"";
		content += "}}";
        return content;
    }
    
    /**
     * targetGameID is written under the key interstitialId, not targetGameId.
     */
    public static String getAnalyticsInterstitialView(String timeStamp, String sourceGameID, String targetGameID, String locationKey)
    {
        String content = "{";
        content += "\"ts\": " + timeStamp + ",";
        content += "\"sessionToken\": \"" + ClientProperties.getSessionToken() + "\",";
		content += "\"type\": \"interstitial\",";
		content += "\"action\": \"view\",";
		content += "\"data\": {";
			content += "\"sourceGameId\" : \"" + sourceGameID + "\",";
			content += "\"interstitialId\" : \"" + targetGameID + "\",";
			content += "\"locationKey\" : \"" + locationKey + "\"";
		content += "}}";
        return content;
    }
    
    /**
     * Identical to the interstitial view body except that action is click.
     */
    public static String getAnalyticsInterstitialClick(String timeStamp, String sourceGameID, String targetGameID, String locationKey)
    {
        String content = "{";
        content += "\"ts\": " + timeStamp + ",";
        content += "\"sessionToken\": \"" + ClientProperties.getSessionToken() + "\",";
		content += "\"type\": \"interstitial\",";
		content += "\"action\": \"click\",";
		content += "\"data\": {";
			content += "\"sourceGameId\" : \"" + sourceGameID + "\",";
			content += "\"interstitialId\" : \"" + targetGameID + "\",";
			content += "\"locationKey\" : \"" + locationKey + "\"";
		content += "}}";
        return content;
    }
    
    /**
     * The push token update has no type or action; the token sits in the nested data object.
     */
    public static String getPushNotificationTokenUpdate(String timeStamp, String pushToken)
	{
        String content = "{";
        content += "\"ts\": " + timeStamp + ",";
        content += "\"sessionToken\": \"" + ClientProperties.getSessionToken() + "\",";
		content += "\"data\": {";
			content += "\"pushToken\" : \"" + pushToken + "\"";
		content += "}}";
        return content;
	}
}
