/*
 * Runs one list dialog that browses directories. show() starts current at the save path, and each
 * tapped entry moves current up to its parent or down into a subfolder, then retitles the dialog
 * and replaces its items. The fields current and folders are shared by the item callback and
 * listFolders(), so item indexes only match folders while both come from the same listFolders()
 * call. Choose hands current to the showing activity, and Cancel just closes.
 */
package net.zalsano.photoinframe;

import android.app.Activity;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user walk the folders, from the save path on, and choose one. The activity that shows
 * it gets the choice through FolderSelectCallback.
 */
public class FolderSelectorDialog {

    public interface FolderSelectCallback {
        void onFolderSelection(File folder);
    }

    private File current;
    private File[] folders;

    /**
     * The activity must implement FolderSelectCallback, or Choose fails on the cast.
     */
    public void show(final Activity activity) {
        current = Provider.getSavePath(activity);
        new MaterialDialog.Builder(activity)
                .title(current.getAbsolutePath())
                .items(listFolders())
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The first entry goes up, when there is a parent.
                        boolean hasParent = current.getParentFile() != null;
                        // With a parent, entry 0 is "..", so entry 2 picks folders[1]; at a root
                        // there is no "..", so entry 2 picks folders[2].
                        current = hasParent && which == 0 ? current.getParentFile() : folders[hasParent ? which - 1 : which];
                        dialog.setTitle(current.getAbsolutePath());
                        dialog.setItems(listFolders());
                    }
                })
                .autoDismiss(false)
                .positiveText(R.string.choose)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Needed because autoDismiss(false) keeps the dialog open after buttons
                        // and items, which is also what lets folder taps keep browsing.
                        dialog.dismiss();
                        ((FolderSelectCallback) activity).onFolderSelection(current);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** The entries shown for the current folder: ".." when it has a parent, then its folders by name. */
    private String[] listFolders() {
        folders = current.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        // listFiles gives null when current can't be listed as a directory; an empty array keeps
        // the sort and indexes working and leaves only "..".
        if (folders == null) {
            folders = new File[0];
        }
        Arrays.sort(folders);
        ArrayList<String> names = new ArrayList<String>();
        if (current.getParentFile() != null) {
            names.add("..");
        }
        for (File folder : folders) {
            names.add(folder.getName());
        }
        return names.toArray(new String[names.size()]);
    }
}
