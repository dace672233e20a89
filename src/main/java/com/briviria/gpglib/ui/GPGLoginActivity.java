package com.briviria.gpglib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.briviria.gpglib.GPGLib;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

/**
 * Hosts an intent that has to be started for result, e.g. the Google sign-in intent.
 * E.g. startActivityForResult(new Intent(ACTION), RequestCode);
 * 	 => launchGPGLibIntent(Context, new Intent(ACTION));
 * The bridged intent is started with a fixed request code, its result is read as a
 * Google sign-in result and reported to GPGLib through onConnected or onLoginFailed.
 *
 */
public class GPGLoginActivity extends Activity {
	private boolean mIsLaunched;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View v = new View(this);
		v.setBackgroundColor(0x40FFFFFF);
		setContentView(v);
		super.onCreate(savedInstanceState);
		// a recreated activity gets the result of the intent it started before
		mIsLaunched = savedInstanceState != null;
	}

	@Override
	protected void onStart() {
		Intent intent = getIntent().getParcelableExtra("BRIDGED_INTENT");
		// onStart runs again when the bridged activity returns, so mIsLaunched keeps the intent
		// from being started a second time.
		if(intent != null && !mIsLaunched) {
			mIsLaunched = true;
			startActivityForResult(intent, 4673607);
		}
		super.onStart();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		Log.d("GPGLib","startActivityForResult");
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 4673607) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
			if (result.isSuccess()) {
				// With no GPGLib instance, the result is dropped but the activity still finishes.
				if(GPGLib.Instance() != null)
					GPGLib.Instance().onConnected(result.getSignInAccount());
			} else {
				if (result.getStatus().hasResolution()) {
					try {
						// The resolution reuses the same request code, so its result comes back
						// here and is parsed again. Returning skips finish() so the activity stays
						// open for it.
						result.getStatus().startResolutionForResult(this, 4673607);
						return;
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
						if(GPGLib.Instance() != null)
							GPGLib.Instance().onLoginFailed(e.getMessage());
					}
				} else {
					// Failed without a resolution
					if(GPGLib.Instance() != null)
						GPGLib.Instance().onLoginFailed("Other Error Message: "+result.getStatus().getStatusMessage());
				}
			}
		} else {
			// A result for any other request code is reported as a failure carrying only the
			// result code.
			Log.d("GPGLib","onActivityResult for unknown request code: "+requestCode+" calling finish()");
			if(GPGLib.Instance() != null)
				GPGLib.Instance().onLoginFailed("Error Code: "+resultCode);
		}
		// Every path except a started resolution reports at most once and then closes the
		// activity.
		finish();
	}

	/**
	 * Launch the GPGLib activity, which starts the given intent for result
	 *
	 * @param context
	 * @param intent - The intent to start for result
	 */
	public static void launchGPGLibIntent(Context context, Intent intent) {
		Log.d("GPGLib","launchGPGLibIntent");
		Intent gpg = new Intent(context, GPGLoginActivity.class);
		// NEW_TASK allows a context that is not an Activity to start this.
		gpg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		gpg.putExtra("BRIDGED_INTENT",intent);
		context.startActivity(gpg);
	}
}
