package com.briviria.plugins.xplore;

import android.app.Activity;
import android.os.Bundle;

public class NativeNotification extends Activity {

    // Opens the app's launch activity, then closes this one.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        // Finishing right away keeps this activity off the back stack, so Back never returns here.
        finish();
    }
}
