/*
 * Tests saving the collage to a folder and sharing it through a chooser. folder points the
 * save_path preference at a directory under the app's files and sets photo_type and photo_size;
 * the saving test expects these to give a 640 by 640 PNG. names lists that directory. Saving and
 * sharing finish after the menu call returns, so each test polls with waitFor.
 */
package net.zalsano.photoinframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

public class SaveShareTest extends AppTest {

    private static File folder(String name) {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("save_path", folder.getAbsolutePath()).putInt("photo_type", 1).putInt("photo_size", 0)
                .commit();
        return folder;
    }

    private static String[] names(File folder) {
        String[] names = folder.list();
        // File.list returns null when the folder does not exist yet, as before the first save;
        // that case counts as empty.
        return names == null ? new String[0] : names;
    }

    @Test
    public void savesTheCollageAsASquareOfTheSetSizeAndType() throws Exception {
        File folder = folder("saved");
        ScrapActivity activity = ScrapActivityTest.openEditorWithThree();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save_image_btn));
        waitFor(() -> names(folder).length == 1);
        settle();
        File saved = new File(folder, names(folder)[0]);
        assertEquals(saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertTrue(saved.getName().endsWith(".png"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size and MIME type, without decoding any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new FileInputStream(saved), null, options);
        assertEquals(640, options.outWidth);
        assertEquals(640, options.outHeight);
        assertEquals("image/png", options.outMimeType);
    }

    @Test
    public void aFailedWriteSaysSo() throws Exception {
        File blocker = write(quarters(10, 10), "blocker", Bitmap.CompressFormat.PNG);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("save_path", new File(blocker, "inside").getAbsolutePath()).commit();
        ScrapActivity activity = ScrapActivityTest.openEditorWithThree();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save_image_btn));
        waitFor(() -> activity.getString(R.string.failed_to_save).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Intent share(ScrapActivity activity, int button) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(button));
        Intent[] started = new Intent[1];
        // The intent is kept in an array because the lambda can only assign through an effectively
        // final reference, and getNextStartedActivity hands out each started intent only once.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("#luxphotoinframe", send.getStringExtra(Intent.EXTRA_TEXT));
        // The shared stream must be a uri whose path names an existing file.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
        return send;
    }

    @Test
    public void sharesToInstagramWithoutSavingUnlessSaveOnShareIsSet() throws Exception {
        File folder = folder("saved");
        ScrapActivity activity = ScrapActivityTest.openEditorWithThree();
        Intent send = share(activity, R.id.share_on_instagram_btn);
        assertEquals("com.instagram.android", send.getPackage());
        // With save_on_share not set, sharing must leave the save folder empty.
        assertEquals(0, names(folder).length);
    }

    @Test
    public void sharesToAnyAppAndKeepsACopyWhenSaveOnShareIsSet() throws Exception {
        File folder = folder("saved");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("save_on_share", true).commit();
        ScrapActivity activity = ScrapActivityTest.openEditorWithThree();
        Intent send = share(activity, R.id.share_other_btn);
        assertNull(send.getPackage());
        String path = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
        // With save_on_share true, the folder must hold exactly one file, with the same name as
        // the shared one.
        assertArrayEquals(new String[]{new File(path).getName()}, names(folder));
    }
}
