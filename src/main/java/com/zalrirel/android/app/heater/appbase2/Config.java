/*
 * Saves and reads a wizard-completed flag in private shared preferences, stored as the string
 * "true" under one key.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;

public class Config {

    private static final String KEY_GUIDE_ACTIVITY = "guide_activity";

    public static final String SHARED_PREFERENCE = "my_pref";

    public static boolean isWizardDone(Context context){

        String status = context.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE)
                .getString(KEY_GUIDE_ACTIVITY, "");

        // A missing key returns the empty default, so a fresh install reads as not done.
        return status.equalsIgnoreCase("true");

    }

    public static void setWizardDone(Context context){

        context.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE)
                .edit().putString(KEY_GUIDE_ACTIVITY, "true").apply();

    }


}
