/*
 * Gathers user consent through the Google User Messaging Platform, and falls back to an in-app
 * alert dialog when the update fails, the form throws, or the status is neither REQUIRED nor
 * OBTAINED. Callers construct it with a callback, may call setTestGoogle, then call initConsent;
 * each path reports through onConsentDone once consent is settled. Acceptance in the dialog is
 * kept both in mIsConsentGiven and in a private SharedPreferences flag, which setConsent writes,
 * the dialog reads and resetConsent clears. Logging happens only when debug was passed to the
 * constructor.
 */
package com.briviria.cmplib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public class CMPLib
{
    private final String TAG = "CMPLib";
    private final String PREF_NAME = "APCP_Pref";
	/**
	 * Preference key that holds the dialog's consent flag.
	 */
	private final String CONSENT_VAR = "konsent";
    
    protected Activity mAppActivity;
    protected ICMPCallback mCMPCallback;
    private ConsentInformation mConsentInformation;
    /**
     * Kept as a builder so setTestGoogle can add debug settings before initConsent builds the
     * parameters.
     */
    private ConsentRequestParameters.Builder mParamBuilder;
	private boolean mIsConsentGiven = false;
	private boolean mDebug = false;
	
    private SharedPreferences mSharedPref;

    public CMPLib(Activity appActivity, ICMPCallback cmpCallback, boolean debug) {
        
        Log.i(TAG, "CMP Library Initialize");
        mAppActivity = appActivity;
        mCMPCallback = cmpCallback;
		mDebug = debug;

        mConsentInformation = UserMessagingPlatform.getConsentInformation(appActivity);
        mParamBuilder = new ConsentRequestParameters.Builder();
		
		// Preferences must exist before setConsent or the dialog reads them.
		readySharedPref();
	}
    
    /**
     * Forces EEA geography for the given hashed test device. It only affects initConsent calls
     * made afterwards, because the parameters are built there.
     */
    public void setTestGoogle(String deviceHash){
		LogD("Set Testing for Google PopUp");
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(mAppActivity)
            .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            .addTestDeviceHashedId(deviceHash)
            .build();
        mParamBuilder.setConsentDebugSettings(debugSettings);
    }

    public void initConsent(
			String termUrl
	) {
        LogI("CMPLib initConsent: " + termUrl);

        // On success: REQUIRED loads the Google form, OBTAINED reports true at once, and any other
        // status, such as NOT_REQUIRED, falls back to the dialog. A failed update also falls back.
        mConsentInformation.requestConsentInfoUpdate(
                mAppActivity,
                mParamBuilder.build(),
                () -> {
                    LogI("requestConsentInfoUpdate Success: " + mConsentInformation.getConsentStatus());
                    int consentStatus = mConsentInformation.getConsentStatus();
                    if (consentStatus == ConsentInformation.ConsentStatus.REQUIRED)
                    {
                        try {
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                    mAppActivity,
                                    formError -> {
                                        if (formError != null) {
                                            // Consent gathering failed.
                                            LogW(String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                                        }
										
										// Reports true only if the status became OBTAINED after
										// the form closed, even when the form reported an error.
										if (mCMPCallback != null) 
											mCMPCallback.onConsentDone(mConsentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED);
                                    }
                            );
                        } catch (Exception ce) {
                            LogW("Show Google Consent Error: " + ce.getMessage());
                            // Fall back to the dialog when loading the form throws.
                            showBriviriaConsentDialog(termUrl);
                        }
                    } else if (consentStatus == ConsentInformation.ConsentStatus.OBTAINED){
						if (mCMPCallback != null) 
							mCMPCallback.onConsentDone(true);
                    } else {
                        showBriviriaConsentDialog(termUrl);
                    }
                },
                formError -> {
                    LogW(String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                    showBriviriaConsentDialog(termUrl);
                }
        );
    }
	
	/**
	 * Clears both the stored flag and the UMP state, so the next initConsent asks again.
	 */
	public void resetConsent(){
        LogI("resetConsent");
		setConsent(false);
		mConsentInformation.reset();
	}
	
	private void readySharedPref(){
		if (mSharedPref == null)
		{
			// The file name is the package name followed by PREF_NAME, so com.example.app gives
			// com.example.appAPCP_Pref.
			mSharedPref = 
					mAppActivity.getApplicationContext().getSharedPreferences
					(mAppActivity.getPackageName() + PREF_NAME, Context.MODE_PRIVATE);
		}
	}

    /**
     * Updates both the cached and the stored flag; commit writes synchronously.
     */
    final void setConsent(Boolean consent) {
		mIsConsentGiven = consent;
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(CONSENT_VAR, consent);
		editor.commit();
    }
	
	private void showBriviriaConsentDialog(String termUrl)
	{
		// A previously accepted dialog is reported as true right away, and nothing is shown.
		mIsConsentGiven = mSharedPref.getBoolean(CONSENT_VAR, false);
		
		if (mIsConsentGiven)
		{
			if (mCMPCallback != null) 
				mCMPCallback.onConsentDone(mIsConsentGiven);
			return;
		}
		
        // Dialogs must be created and shown on the UI thread.
        mAppActivity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(mAppActivity, R.style.PrivacyPolicyDialog);
                // The buttons get null listeners here so onShow can install its own click
                // handlers; with builder listeners, any click would dismiss the dialog, including
                // the privacy policy button.
                builder.setMessage(R.string.Content).setTitle(R.string.Important)
                .setPositiveButton(R.string.PrivacyPolicy, null).setNeutralButton(R.string.Accept, 
                null).setCancelable(false);
                Dialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {

                    @Override
                    public void onShow(DialogInterface di)
                    {
                        try
                        {
                            // Stack the dialog buttons vertically, aligned left
                            LinearLayout l = (LinearLayout)((AlertDialog)di).getButton(DialogInterface.BUTTON_NEUTRAL).getParent();
                            if (l != null)
                            {
                                l.setOrientation(LinearLayout.VERTICAL);
                                l.setGravity(Gravity.LEFT);
                            }
                        } catch (Exception e)
                        {
                            LogW("Show Briviria Consent Dialog Error: " + e.getMessage());
                        }
                        AlertDialog dialog = (AlertDialog)di;
                        Button acceptButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        acceptButton.setTextColor(Color.parseColor("#1A7A69"));
                        acceptButton.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
								// Accepting stores consent before notifying the caller, so a later
								// showBriviriaConsentDialog returns early.
								setConsent(true);
								if (mCMPCallback != null) 
								{
									mCMPCallback.onConsentDone(true);
								}
                                    di.dismiss();
                            }
                        });
                        Button viewButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        viewButton.setTextColor(Color.parseColor("#196fd1"));
                        viewButton.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                            // Opens the terms URL and leaves the dialog open.
                            openUrl(termUrl);
                            }
                        });

                    }
                });
                // The back key cancels the dialog, and cancelling counts as acceptance; touches
                // outside it are ignored.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        setConsent(true);
						if (mCMPCallback != null) 
						{
							mCMPCallback.onConsentDone(true);
						}
                            di.cancel();
                    }
                });
                dialog.show();
            }
        });
    }
	
	final boolean openUrl(String url)
	{
		try
		{
			// The activity is started from the application context, which requires
			// FLAG_ACTIVITY_NEW_TASK.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mAppActivity.getApplicationContext().startActivity(browserIntent);
			return true;
		} catch (Exception e)
		{
			// Returns false after logging when the URI cannot be opened, for example when no app
			// handles it.
			LogW("Open Link Error: " + e.getMessage());
		}

		return false;
	}
	
    /**
     * The log helpers print only when debug was passed to the constructor.
     */
    private void LogD(String content){
		if (mDebug)
			Log.d(TAG, content);
    }
	
	private void LogI(String content){
		if (mDebug)
			Log.i(TAG,content);
	}
	
	final void LogW(String content){
		if (mDebug)
			Log.w(TAG,content);
	}
}
