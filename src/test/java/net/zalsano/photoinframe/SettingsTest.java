/*
 * Drives the settings screen in Robolectric by tapping its rows and answering their
 * MaterialDialogs. It then checks two things: what lands in the app's default shared preferences,
 * and that an editor (ScrapActivity) opened afterwards carries those values. openRow and pick are
 * the only ways the tests touch dialogs. openRow taps a row, runs settle(), and takes the latest
 * dialog shown. pick taps one list entry and runs settle() again. The editor is opened only after
 * the values are committed, so what it holds must come from storage and not from the settings
 * screen.
 */
package net.zalsano.photoinframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.kenumir.materialsettings.items.TextItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class SettingsTest extends AppTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Takes whatever dialog was shown last as the row's dialog, so the tap must open a
     * MaterialDialog; any other dialog type makes the cast throw ClassCastException.
     */
    private static MaterialDialog openRow(SettingsActivity settings, String key) {
        settings.getItem(key).getView().performClick();
        settle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(MaterialDialog dialog, int position) {
        ListView list = dialog.getListView();
        // getChildAt counts only the views on screen, so the child at a position matches the list
        // position only while the list is scrolled to the top. Position 1 means the second visible
        // row.
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
    }

    @Test
    public void aSwitchAndAPickedQualityAreStoredAndTheEditorUsesThem() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Starting from an unset preference, one tap toggles the switch on and stores true.
        settings.getItem("save_on_share").getView().performClick();
        assertTrue(prefs().getBoolean("save_on_share", false));

        MaterialDialog dialog = openRow(settings, "photo_quality");
        pick(dialog, 1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The preference holds the picked index (1), not a quality number. The default of 3 makes
        // a missing write fail this check.
        assertEquals(1, prefs().getInt("photo_quality", 3));

        ScrapActivity editor = ScrapActivityTest.openEditorWithThree();
        // Index 1 is looked up in R.array.photoQualityValues and parsed, giving the number the
        // editor is expected to hold.
        assertEquals(Integer.parseInt(editor.getResources().getStringArray(R.array.photoQualityValues)[1]), editor.image_quality);
        assertTrue(editor.save_on_share);
    }

    @Test
    public void aChosenFolderBecomesWhereTheEditorSaves() throws Exception {
        // The preset save folder holds exactly two subfolders, trips and art, so the folder
        // dialog's rows are predictable.
        File pictures = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pictures");
        File trips = new File(pictures, "trips");
        trips.mkdirs();
        new File(pictures, "art").mkdirs();
        prefs().edit().putString("save_path", pictures.getAbsolutePath()).commit();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        MaterialDialog dialog = openRow(settings, "save_path");
        // Three rows for a folder with two subfolders, so the list holds one row besides them.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        // Position 2 is expected to be trips. Picking it moves the dialog into that folder, and
        // the title then shows its full path.
        pick(dialog, 2);
        assertEquals(trips.getAbsolutePath(), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(trips.getAbsolutePath(), prefs().getString("save_path", null));
        TextItem row = (TextItem) settings.getItem("save_path");
        // Reaches the subtitle through the row's layout, as MaterialSettingsItem builds it: child
        // 0 of the row is the text column, and child 1 of that is the subtitle. Reordering those
        // views breaks this cast.
        TextView subtitle = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) row.getView()).getChildAt(0)).getChildAt(1);
        assertEquals(trips.getAbsolutePath(), subtitle.getText().toString());

        ScrapActivity editor = ScrapActivityTest.openEditorWithThree();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.save_image_btn));
        // trips was created empty, so exactly one entry there means the save went to the chosen
        // folder. The test waits because the file does not appear at once.
        waitFor(() -> trips.list().length == 1);
    }
}
