// Stand-in for the material settings library (com.kenumir.materialsettings): a thin line between rows.
package com.kenumir.materialsettings.items;

import android.graphics.Color;
import android.widget.LinearLayout;

import com.kenumir.materialsettings.MaterialSettingsActivity;

public class DividerItem extends MaterialSettingsItem<DividerItem> {
    public DividerItem(MaterialSettingsActivity activity) {
        super(activity, null);
        row.removeAllViews();
        row.setPadding(0, 0, 0, 0);
        row.setBackgroundColor(Color.LTGRAY);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }
}
