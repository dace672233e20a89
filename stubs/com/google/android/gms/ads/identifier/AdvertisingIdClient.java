// Stand-in for Google Play services' AdvertisingIdClient (not served on Maven Central): an advertising id made once
// for the app and kept in its shared preferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        SharedPreferences pref = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
        String id = pref.getString("id", null);
        if (id == null) {
            // Random per app, unlike Play services' one id per device.
            id = UUID.randomUUID().toString();
            pref.edit().putString("id", id).commit();
        }
        return new Info(id);
    }

    public static final class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
