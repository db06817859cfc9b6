/*
 * Wraps the "MyPreference" file, which holds two boolean flags that each read true until written
 * otherwise. One editor made in the constructor serves both setters, and each setter commits at
 * once. The static clearPreferences works on the separate "appPreferences" file and removes only
 * its "cart" entry.
 */
package com.pelvatec.magecustapp.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    // Shared preferences file name
    private static final String PREF_NAME = "MyPreference";
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private static final String IS_URL_SET = "isUrlSet";
    Context _context;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    SharedPreferences pref;
    /**
     * Both setters share this editor, and each commit writes whatever it holds.
     */
    SharedPreferences.Editor editor;

    public PrefManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // An absent key reads as true, so a fresh install counts as a first launch.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setIsUrlSet(boolean isUrlSet) {
        editor.putBoolean(IS_URL_SET, isUrlSet);
        editor.commit();
    }

    public boolean isFirURLSet() {
        // Defaults to true; StoreMagentoUrl writes false once a URL is saved, so false here means
        // a URL is saved.
        return pref.getBoolean(IS_URL_SET, true);
    }

    /**
     * Any other entries in that file, such as "token" and "host", are left as they are.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("cart");
        editor.commit();
    }
}
