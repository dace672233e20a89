/*
 * Robolectric tests of CMPLib's consent flow. Each CMPLib reports its result through results::add,
 * so results lists every boolean reported, in order. setTestGoogle with a test device hash sends
 * initConsent down Google's path. Without it, the lib's own AlertDialog asks for consent, and
 * accepting stores the boolean "konsent" in the preferences named by the package name followed by
 * "APCP_Pref". The tests then check the dialog's texts and buttons, the stored consent, and a
 * second CMPLib that finishes at once once consent is known.
 */
package com.briviria.cmplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CMPLibTest {
    private static final String TERMS = "https://example.com/privacy";
    private Activity activity;
    private final List<Boolean> results = new ArrayList<>();
    private CMPLib lib;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        lib = new CMPLib(activity, results::add, true);
    }

    /**
     * Idling the main looper lets a posted dialog appear; the result is null when no dialog has
     * been shown since the last reset.
     */
    private AlertDialog initConsentAndGetDialog(CMPLib cmp) {
        cmp.initConsent(TERMS);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private boolean storedConsent() {
        // Reads false while the key is absent, i.e. before any acceptance and after resetConsent.
        return activity.getSharedPreferences(activity.getPackageName() + "APCP_Pref", Context.MODE_PRIVATE)
                .getBoolean("konsent", false);
    }

    @Test
    public void inTheEeaGooglesFormIsShownAndThenConsentIsObtained() {
        lib.setTestGoogle("TEST-DEVICE-HASH");
        // On Google's path no dialog of the lib's own is shown, and one true result is reported.
        assertNull(initConsentAndGetDialog(lib));
        assertEquals(Arrays.asList(true), results);

        // OBTAINED: done at once, no form and no dialog
        assertNull(initConsentAndGetDialog(new CMPLib(activity, results::add, false)));
        assertEquals(Arrays.asList(true, true), results);
    }

    @Test
    public void outsideTheEeaTheBriviriaDialogAsksAndAcceptStoresConsent() {
        AlertDialog dialog = initConsentAndGetDialog(lib);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.Important), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.Content), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.PrivacyPolicy), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // No result is reported while the dialog waits for a choice.
        assertTrue(results.isEmpty());

        // The neutral button accepts: it closes the dialog, reports true and stores consent.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(true), results);
        assertTrue(storedConsent());

        // consent already stored: done, no new dialog
        ShadowAlertDialog.reset();
        assertNull(initConsentAndGetDialog(new CMPLib(activity, results::add, false)));
        assertEquals(Arrays.asList(true, true), results);
    }

    @Test
    public void privacyPolicyOpensTheTermsAndKeepsTheDialog() {
        AlertDialog dialog = initConsentAndGetDialog(lib);
        // The positive button, labelled PrivacyPolicy, opens TERMS with ACTION_VIEW and leaves the
        // dialog open without a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(TERMS, opened.getDataString());
        assertTrue(dialog.isShowing());
        assertTrue(results.isEmpty());
    }

    @Test
    public void backStoresConsent() {
        AlertDialog dialog = initConsentAndGetDialog(lib);
        // Back counts as acceptance and stores consent like the neutral button does.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), results);
        assertTrue(storedConsent());
    }

    @Test
    public void aFailedUpdateShowsTheBriviriaDialog() {
        // With no active network the update of Google's consent information fails, and the lib's
        // own dialog is shown instead.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        lib.setTestGoogle("TEST-DEVICE-HASH");
        assertTrue(initConsentAndGetDialog(lib).isShowing());
    }

    @Test
    public void resetConsentAsksAgain() {
        initConsentAndGetDialog(lib).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        lib.setTestGoogle("TEST-DEVICE-HASH");
        lib.initConsent(TERMS);
        // The stored consent and the Google path each report true without a dialog.
        assertEquals(Arrays.asList(true, true), results);

        // resetConsent removes the stored consent, so the next instance asks again.
        lib.resetConsent();
        assertFalse(storedConsent());
        // Google's status and the stored consent forgotten: the Briviria dialog asks again
        ShadowAlertDialog.reset();
        assertTrue(initConsentAndGetDialog(new CMPLib(activity, results::add, false)).isShowing());
    }
}
