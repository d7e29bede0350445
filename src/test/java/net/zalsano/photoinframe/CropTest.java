/*
 * Drives the crop screen under Robolectric. The helpers start CropActivity with an intent, press
 * an optional aspect button and then a closing button, and read the resulting image back through
 * the content resolver. One test goes from the collage editor into the crop screen and hands the
 * crop's result back to the editor, then checks that the edited scrap keeps its place. The other
 * two check that Back cancels and that an EXIF rotation is applied to the output.
 */
package net.zalsano.photoinframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;

public class CropTest extends AppTest {

    /**
     * Passing 0 as ratioButton skips the aspect choice, as backCancels does. Either end button
     * must finish the activity; this is asserted before the shadow is returned, so callers can
     * read its result code and intent.
     */
    private static ShadowActivity crop(Intent intent, int ratioButton, int endButton) {
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        settle();
        if (ratioButton != 0) {
            activity.findViewById(ratioButton).performClick();
        }
        activity.findViewById(endButton).performClick();
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    /**
     * Reads through the application's content resolver, so a file uri and a content uri can both
     * be decoded the same way.
     */
    private static Bitmap open(Uri uri) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        return bitmap;
    }

    @Test
    public void aSquareCropOfTheCurrentScrapReplacesIt() throws Exception {
        ScrapActivity editor = ScrapActivityTest.openEditorWithThree();
        ScrapView scrap = ScrapActivityTest.select(editor, 2);
        editor.findViewById(R.id.image_crop_btn).performClick();
        Intent cropIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals(Uri.parse(ScrapActivityTest.uris(editor).get(2)), cropIntent.getParcelableExtra("image_uri"));

        ShadowActivity crop = crop(cropIntent, R.id.crop_11_btn, R.id.done_btn);
        assertEquals(Activity.RESULT_OK, crop.getResultCode());
        Uri result = crop.getResultIntent().getParcelableExtra("result");
        Bitmap cropped = open(result);
        assertEquals(cropped.getWidth(), cropped.getHeight());
        // Scrap 2 comes from the 40 by 60 picture of openEditorWithThree, so a square cut from it
        // is at most 40 on a side, which is below its 60 px height.
        assertTrue(cropped.getWidth() <= 40 && cropped.getHeight() < 60);

        // Handing the result back must replace the uri at index 2 while the same ScrapView stays
        // there, now showing the bitmap that bmps holds for that slot.
        shadowOf(editor).receiveResult(cropIntent, Activity.RESULT_OK, crop.getResultIntent());
        assertEquals(result.toString(), ScrapActivityTest.uris(editor).get(2));
        assertSame(scrap, editor.scrapList.get(2));
        assertSame(editor.bmps.get(2), scrap.mBitmap);
        assertEquals(cropped.getWidth(), scrap.mBitmap.getWidth());
    }

    @Test
    public void backCancels() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra("image_uri", Uri.fromFile(write(quarters(100, 100), "a.png", Bitmap.CompressFormat.PNG)));
        assertEquals(Activity.RESULT_CANCELED, crop(intent, 0, R.id.back_btn).getResultCode());
    }

    @Test
    public void aPhotoWhoseExifSaysNinetyDegreesComesOutTurned() throws Exception {
        File photo = write(quarters(200, 100), "turned.jpg", Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The 200 by 100 picture is wider than tall; with the orientation tag set to a quarter
        // turn, the freely cropped output is expected to be taller than wide.
        assertEquals(90, Provider.getCameraPhotoOrientation(RuntimeEnvironment.getApplication(), photo.getPath()));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra("image_uri", Uri.fromFile(photo));
        Bitmap cropped = open((Uri) crop(intent, R.id.free_crop_btn, R.id.done_btn).getResultIntent().getParcelableExtra("result"));
        assertTrue(cropped.getHeight() > cropped.getWidth());
    }
}
