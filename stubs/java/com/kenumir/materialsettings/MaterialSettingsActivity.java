// Stand-in for the material settings library (com.kenumir.materialsettings): a scrolling list of setting rows.
package com.kenumir.materialsettings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.kenumir.materialsettings.items.MaterialSettingsItem;
import com.kenumir.materialsettings.storage.StorageInterface;

import java.util.HashMap;
import java.util.Map;

public abstract class MaterialSettingsActivity extends AppCompatActivity {
    private final Map<String, MaterialSettingsItem<?>> items = new HashMap<>();
    private LinearLayout list;
    private StorageInterface storage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storage = initStorageInterface();
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    public abstract StorageInterface initStorageInterface();

    public StorageInterface getStorageInterface() {
        return storage;
    }

    /** The items take the screen that holds them. */
    public MaterialSettingsActivity getFragment() {
        // This stub returns the activity itself, while the library shows its rows in a separate
        // settings fragment and returns that fragment.
        return this;
    }

    public void addItem(MaterialSettingsItem<?> item) {
        if (item.getKey() != null) {
            items.put(item.getKey(), item);
        }
        list.addView(item.getView());
    }

    public MaterialSettingsItem<?> getItem(String key) {
        return items.get(key);
    }
}
