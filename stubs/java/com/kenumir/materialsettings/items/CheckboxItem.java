// Stand-in for the material settings library (com.kenumir.materialsettings): a row with a two-state button; a tap
// on the row toggles it, stores it and tells the listener.
package com.kenumir.materialsettings.items;

import android.view.View;
import android.widget.CompoundButton;

import com.kenumir.materialsettings.MaterialSettingsActivity;

public class CheckboxItem extends MaterialSettingsItem<CheckboxItem> {

    public interface OnCheckedChangeListener {
        void onCheckedChange(CheckboxItem cbi, boolean isChecked);
    }

    protected final CompoundButton button;
    private OnCheckedChangeListener listener;
    private boolean quiet;

    protected CheckboxItem(MaterialSettingsActivity activity, final String key, CompoundButton button) {
        super(activity, key);
        this.button = button;
        row.addView(button);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckboxItem.this.button.toggle();
            }
        });
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (quiet) {
                    return;
                }
                CheckboxItem.this.activity.getStorageInterface().save(key, isChecked);
                if (listener != null) {
                    listener.onCheckedChange(CheckboxItem.this, isChecked);
                }
            }
        });
    }

    /** Shows the value without storing it or calling the listener. */
    public CheckboxItem setDefaultValue(boolean value) {
        quiet = true;
        button.setChecked(value);
        quiet = false;
        return this;
    }

    public CheckboxItem setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        return this;
    }
}
