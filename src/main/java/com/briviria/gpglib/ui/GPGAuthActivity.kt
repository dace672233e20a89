/*
 * Shows a plain backdrop activity that runs one authorization IntentSender passed to it in an
 * extra. It then reports the outcome to GPGLib.Instance() through onAuthorizationReturn. Callers
 * start it with launchGPGLibIntent. onStart sends the stored IntentSender at most once per
 * activity instance, guarded by mIsLaunched. onActivityResult reads the server auth code through
 * the Identity authorization client and finishes the activity whatever the outcome.
 */
package com.briviria.gpglib.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View

import com.briviria.gpglib.GPGLib
import com.google.android.gms.auth.api.identity.Identity

class GPGAuthActivity : Activity() {
    private var mIsLaunched = false

    companion object {
        fun launchGPGLibIntent(mainContext: Context, sender: IntentSender?) {
            Log.d("GPGLib", "launchGPGLibIntent")

            val intent = Intent(mainContext, GPGAuthActivity::class.java)
            // Android requires NEW_TASK when the starting context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("BRIDGED_INTENT", sender)
            mainContext.startActivity(intent)
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        //Make translucent view
        val view = View(this)
        view.setBackgroundColor(0x40FFFFFF)
        setContentView(view)

        super.onCreate(savedInstanceState)
        // a recreated activity gets the result of the dialog it launched before
        mIsLaunched = savedInstanceState != null

        setFinishOnTouchOutside(false)
    }

    override fun onStart() {
        //Bring out dialog
        var intentSender: IntentSender? = null
        // From Android 13, the typed overload is used; older releases only have the untyped form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intentSender = intent.getParcelableExtra("BRIDGED_INTENT", IntentSender::class.java)
        }
        else {
            intentSender = intent.getParcelableExtra("BRIDGED_INTENT")
        }

        // onStart runs again when the dialog closes and on any later restart, so the flag keeps
        // the request from being sent twice.
        if (intentSender != null && !mIsLaunched) {
            mIsLaunched = true
            // 4673607 is the request code of the authorization UI
            startIntentSenderForResult(intentSender, 4673607, null, 0, 0, 0, null)
        }

        super.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 4673607) {
            try {
                // An exception from parsing the intent, or a null serverAuthCode, falls into the
                // general catch below and is reported as a failure with its message.
                val authorizationResult = Identity.getAuthorizationClient(this)
                    .getAuthorizationResultFromIntent(data)

                Log.d(
                    "GPGLib",
                    "Query AuthCode Success: ${authorizationResult.serverAuthCode}"
                )

                GPGLib.Instance()?.onAuthorizationReturn(true, authorizationResult.serverAuthCode!!)
            } catch (e: IntentSender.SendIntentException) {
                Log.e("GPGLib", "Couldn't start Authorization UI: " + e.localizedMessage)
                GPGLib.Instance()!!.onAuthorizationReturn(false, e.localizedMessage)
            } catch (e: Exception) {
                Log.e("GPGLib", e.localizedMessage)
                GPGLib.Instance()!!.onAuthorizationReturn(false, e.localizedMessage)
            }
        } else {
            Log.d("GPGLib", "onActivityResult for unknown request code: $requestCode calling finish()")
            GPGLib.Instance()?.onAuthorizationReturn(false, "Error Code: "+resultCode)
        }

        // The activity closes on every path, success or failure.
        finish()
    }
}
