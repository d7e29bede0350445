package net.zalsano.photoinframe;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Writes to the default SharedPreferences, where the screens read the "*_store_in" lists.
 */
public class PrefUtils {
    public static void saveString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }
}
