/*
 * Exercises the editor's decoration panels: text labels, stickers, backgrounds, frames and
 * filters, each opened from its button on an editor started by ScrapActivityTest. Work that the
 * editor finishes later is awaited with waitFor before asserting, and dialogs are reached through
 * Robolectric's latest-dialog shadows. The last test calls Provider.loadBorders directly to check
 * how built-in and stored border entries are merged into one JSON array.
 */
package net.zalsano.photoinframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class DecorationTest extends AppTest {

    /**
     * Opens the text dialog, types the text and presses its positive button. An empty string is
     * allowed here so that the test can check the editor's own refusal toast.
     */
    private static void enterText(ScrapActivity activity, String text) {
        activity.findViewById(R.id.text_btn).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
    }

    /**
     * Returns null when the view has no drawable; otherwise the drawable is cast to
     * BitmapDrawable, so the call fails if the view shows some other kind of drawable.
     */
    private static Bitmap shown(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void addsATextThatCanBeSelectedDraggedResizedAndGivenAFont() throws Exception {
        ScrapActivity activity = ScrapActivityTest.openEditorWithThree();
        enterText(activity, "");
        assertEquals(activity.getString(R.string.text_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.current_texts_in_array);

        enterText(activity, "Hello");
        TextView text = activity.text_array[0];
        assertSame(activity.root_layout, text.getParent());
        assertEquals("Hello", text.getText().toString());
        assertTrue(ScrapActivity.text_nav.isShown());

        // The background is cleared first, so the non-null check after the touch shows that
        // selecting the label set one.
        text.setBackgroundResource(0);
        touch(text, MotionEvent.ACTION_DOWN, 5, 5);
        touch(text, MotionEvent.ACTION_MOVE, 25, 15);
        assertSame(text, ScrapActivity.current_text);
        assertNotNull(text.getBackground());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text.getLayoutParams();
        // The drag goes from (5, 5) to (25, 15), which is 20 px right and 10 px down. The left
        // margin is expected at 20 and the top margin at -5 + 10 = 5.
        assertEquals(20, params.leftMargin);
        assertEquals(-5 + 10, params.topMargin);

        float size = text.getTextSize();
        activity.findViewById(R.id.text_plus_btn).performClick();
        // One press of the plus button is expected to add 3 to the text size, compared within
        // 0.01.
        assertEquals(size + 3, text.getTextSize(), 0.01);

        activity.findViewById(R.id.text_font_btn).performClick();
        // The fonts board fills in later, so the test waits for its two samples and then for the
        // label to take the clicked sample's typeface.
        waitFor(() -> activity.fonts_board.getChildCount() == 2);
        TextView sample = (TextView) activity.fonts_board.getChildAt(0);
        assertEquals("Az", sample.getText().toString());
        sample.performClick();
        waitFor(() -> text.getTypeface() == sample.getTypeface());
    }

    @Test
    public void addsAStickerThatItsHandleDeletes() throws Exception {
        ScrapActivity activity = ScrapActivityTest.openEditorWithThree();
        activity.findViewById(R.id.stickers_btn).performClick();
        waitFor(() -> ScrapActivity.stickersGrid.getAdapter() != null);
        ScrapActivity.stickersGrid.performItemClick(null, 0, 0);
        settle();
        assertEquals(1, activity.mStickers.size());
        StickerView sticker = activity.mStickers.get(0);
        assertSame(activity.root_layout, sticker.getParent());
        assertEquals(activity.root_layout.getWidth() / 2f, sticker.getContentRect().centerX(), 1);

        // Mapping (0, 0) through the sticker's matrix gives its top-left corner in view
        // coordinates. That point is touched first through the window, as the editor places it,
        // and then on the sticker itself. After that the sticker must be gone from mStickers and
        // have no parent.
        float[] corner = {0, 0};
        sticker.mMatrix.mapPoints(corner);
        ScrapActivityTest.touchCanvas(activity, corner[0], corner[1]);
        touch(sticker, MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        assertTrue(activity.mStickers.isEmpty());
        assertNull(sticker.getParent());
    }

    @Test
    public void aSmallBackgroundIsTiledAndALargeOneShownWhole() throws Exception {
        ScrapActivity activity = ScrapActivityTest.openEditorWithThree();
        activity.findViewById(R.id.background_btn).performClick();
        activity.findViewById(R.id.backgrounds_dots_btn).performClick();
        final ViewGroup list = ScrapActivity.backgroundsInLayout;
        waitFor(() -> list.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            ImageView button = (ImageView) list.getChildAt(i);
            // A thumbnail at most 128 px wide stands for a background that should be tiled with
            // REPEAT as the view's background. A wider one should be shown as the view's image
            // instead, so the wait condition differs between the two cases.
            final boolean small = button.getDrawable().getIntrinsicWidth() <= 128;
            button.performClick();
            waitFor(() -> small ? activity.back_view.getBackground() instanceof BitmapDrawable
                    : shown(activity.back_view) != null);
            if (small) {
                assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) activity.back_view.getBackground()).getTileModeX());
                assertNull(shown(activity.back_view));
            }
        }
        activity.findViewById(R.id.backgrounds_color_btn).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(shown(activity.back_view));
        assertEquals(Color.WHITE, ((android.graphics.drawable.ColorDrawable) activity.back_view.getBackground()).getColor());

        // Black is set by hand first, so the white that follows shows that the remove button reset
        // the background.
        activity.back_view.setBackgroundColor(Color.BLACK);
        activity.findViewById(R.id.backgrounds_remove_btn).performClick();
        assertNull(shown(activity.back_view));
        assertEquals(Color.WHITE, ((android.graphics.drawable.ColorDrawable) activity.back_view.getBackground()).getColor());
    }

    @Test
    public void aBuiltInFrameIsShownAboveTheScraps() throws Exception {
        ScrapActivity activity = ScrapActivityTest.openEditorWithThree();
        activity.findViewById(R.id.frames_btn).performClick();
        waitFor(() -> ScrapActivity.framesLayout.getChildCount() == Constants.borders_res.length);
        ScrapActivity.framesLayout.getChildAt(0).performClick();
        ImageView frame = (ImageView) activity.findViewById(R.id.frameImg);
        Bitmap shown = shown(frame);
        // The first frame must be transparent at its centre and opaque at (3, 3), and it must come
        // after every scrap in root_layout's child order.
        assertEquals(Color.TRANSPARENT, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(255, Color.alpha(shown.getPixel(3, 3)));
        for (ScrapView scrap : activity.scrapList) {
            assertTrue(activity.root_layout.indexOfChild(frame) > activity.root_layout.indexOfChild(scrap));
        }

        activity.findViewById(R.id.frames_btn).performClick();
        // AsyncTask.SERIAL_EXECUTOR runs its tasks one at a time in order. Once this marker task
        // has run, anything queued on it before the second click has finished, and the frame list
        // must still hold borders_res.length entries rather than growing.
        AtomicBoolean listed = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> listed.set(true));
        waitFor(listed::get);
        settle();
        assertEquals(Constants.borders_res.length, ScrapActivity.framesLayout.getChildCount());
    }

    @Test
    public void aFilterAppliesItsToneCurveToEveryScrap() throws Exception {
        // Every pixel of both pictures is grey 128, so one probe at (20, 20) reads the filter's
        // curve at that input; the first filter must map it to (170, 128, 100).
        Bitmap grey = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        ScrapActivity activity = ScrapActivityTest.openEditor(uriOf(write(grey, "g1.png", Bitmap.CompressFormat.PNG)),
                uriOf(write(grey, "g2.png", Bitmap.CompressFormat.PNG)));
        activity.findViewById(R.id.filters_btn).performClick();
        waitFor(() -> ScrapActivity.filtersLayout.getChildCount() == 3);
        ScrapActivity.filtersLayout.getChildAt(0).performClick();
        // The filtered result replaces each scrap's mBitmap while bmps keeps the source, so a
        // difference at index 1, the last scrap, shows that the filter has reached the scraps.
        waitFor(() -> activity.scrapList.get(1).mBitmap != activity.bmps.get(1));
        for (ScrapView scrap : activity.scrapList) {
            assertEquals(Color.rgb(170, 128, 100), scrap.mBitmap.getPixel(20, 20));
        }
    }

    @Test
    public void aFilterThatCannotReadAPictureLeavesTheScrapsAsTheyWere() throws Exception {
        File gone = write(quarters(40, 40), "gone.png", Bitmap.CompressFormat.PNG);
        ScrapActivity activity = ScrapActivityTest.openEditor(uriOf(write(quarters(40, 40), "kept.png", Bitmap.CompressFormat.PNG)),
                uriOf(gone));
        // The second file is removed after the editor has loaded it, so the filter cannot read
        // that picture. Once the latest dialog closes, scrap 0 must still show its bitmap from
        // bmps.
        assertTrue(gone.delete());
        activity.findViewById(R.id.filters_btn).performClick();
        waitFor(() -> ScrapActivity.filtersLayout.getChildCount() == 3);
        ScrapActivity.filtersLayout.getChildAt(0).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertSame(activity.bmps.get(0), activity.scrapList.get(0).mBitmap);
    }

    @Test
    public void bordersListTheBuiltInOnesThenTheInstalledOnes() throws Exception {
        // One installed border is stored as a JSON string under borders_store_in. loadBorders must
        // list every built-in border first, each marked assets 1, with res equal to its index and
        // a frame path that opens from the app's assets, and then the stored border marked assets
        // 0.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("borders_store_in", "[{\"id\": \"gold\", \"frame\": \"gold/frame.png\", \"thumb\": \"gold/thumb.png\"}]")
                .commit();
        JSONArray borders = Provider.loadBorders(RuntimeEnvironment.getApplication());
        int count = Constants.borders_res.length;
        assertEquals(count + 1, borders.length());
        for (int i = 0; i < count; i++) {
            JSONObject border = borders.getJSONObject(i);
            assertEquals("1", border.getString("assets"));
            assertEquals(i, border.getInt("res"));
            RuntimeEnvironment.getApplication().getAssets().open(border.getString("frame")).close();
        }
        JSONObject installed = borders.getJSONObject(count);
        assertEquals("gold", installed.getString("id"));
        assertEquals("0", installed.getString("assets"));
        assertEquals("gold/frame.png", installed.getString("frame"));
    }
}
