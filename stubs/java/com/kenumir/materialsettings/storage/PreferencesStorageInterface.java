// Stand-in for the material settings library (com.kenumir.materialsettings): values go to the default preferences.
package com.kenumir.materialsettings.storage;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferencesStorageInterface implements StorageInterface {
    private final Context context;

    public PreferencesStorageInterface(Context context) {
        this.context = context;
    }

    @Override
    public void save(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}
