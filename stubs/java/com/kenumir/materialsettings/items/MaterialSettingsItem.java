// Stand-in for the material settings library (com.kenumir.materialsettings): one row with a title and a subtitle.
package com.kenumir.materialsettings.items;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kenumir.materialsettings.MaterialSettingsActivity;

public abstract class MaterialSettingsItem<T extends MaterialSettingsItem<T>> {
    protected final MaterialSettingsActivity activity;
    private final String key;
    protected final LinearLayout row;
    protected final TextView title;
    protected final TextView subtitle;

    /**
     * This stub builds the row in code and is handed the activity, whereas the library's items are
     * given the settings fragment and inflate their rows from layouts.
     */
    protected MaterialSettingsItem(MaterialSettingsActivity activity, String key) {
        this.activity = activity;
        this.key = key;
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        row = new LinearLayout(activity);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(activity);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        subtitle = new TextView(activity);
        subtitle.setVisibility(View.GONE);
        texts.addView(title);
        texts.addView(subtitle);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    public String getKey() {
        return key;
    }

    public View getView() {
        return row;
    }

    @SuppressWarnings("unchecked")
    public T setTitle(String text) {
        title.setText(text);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setSubtitle(String text) {
        subtitle.setText(text);
        subtitle.setVisibility(View.VISIBLE);
        return (T) this;
    }
}
