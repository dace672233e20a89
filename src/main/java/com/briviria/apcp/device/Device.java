/*
 * Supplies device details: the Android release string and the advertising id.
 */
package com.briviria.apcp.device;

import android.os.Build;

import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.ClientProperties;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class Device {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Must not be called on the UI thread */
    public static String getAdvertisingTrackingId() {
        try {
            // Blocks on Google Play services, which rejects this call on the main thread.
            return AdvertisingIdClient.getAdvertisingIdInfo(ClientProperties.getApplicationContext()).getId();
        } catch (Exception e) {
            DeviceLog.exception("getAdvertisingTrackingId", e);
            // Any failure, that one included, gives an empty id.
            return "";
        }
    }
}
