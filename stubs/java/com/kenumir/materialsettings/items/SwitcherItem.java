// Stand-in for the material settings library (com.kenumir.materialsettings): a check box row shown as a switch.
package com.kenumir.materialsettings.items;

import android.widget.Switch;

import com.kenumir.materialsettings.MaterialSettingsActivity;

public class SwitcherItem extends CheckboxItem {
    public SwitcherItem(MaterialSettingsActivity activity, String key) {
        super(activity, key, new Switch(activity));
    }
}
