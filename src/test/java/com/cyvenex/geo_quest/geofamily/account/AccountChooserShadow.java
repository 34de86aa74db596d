/*
 * Stands in for the platform's account chooser activity, which needs an account service
 * Robolectric lacks. Its onCreate at once returns RESULT_CANCELED and finishes, as if the user
 * closed the chooser without choosing.
 */
package com.cyvenex.geo_quest.geofamily.account;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's account chooser (android.accounts.ChooseTypeAndAccountActivity, which needs the
 * system account service Robolectric lacks): the user closes it without choosing.
 */
@Implements(className = "android.accounts.ChooseTypeAndAccountActivity", isInAndroidSdk = false)
public class AccountChooserShadow extends org.robolectric.shadows.ShadowActivity {

    @RealObject
    private Activity chooser;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Activity.performCreate throws SuperNotCalledException unless mCalled is set. Super is
        // never called here, so the flag is set directly.
        ReflectionHelpers.setField(Activity.class, chooser, "mCalled", true);
        chooser.setResult(Activity.RESULT_CANCELED);
        chooser.finish();
    }
}
