/*
 * Reads and writes strings in one private SharedPreferences file, "iap_common". getString returns
 * null for a key never written. putString saves in the background through apply().
 */
package com.iap.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class StorageUtil {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("iap_common", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
