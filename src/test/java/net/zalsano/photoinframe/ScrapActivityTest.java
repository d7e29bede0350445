/*
 * Tests the collage editor itself and holds the helpers that other test classes use to reach it.
 * openEditor starts ScrapActivity with a uris_list extra and waits for its scraps, uris reads the
 * private uri list, and touchCanvas and select turn root_layout points into window touches. The
 * editor keeps scrapList, bmps and uris_list in step, and several tests check that reordering,
 * deleting, adding or failing to read a picture keeps their entries aligned by index.
 */
package net.zalsano.photoinframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ScrapActivityTest extends AppTest {

    static ScrapActivity openEditor(String... uris) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrapActivity.class);
        ArrayList<String> list = new ArrayList<>(java.util.Arrays.asList(uris));
        intent.putStringArrayListExtra("uris_list", list);
        return openEditor(intent);
    }

    /** Starts the editor with the intent and waits until it has laid out its scraps, or given up. */
    static ScrapActivity openEditor(Intent intent) throws Exception {
        final ScrapActivity activity = Robolectric.buildActivity(ScrapActivity.class, intent).setup().get();
        // The wait also ends when the editor finishes, as it does when fewer than two pictures can
        // be read, so a failed start does not hang the test.
        waitFor(() -> activity.scrapList.size() > 0 || activity.isFinishing());
        settle();
        return activity;
    }

    static ScrapActivity openEditorWithThree() throws Exception {
        // Three pictures of different shapes at indexes 0 to 2: 210 by 210, 60 by 40 and 40 by 60.
        // Other tests rely on index 2 being the 40 by 60 one.
        return openEditor(uriOf(write(quarters(210, 210), "a.png", Bitmap.CompressFormat.PNG)),
                uriOf(write(quarters(60, 40), "b.png", Bitmap.CompressFormat.PNG)),
                uriOf(write(quarters(40, 60), "c.png", Bitmap.CompressFormat.PNG)));
    }

    @SuppressWarnings("unchecked")
    static List<String> uris(ScrapActivity activity) throws Exception {
        // Returns the editor's own list by reflection, not a copy, so it shows later changes;
        // callers that compare before and after copy it first.
        Field field = ScrapActivity.class.getDeclaredField("uris_list");
        field.setAccessible(true);
        return (List<String>) field.get(activity);
    }

    /** Touches the editor where it takes root's point (x, y) to be, as its dispatchTouchEvent reckons. */
    static void touchCanvas(ScrapActivity activity, float x, float y) {
        // For example, a root y of 30 with bars of 24, 56 and 50 px becomes a window y of 160.
        float windowY = y + activity.mStatusBarHeight + activity.mToolBarHeight + activity.ad_layout.getHeight();
        touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, x, windowY);
        touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_UP, x, windowY);
        settle();
    }

    /**
     * Makes scrap i the current one by touching it: the topmost at its middle, another near the
     * middle of its upper edge, where no smaller scrap lies. Both points stay clear of the handles
     * where the window, whose bars the editor reckons 18 px taller than they are here, delivers it.
     */
    static ScrapView select(ScrapActivity activity, int i) {
        ScrapView scrap = activity.scrapList.get(i);
        boolean top = i == activity.scrapList.size() - 1;
        // The point is in the bitmap's own pixels until mMatrix maps it onto root. For the topmost
        // 40 by 60 scrap of openEditorWithThree it starts at (20, 30), and for the 210 by 210
        // scrap at index 0 it starts at (105, 21).
        float[] point = {scrap.mBitmap.getWidth() / 2f, scrap.mBitmap.getHeight() * (top ? 0.5f : 0.1f)};
        scrap.mMatrix.mapPoints(point);
        touchCanvas(activity, point[0], point[1]);
        return scrap;
    }

    @Test
    public void showsEachPictureAsATiltedScrap() throws Exception {
        ScrapActivity activity = openEditorWithThree();
        assertEquals(3, activity.scrapList.size());
        for (ScrapView scrap : activity.scrapList) {
            assertSame(activity.root_layout, scrap.getParent());
            RectF rect = scrap.getContentRect();
            // The check allows a scrap's right edge to reach up to 200 px past root_layout's
            // width.
            assertTrue(rect.width() > 0 && rect.right <= activity.root_layout.getWidth() + 200);
        }
        assertEquals(activity.root_layout.getWidth(), activity.root_layout.getHeight());
    }

    @Test
    public void goesBackWhenFewerThanTwoPicturesCanBeRead() throws Exception {
        // One readable picture and one missing file leave fewer than two pictures, so the editor
        // must finish, show the cant_get_image toast and restart MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP.
        ScrapActivity activity = openEditor(uriOf(write(quarters(100, 100), "a.png", Bitmap.CompressFormat.PNG)),
                uriOf(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.png")));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.cant_get_image), ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aPictureThatCannotBeReadLeavesTheListsAligned() throws Exception {
        String a = uriOf(write(quarters(60, 40), "a.png", Bitmap.CompressFormat.PNG));
        String b = uriOf(write(quarters(40, 60), "b.png", Bitmap.CompressFormat.PNG));
        ScrapActivity activity = openEditor(a, uriOf(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.png")), b);
        assertEquals(2, activity.scrapList.size());
        // The missing middle picture is dropped from uris_list as well, which leaves a then b.
        assertEquals(java.util.Arrays.asList(a, b), uris(activity));
    }

    @Test
    public void dropUpAndDownKeepTheListsAligned() throws Exception {
        ScrapActivity activity = openEditorWithThree();
        List<String> uris = new ArrayList<>(uris(activity));
        ScrapView first = select(activity, 0);
        Bitmap firstBitmap = activity.bmps.get(0);

        // Drop up moves the selected scrap from index 0 to the end of all three lists and puts it
        // above scrap 1 in root_layout's child order. Drop down then brings it back to index 0,
        // which is child 1 of root_layout.
        activity.findViewById(R.id.drop_up_btn).performClick();
        assertSame(first, activity.scrapList.get(2));
        assertEquals(uris.get(0), uris(activity).get(2));
        assertSame(firstBitmap, activity.bmps.get(2));
        assertEquals(uris.subList(1, 3), uris(activity).subList(0, 2));
        assertTrue(activity.root_layout.indexOfChild(first) > activity.root_layout.indexOfChild(activity.scrapList.get(1)));

        activity.findViewById(R.id.drop_down_btn).performClick();
        assertSame(first, activity.scrapList.get(0));
        assertEquals(uris.get(0), uris(activity).get(0));
        assertSame(firstBitmap, activity.bmps.get(0));
        assertEquals(1, activity.root_layout.indexOfChild(first));
        for (int i = 0; i < 3; i++) {
            assertSame(activity.bmps.get(i), activity.scrapList.get(i).mBitmap);
        }
    }

    @Test
    public void flipsMirrorTheCurrentScrapAsTheirButtonsSay() throws Exception {
        ScrapActivity activity = openEditorWithThree();
        ScrapView scrap = select(activity, 2);
        Bitmap before = activity.bmps.get(2);
        // Scrap 2 is the 40 by 60 picture, so w is 40 and h is 60.
        int w = before.getWidth(), h = before.getHeight();

        activity.findViewById(R.id.flip_v_btn).performClick();
        Bitmap vertical = activity.bmps.get(2);
        assertSame(vertical, scrap.mBitmap);
        // A vertical flip maps row y to h - 1 - y, so (5, 55) moves to (5, 59 - 55) = (5, 4),
        // which is expected to be yellow.
        assertEquals(before.getPixel(5, h - 5), vertical.getPixel(5, 4));
        assertEquals(Color.YELLOW, vertical.getPixel(5, 4));

        activity.findViewById(R.id.flip_h_btn).performClick();
        Bitmap both = activity.bmps.get(2);
        // The horizontal flip then maps column x to w - 1 - x, so (35, 4) moves to (39 - 35, 4) =
        // (4, 4), which is expected to be blue.
        assertEquals(vertical.getPixel(w - 5, 4), both.getPixel(4, 4));
        assertEquals(Color.BLUE, both.getPixel(4, 4));
    }

    @Test
    public void theDeleteHandleRemovesTheScrapAndItsEntries() throws Exception {
        ScrapActivity activity = openEditorWithThree();
        String kept = uris(activity).get(0);
        ScrapView scrap = select(activity, 2);
        // Mapping the bitmap's (0, 0) gives the scrap's top-left corner. A press there must remove
        // the scrap from scrapList, from its parent, from bmps and from uris_list, while index 0
        // keeps its uri.
        float[] corner = {0, 0};
        scrap.mMatrix.mapPoints(corner);
        touch(scrap, MotionEvent.ACTION_DOWN, corner[0], corner[1]);

        assertFalse(activity.scrapList.contains(scrap));
        assertEquals(null, scrap.getParent());
        assertEquals(2, activity.bmps.size());
        assertEquals(2, uris(activity).size());
        assertEquals(kept, uris(activity).get(0));
    }

    @Test
    public void upClosesTheOpenPanelsElseAsksToClose() throws Exception {
        ScrapActivity activity = openEditorWithThree();
        select(activity, 2);
        // The latest dialog is remembered before Up, so the test can show that the first Up opens
        // no new dialog and only hides scrapLayout. The second Up must ask with
        // confirm_close_body, and its positive button finishes the editor.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle();
        assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ScrapActivity.scrapLayout.isShown());

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_close_body), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addsOnePickedPictureUpToSix() throws Exception {
        ScrapActivity activity = openEditorWithThree();
        String added = uriOf(write(quarters(90, 90), "d.png", Bitmap.CompressFormat.PNG));
        // Three picks, each answered with the same uri, take the editor from 3 to 6 pictures. A
        // seventh press must start no picker and show the limit toast.
        for (int i = 3; i < 6; i++) {
            activity.findViewById(R.id.add_image_btn).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse(added)));
        }
        assertEquals(6, activity.scrapList.size());
        assertEquals(added, uris(activity).get(5));
        assertEquals(6, activity.bmps.size());

        activity.findViewById(R.id.add_image_btn).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.collage_total_images_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void largePicturesAreSampledDownByPowersOfTwo() throws Exception {
        String uri = uriOf(write(quarters(700, 500), "big.png", Bitmap.CompressFormat.PNG));
        // The same uri is given twice because the editor needs two readable pictures. The 700 by
        // 500 picture is expected at half size, 350 by 250, which is a sample size of 2.
        ScrapActivity activity = openEditor(uri, uri);
        assertEquals(350, activity.bmps.get(0).getWidth());
        assertEquals(250, activity.bmps.get(0).getHeight());
    }

    @Test
    public void draggingMovesAScrapAndItsControllerTurnsAndScalesIt() throws Exception {
        ScrapActivity activity = openEditorWithThree();
        ScrapView scrap = select(activity, 2);
        RectF before = scrap.getContentRect();
        touch(scrap, MotionEvent.ACTION_DOWN, before.centerX(), before.centerY());
        touch(scrap, MotionEvent.ACTION_MOVE, before.centerX() + 30, before.centerY() - 20);
        touch(scrap, MotionEvent.ACTION_UP, before.centerX() + 30, before.centerY() - 20);
        RectF moved = scrap.getContentRect();
        assertEquals(before.centerX() + 30, moved.centerX(), 0.5);
        assertEquals(before.centerY() - 20, moved.centerY(), 0.5);

        // The bitmap's (width, height) maps to the scrap's bottom-right corner, where the press
        // takes hold of the controller. unit records the current scale and turn as the image of
        // (1, 0).
        float[] corner = {scrap.mBitmap.getWidth(), scrap.mBitmap.getHeight()};
        scrap.mMatrix.mapPoints(corner);
        float cx = moved.centerX(), cy = moved.centerY();
        float[] unit = {1, 0};
        scrap.mMatrix.mapVectors(unit);
        touch(scrap, MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        // Twice as far from the centre, a quarter turn on.
        touch(scrap, MotionEvent.ACTION_MOVE, cx - 2 * (corner[1] - cy), cy + 2 * (corner[0] - cx));
        // The move turns the corner's offset from the centre, (dx, dy), into (-2 dy, 2 dx); an
        // offset of (10, 20) becomes (-40, 20). So the mapped unit vector must double in length
        // and turn by 90 degrees.
        float[] after = {1, 0};
        scrap.mMatrix.mapVectors(after);
        assertEquals(2 * Math.hypot(unit[0], unit[1]), Math.hypot(after[0], after[1]), 0.01);
        double turn = Math.toDegrees(Math.atan2(after[1], after[0]) - Math.atan2(unit[1], unit[0]));
        // The angle difference lies between -360 and 360 degrees; adding 360 and taking the
        // remainder brings it into 0 to 360, so -270 reads as 90.
        assertEquals(90, (turn + 360) % 360, 0.5);
    }

    @Test
    public void theBordersButtonTogglesEveryScrapsWhiteBorder() throws Exception {
        String uri = uriOf(write(quarters(150, 150), "a.png", Bitmap.CompressFormat.PNG));
        ScrapActivity activity = openEditor(uri, uri);
        // The first pass expects the border to be shown from the start. Each pass ends with a
        // press of borders_btn, so the second pass expects no border.
        for (boolean border : new boolean[]{true, false}) {
            for (ScrapView scrap : activity.scrapList) {
                Bitmap drawn = Bitmap.createBitmap(scrap.getWidth(), scrap.getHeight(), Bitmap.Config.ARGB_8888);
                scrap.draw(new android.graphics.Canvas(drawn));
                // The probe lies left of the bitmap by 2 % of its shorter side, which is 3 px for
                // the 150 px pictures, at mid height, and is then mapped into the drawn view. With
                // the border on, it must be non-transparent and white; with the border off, it
                // must be fully transparent with zero colour.
                float[] outside = {-0.02f * Math.min(scrap.mBitmap.getWidth(), scrap.mBitmap.getHeight()),
                        scrap.mBitmap.getHeight() / 2f};
                scrap.mMatrix.mapPoints(outside);
                int pixel = drawn.getPixel(Math.round(outside[0]), Math.round(outside[1]));
                assertEquals(border, Color.alpha(pixel) > 0);
                assertEquals(border ? 0xFFFFFF : 0, pixel & 0xFFFFFF);
            }
            activity.findViewById(R.id.borders_btn).performClick();
        }
    }
}
