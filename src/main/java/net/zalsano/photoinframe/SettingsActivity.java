/*
 * Builds a settings screen from materialsettings items and stores every choice in the default
 * SharedPreferences. The two switches write booleans. The photo type, quality and size rows open
 * single-choice dialogs that store the picked index as an int. The save path row opens
 * FolderSelectorDialog, and its answer comes back through onFolderSelection, which stores the path
 * and refreshes the row. A single editor, created in onCreate, is shared by all listeners, and
 * each change is committed at once.
 */
package net.zalsano.photoinframe;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.kenumir.materialsettings.MaterialSettingsActivity;
import com.kenumir.materialsettings.items.CheckboxItem;
import com.kenumir.materialsettings.items.DividerItem;
import com.kenumir.materialsettings.items.HeaderItem;
import com.kenumir.materialsettings.items.SwitcherItem;
import com.kenumir.materialsettings.items.TextItem;
import com.kenumir.materialsettings.storage.PreferencesStorageInterface;
import com.kenumir.materialsettings.storage.StorageInterface;

import java.io.File;

public class SettingsActivity extends MaterialSettingsActivity implements FolderSelectorDialog.FolderSelectCallback {
    /**
     * Created once in onCreate before any item is added, so every listener below can use it.
     * commit writes synchronously.
     */
    SharedPreferences.Editor editor;
    /**
     * Read for the initial switch states, dialog preselections and the save path subtitle.
     */
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        addItem(new HeaderItem(getFragment()).setTitle(getResources().getString(R.string.editing)));


        // The switch starts from the stored value, or off when "suggested_color" has never been
        // saved.
        addItem(new SwitcherItem(getFragment(), "suggested_color")
                .setTitle(getResources().getString(R.string.suggested_color_title))
                .setSubtitle(getResources().getString(R.string.suggested_color_summary))
                .setDefaultValue(prefs.getBoolean("suggested_color", false))
                .setOnCheckedChangeListener(new CheckboxItem.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChange(CheckboxItem cbi, boolean isChecked) {
                        // Stored right away through the shared editor, so the value persists even
                        // if the activity is closed without any further step.
                        editor.putBoolean("suggested_color", isChecked);
                        editor.commit();
                    }
                }));

        addItem(new HeaderItem(getFragment()).setTitle(getResources().getString(R.string.save_photo)));

        // Same pattern as the suggested_color switch, under the key "save_on_share" with a default
        // of off.
        addItem(new SwitcherItem(getFragment(), "save_on_share")
                .setTitle(getResources().getString(R.string.save_on_share_title))
                .setSubtitle(getResources().getString(R.string.save_on_share_summary))
                .setDefaultValue(prefs.getBoolean("save_on_share", false))
                .setOnCheckedChangeListener(new CheckboxItem.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChange(CheckboxItem cbi, boolean isChecked) {
                        editor.putBoolean("save_on_share", isChecked);
                        editor.commit();
                    }
                }));



        addItem(new DividerItem(getFragment()));

        // Tapping opens a dialog instead of toggling; the stored int indexes
        // R.array.photoTypeValues.
        addItem(new TextItem(getFragment(), "photo_type")
                .setTitle(getResources().getString(R.string.photo_type_title))
                .setSubtitle(getResources().getString(R.string.photo_type_summary))
                .setOnclick(new TextItem.OnClickListener() {
                    @Override
                    public void onClick(TextItem ti) {
                        new MaterialDialog.Builder(SettingsActivity.this)
                                .title(R.string.photo_type_title)
                                .items(R.array.photoTypeValues)
                                .itemsCallbackSingleChoice(prefs.getInt("photo_type", 0), new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // The position, not the label, is saved, so reordering
                                        // R.array.photoTypeValues changes what existing saved
                                        // values mean.
                                        editor.putInt("photo_type", which);
                                        editor.commit();
                                        return true; // allow selection
                                    }
                                })
                                .positiveText(R.string.ok)
                                .show();
                    }
                }));

        addItem(new DividerItem(getFragment()));

        addItem(new TextItem(getFragment(), "photo_quality")
                .setTitle(getResources().getString(R.string.photo_quality_title))
                .setSubtitle(getResources().getString(R.string.photo_quality_summary))
                .setOnclick(new TextItem.OnClickListener() {
                    @Override
                    public void onClick(TextItem ti) {
                        new MaterialDialog.Builder(SettingsActivity.this)
                                .title(R.string.photo_quality_title)
                                .items(R.array.photoQuality)
                                .itemsCallbackSingleChoice(prefs.getInt("photo_quality", 3), new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // Saves the index into R.array.photoQuality, so that
                                        // array's order defines the stored values.
                                        editor.putInt("photo_quality", which);
                                        editor.commit();
                                        return true; // allow selection
                                    }
                                })
                                .positiveText(R.string.ok)
                                .show();
                    }
                }));

        addItem(new DividerItem(getFragment()));

        addItem(new TextItem(getFragment(), "photo_size")
                .setTitle(getResources().getString(R.string.photo_size_title))
                .setSubtitle(getResources().getString(R.string.photo_size_summary))
                .setOnclick(new TextItem.OnClickListener() {
                    @Override
                    public void onClick(TextItem ti) {
                        new MaterialDialog.Builder(SettingsActivity.this)
                                .title(R.string.photo_size_title)
                                .items(R.array.photoSize)
                                .itemsCallbackSingleChoice(prefs.getInt("photo_size", 3), new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // Saves the index into R.array.photoSize.
                                        editor.putInt("photo_size", which);
                                        editor.commit();
                                        return true; // allow selection
                                    }
                                })
                                .positiveText(R.string.ok)
                                .show();
                    }
                }));

        addItem(new DividerItem(getFragment()));

        // The subtitle shows the stored path or, if none is stored, the public Pictures directory;
        // that default is not written to preferences until a folder is picked.
        addItem(new TextItem(getFragment(), "save_path")
            .setTitle(getResources().getString(R.string.save_path_title))
            .setSubtitle(prefs.getString("save_path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()))
            .setOnclick(new TextItem.OnClickListener() {
                @Override
                public void onClick(TextItem ti) {
                    // This activity implements FolderSelectCallback, so the chosen folder arrives
                    // in onFolderSelection.
                    new FolderSelectorDialog().show(SettingsActivity.this);
                }
            }));

    }

    @Override
    public StorageInterface initStorageInterface() {
        // Gives the settings library preference-backed storage for its items.
        return new PreferencesStorageInterface(this);
    }

    @Override
    public void onFolderSelection(File file) {
        // Committed first, then the row's subtitle is updated so the new path shows without
        // rebuilding the screen.
        editor.putString("save_path", file.getAbsolutePath());
        editor.commit();
        ((TextItem) getItem("save_path")).updateSubTitle(file.getAbsolutePath());
    }
}
