/*
 * Typed read and write helpers over one private SharedPreferences file named min_screen. getPrefs
 * opens the file on first use and caches it in a static field, and every getter and putter goes
 * through it. getPrefs is synchronized, so concurrent first calls open the file once.
 */
package app.display;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {

    private static SharedPreferences prefs;

    public static float getFloatPref(Context context, String key, float defaultVal) {
        return getPrefs(context).getFloat(key, defaultVal);
    }

    public static int getIntPref(Context context, String key, int defaultVal) {
        return getPrefs(context).getInt(key, defaultVal);
    }

    public static synchronized SharedPreferences getPrefs(Context context) {
        if (prefs != null) {
            return prefs;
        }

        // Only the first caller's Context is used; once the instance is cached, later calls ignore
        // their context.
        prefs = context.getSharedPreferences("min_screen",
                Context.MODE_PRIVATE);
        return prefs;

    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultVal) {
        return getPrefs(context).getBoolean(key, defaultVal);
    }

    public static boolean putFloatPref(Context context, String key, float value) {
        // commit writes synchronously and returns whether the write succeeded, which each put
        // method passes back.
        return getPrefs(context).edit().putFloat(key, value).commit();
    }

    public static boolean putIntPref(Context context, String key, int value) {
        return getPrefs(context).edit().putInt(key, value).commit();
    }

    public static boolean putBooleanPref(Context context, String key, boolean value) {
        return getPrefs(context).edit().putBoolean(key, value).commit();
    }
}
