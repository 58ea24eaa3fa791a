/*
 * Stores and reads the username in one private SharedPreferences file, which getPreferences also
 * hands to callers.
 */
package com.philips.GoSure.common.support;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("philip_pref",
                Context.MODE_PRIVATE);
    }

    public static void saveUsername(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences("philip_pref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("USERNAME", name);
        // apply writes asynchronously, so getUsername sees the new value at once even before it
        // reaches disk.
        editor.apply();
    }

    public static String getUsername(Context context) {
        // Returns an empty string when no username has been saved.
        return context.getSharedPreferences("philip_pref",
                Context.MODE_PRIVATE).getString("USERNAME", "");
    }
}
