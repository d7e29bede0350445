/*
 * Starts from the real launch path. It checks that the application object is MyApplication and
 * that the package's launch intent names MainActivity. It then builds MainActivity from that
 * intent, paints its window into a bitmap, and taps both buttons. Each tap is checked against the
 * activity it starts.
 */
package net.zalsano.photoinframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the manifest's launcher, through MyApplication. Also the README's start command, which
 * leaves a picture of the launcher's screen in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherShowsTwoButtonsThatOpenTheirScreens() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // GraphicsMode NATIVE, set on the class, makes Robolectric draw real pixels, so the saved
        // picture shows the screen rather than a blank bitmap.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                MainActivity.class, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        // After setup() the decor view has been laid out, so its width and height are the window's
        // size. A zero size would make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(screen));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws FileNotFoundException.
        File picture = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(picture);
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        activity.findViewById(R.id.new_collage_btn).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees the settings
        // start and not this one again.
        assertEquals(AlbumsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.settings_btn).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
