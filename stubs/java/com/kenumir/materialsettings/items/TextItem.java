// Stand-in for the material settings library (com.kenumir.materialsettings): a row that tells its listener when
// it is tapped.
package com.kenumir.materialsettings.items;

import android.view.View;

import com.kenumir.materialsettings.MaterialSettingsActivity;

public class TextItem extends MaterialSettingsItem<TextItem> {

    public interface OnClickListener {
        void onClick(TextItem ti);
    }

    public TextItem(MaterialSettingsActivity activity, String key) {
        super(activity, key);
    }

    public TextItem setOnclick(final OnClickListener listener) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(TextItem.this);
            }
        });
        return this;
    }

    public void updateSubTitle(String text) {
        setSubtitle(text);
    }
}
