/*
 * Handles a referrer broadcast by saving the first value of the referrer extra to private shared
 * preferences, then passing the intent on to the analytics campaign receiver.
 */
package com.briviria.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;

public class GAReceiver extends BroadcastReceiver {

    private final String GA_RECEIVER_SOURCE = "REFERRER_SOURCE";
    private final String GA_SHARED_PREF = "GA_SHARED_PREF";

    @Override
    public void onReceive(Context context, Intent intent) {

        //Check if the intent has Extras
        String referrerString = intent.getExtras() != null ? intent.getExtras().getString("referrer") : null;
        if(referrerString != null) {
            // Splitting on both = and & turns "utm_source=abc&utm_medium=x" into [utm_source, abc,
            // utm_medium, x], so index 1 holds abc.
            String[] referrer = referrerString.split("[=&]");
            SharedPreferences.Editor gaPreference = context.getSharedPreferences(GA_SHARED_PREF, Context.MODE_PRIVATE).edit();
            if(referrer.length > 1) gaPreference.putString(GA_RECEIVER_SOURCE, referrer[1]);
            gaPreference.apply();
        }

        // Runs whether or not a referrer was found.
        new CampaignTrackingReceiver().onReceive(context, intent);
    }
}
