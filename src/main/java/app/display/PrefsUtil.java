package app.display;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All accessors share one "min_screen" file cached on first use. Contexts passed to later calls
 * are ignored.
 */
public class PrefsUtil {

    private static SharedPreferences prefs;

    public static float getFloatPref(Context context, String key, float defaultVal) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getFloat(key, defaultVal);
    }

    public static int getIntPref(Context context, String key, int defaultVal) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt(key, defaultVal);
    }

    /**
     * Synchronized so concurrent first calls create the cached handle only once.
     */
    public static synchronized SharedPreferences getPrefs(Context context) {
        if (prefs != null) {
            return prefs;
        }

        prefs = context.getSharedPreferences("min_screen",
                Context.MODE_PRIVATE);
        return prefs;

    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultVal) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean(key, defaultVal);
    }

    /**
     * Each put commits synchronously on the calling thread and returns whether the write was
     * stored.
     */
    public static boolean putFloatPref(Context context, String key, float value) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.edit().putFloat(key, value).commit();
    }

    public static boolean putIntPref(Context context, String key, int value) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.edit().putInt(key, value).commit();
    }

    public static boolean putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.edit().putBoolean(key, value).commit();
    }
}
