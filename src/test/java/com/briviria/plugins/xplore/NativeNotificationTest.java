/*
 * Checks that NativeNotification, once created, starts the app's launcher activity and finishes
 * itself. The package manager is first taught to resolve this package's MAIN/LAUNCHER intent to
 * UnityPlayerActivity, so the test can see exactly which class was started.
 */
package com.briviria.plugins.xplore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeNotificationTest {

    @Test
    public void openedFromANotificationItStartsTheGameAndFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = app.getPackageName();
        game.activityInfo.name = "com.unity3d.player.UnityPlayerActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), game);

        // Only create() is run, so the launch and finish are expected to happen during onCreate.
        NativeNotification activity = Robolectric.buildActivity(NativeNotification.class).create().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
