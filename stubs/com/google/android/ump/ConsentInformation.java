// Stand-in for Google's User Messaging Platform: the app's consent status, kept in its shared preferences.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final Context mContext;
    private final SharedPreferences mPref;

    ConsentInformation(Context context) {
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        return mPref.getInt("status", ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        mPref.edit().putInt("status", status).commit();
    }

    /** A device named as a test device in the EEA needs consent; consent once obtained stays. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            onFailure.onConsentInfoUpdateFailure(new FormError(FormError.ErrorCode.INTERNET_ERROR, "No internet connection"));
            return;
        }
        // The stub decides here with no server request: only an EEA debug geography on a test
        // device gives REQUIRED, everything else NOT_REQUIRED, whereas Google's UMP asks its
        // servers.
        if (getConsentStatus() != ConsentStatus.OBTAINED) {
            ConsentDebugSettings debug = params.getConsentDebugSettings();
            boolean eea = debug != null && debug.isTestDevice()
                    && debug.getDebugGeography() == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            setConsentStatus(eea ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED);
        }
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public void reset() {
        mPref.edit().clear().commit();
    }
}
