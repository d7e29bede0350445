/*
 * Drives AlbumsActivity against a fake media provider filled with files written by the AppTest
 * helpers. The first test walks the whole flow: albums with counts, the too-few and too-many
 * toasts, removing a picked tile, Back from the photo grid, and Done opening ScrapActivity with
 * the picked uris, then checks what the editor decoded. The second checks that albums named "All"
 * or with no name list their own photos.
 */
package net.zalsano.photoinframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class AlbumsActivityTest extends AppTest {

    /**
     * Asks the adapter for a fresh cell rather than reading laid-out children.
     */
    private static String name(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.grid_text)).getText().toString();
    }

    /**
     * settle runs whatever the click posted to the main looper before the test checks.
     */
    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
        settle();
    }

    @Test
    public void picksTwoToSixPhotosFromTheAlbumsAndOpensTheEditor() throws Exception {
        // Registered under the "media" authority, MediaStore's, so the activity's queries reach
        // this fake.
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        long[] ids = new long[8];
        for (int i = 0; i < 8; i++) {
            // Photo i is 60 + i pixels wide, so a decoded width later tells which photo it was;
            // seven share one album and the eighth is alone.
            ids[i] = media.add(i < 7 ? "Summer_holidays_2024" : "Work",
                    write(quarters(60 + i, 60), "p" + i + ".png", Bitmap.CompressFormat.PNG));
        }
        AlbumsActivity activity = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        GridView albums = (GridView) activity.findViewById(R.id.grid);
        GridView images = (GridView) activity.findViewById(R.id.images_grid);
        // The adapter is not set at once, so the test polls for it.
        waitFor(() -> albums.getAdapter() != null);
        assertEquals(2, albums.getAdapter().getCount());
        assertEquals("Summer_holi...\n ( 7 )", name(albums, 0));
        assertEquals("Work\n ( 1 )", name(albums, 1));

        activity.findViewById(R.id.done_btn).performClick();
        assertEquals(activity.getString(R.string.collage_less_images_alert), ShadowToast.getTextOfLatestToast());

        tap(albums, 0);
        assertEquals(7, images.getAdapter().getCount());
        tap(images, 0);
        tap(images, 1);
        TextView counter = (TextView) activity.findViewById(R.id.count_txt);
        assertEquals("2 / 6", counter.getText().toString());
        ViewGroup firstTile = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.images_scroll)).getChildAt(0);
        assertNotNull(((BitmapDrawable) ((ImageView) firstTile.getChildAt(0)).getDrawable()).getBitmap());
        // Taps 2 to 5 bring the count to 6; tap 6 is refused, leaving 6 and showing the limit
        // toast.
        for (int i = 2; i < 7; i++) {
            tap(images, i);
        }
        assertEquals("6 / 6", counter.getText().toString());
        assertEquals(activity.getString(R.string.collage_total_images_alert), ShadowToast.getTextOfLatestToast());
        // Clicking child 1 of a tile drops the count and hides the tile rather than removing it.
        firstTile.getChildAt(1).performClick();
        assertEquals("5 / 6", counter.getText().toString());
        assertEquals(View.GONE, firstTile.getVisibility());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, albums.getVisibility());
        activity.findViewById(R.id.done_btn).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScrapActivity.class.getName(), editor.getComponent().getClassName());
        ArrayList<String> picked = editor.getStringArrayListExtra("uris_list");
        assertEquals(5, picked.size());
        for (int i = 0; i < 5; i++) {
            // Expects ids 5, 4, 3, 2, 1 in that order, each as a uri under the external images
            // table.
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + ids[5 - i], picked.get(i));
        }
        assertTrue(activity.isFinishing());

        ScrapActivity scraps = ScrapActivityTest.openEditor(editor);
        assertEquals(5, scraps.scrapList.size());
        for (int i = 0; i < 5; i++) {
            // Widths 65 down to 61 show each scrap was decoded from the file of the matching uri.
            assertEquals(60 + 5 - i, scraps.scrapList.get(i).mBitmap.getWidth());
        }
    }

    @Test
    public void albumsNamedAllOrWithoutANameShowTheirPhotos() throws Exception {
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        media.add("All", write(quarters(20, 20), "all.png", Bitmap.CompressFormat.PNG));
        media.add(null, write(quarters(20, 20), "root1.png", Bitmap.CompressFormat.PNG));
        media.add(null, write(quarters(20, 20), "root2.png", Bitmap.CompressFormat.PNG));
        AlbumsActivity activity = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        GridView albums = (GridView) activity.findViewById(R.id.grid);
        GridView images = (GridView) activity.findViewById(R.id.images_grid);
        waitFor(() -> albums.getAdapter() != null);
        assertEquals("All\n ( 1 )", name(albums, 0));
        // Photos with no bucket name share an album whose title is empty; only its count shows.
        assertEquals("\n ( 2 )", name(albums, 1));
        tap(albums, 0);
        assertEquals(1, images.getAdapter().getCount());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        tap(albums, 1);
        assertEquals(2, images.getAdapter().getCount());
    }
}
