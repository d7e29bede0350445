// Stand-in for the material settings library (com.kenumir.materialsettings): a section title.
package com.kenumir.materialsettings.items;

import android.graphics.Color;

import com.kenumir.materialsettings.MaterialSettingsActivity;

public class HeaderItem extends MaterialSettingsItem<HeaderItem> {
    public HeaderItem(MaterialSettingsActivity activity) {
        super(activity, null);
        title.setTextColor(Color.rgb(0x3F, 0x51, 0xB5));
    }
}
