/*
 * Runs the store from the editor's buttons against a local StoreServer. serve makes that server
 * the JVM's HTTP proxy, and the @After method stops it and clears the proxy settings. openStore
 * builds StoreActivity from the intent the editor started and waits for the grid's adapter.
 * install taps an entry, waits for the store to finish, and hands its result back to the editor.
 * The tests then check the "<type>_store_in" JSON array in default preferences, the unpacked files
 * under filesDir, and the editor's static views. The last test calls Decompress.unzip directly.
 */
package net.zalsano.photoinframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import store.StoreServer;

public class StoreTest extends AppTest {
    private HttpServer server;

    /** Starts the store stand-in on a free port and makes it the app's HTTP proxy. */
    private void serve(File data) throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back from the
        // server's address.
        server = StoreServer.start(0, data);
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        // Cleared after every test so that later tests do not send requests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String installed(String type) {
        // The key is the type plus "_store_in", e.g. "stickers" gives "stickers_store_in". "[]"
        // stands for nothing installed.
        return PreferenceManager.getDefaultSharedPreferences(app()).getString(type + "_store_in", "[]");
    }

    /** Opens the store the way the editor's button does, and waits for its list. */
    private static StoreActivity openStore(ScrapActivity editor, int button, int entries) throws Exception {
        editor.findViewById(button).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        // The store loads its list asynchronously, so the test waits until an adapter is set
        // before counting entries.
        waitFor(() -> store.store_grid.getAdapter() != null);
        assertEquals(entries, store.store_grid.getAdapter().getCount());
        return store;
    }

    private static Intent install(ScrapActivity editor, StoreActivity store, int position) throws Exception {
        // The listener gets a null view, so this works only while the store's click handling reads
        // the position alone.
        store.store_grid.performItemClick(null, position, position);
        waitFor(store::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        Intent result = shadowOf(store).getResultIntent();
        // Passing the store's own starting intent lets Robolectric match the result to the
        // editor's request, so the editor handles it as if the store had returned.
        shadowOf(editor).receiveResult(store.getIntent(), Activity.RESULT_OK, result);
        return result;
    }

    @Test
    public void installsAStickerPackThatTheEditorThenOffers() throws Exception {
        serve(new File("stubs/store-server/data"));
        // One pack is preinstalled, so the new pack must be appended at index 1 rather than
        // replace the list.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("stickers_store_in", "[{\"id\": \"s1\", \"folder\": \"hearts\"}]").commit();
        ScrapActivity editor = ScrapActivityTest.openEditorWithThree();
        StoreActivity store = openStore(editor, R.id.stickers_store_btn, 1);
        View row = store.store_grid.getAdapter().getView(0, null, store.store_grid);
        assertEquals("Watch video", ((TextView) row.findViewById(R.id.item_type_txt)).getText().toString());

        Intent result = install(editor, store, 0);
        assertEquals("s2", result.getStringExtra("result"));
        assertTrue(new File(app().getFilesDir(), "stars/sticker_1.png").isFile());
        JSONArray packs = new JSONArray(installed("stickers"));
        assertEquals(2, packs.length());
        // The second record is the new one, which shows the install added to the existing array.
        assertEquals("stars", packs.getJSONObject(1).getString("folder"));

        View packButton = ScrapActivity.stickersBtnsLayout.getChildAt(0);
        assertNotNull(((android.widget.ImageView) packButton).getDrawable());
        packButton.performClick();
        waitFor(() -> ScrapActivity.stickersGrid.getAdapter() != null);
        StickerAdapter stickers = (StickerAdapter) ScrapActivity.stickersGrid.getAdapter();
        assertEquals("stars", stickers.folder);
        assertFalse(stickers.isAssets);
        // The pack comes from filesDir and not from assets, and its folder "stars" holds four
        // stickers in the served data.
        assertEquals(4, stickers.getCount());
    }

    @Test
    public void installsABorderThatTheFramesListThenShows() throws Exception {
        serve(new File("stubs/store-server/data"));
        ScrapActivity editor = ScrapActivityTest.openEditorWithThree();
        StoreActivity store = openStore(editor, R.id.frames_store_btn, 2);
        // The first of the two border entries installs as "gold". Its record keeps the frame path
        // relative to filesDir, "gold/frame.png".
        assertEquals("gold", install(editor, store, 0).getStringExtra("result"));
        assertEquals("gold/frame.png", new JSONArray(installed("borders")).getJSONObject(0).getString("frame"));
        assertTrue(new File(app().getFilesDir(), "gold/frame.png").isFile());

        assertNotNull(((android.widget.ImageView) editor.findViewById(R.id.frameImg)).getDrawable());
        // The frames list must grow to every built-in border plus the one just installed.
        waitFor(() -> ScrapActivity.framesLayout.getChildCount() == Constants.borders_res.length + 1);
    }

    @Test
    public void aBrokenZipIsReportedAndNothingRecorded() throws Exception {
        // Builds its own store data: one free pack described by pack.json, whose bad.zip is plain
        // text rather than an archive.
        File data = new File(app().getCacheDir(), "store");
        new File(data, "stickers/bad").mkdirs();
        Files.write(new File(data, "stickers/bad/pack.json").toPath(),
                "{\"id\": \"x1\", \"title\": \"Bad\", \"type\": \"free\", \"price\": \"0\"}".getBytes());
        Files.write(new File(data, "stickers/bad.zip").toPath(), "not a zip".getBytes());
        serve(data);
        ScrapActivity editor = ScrapActivityTest.openEditorWithThree();
        StoreActivity store = openStore(editor, R.id.stickers_store_btn, 1);
        store.store_grid.performItemClick(null, 0, 0);
        waitFor(() -> store.getString(R.string.cant_load_store).equals(ShadowToast.getTextOfLatestToast()));
        // A failed install keeps the store open, shows the cant_load_store toast, and leaves the
        // stickers record at "[]".
        assertFalse(store.isFinishing());
        assertEquals("[]", installed("stickers"));
    }

    @Test
    public void unzipKeepsFoldersSkipsAnEntryThatClimbsOutAndLetsTheArchiveGo() throws Exception {
        File zip = new File(app().getCacheDir(), "pack.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // "../evil.txt" points outside the target folder, and "inner/" is a directory entry that
        // must be created before "inner/a.txt".
        for (String name : new String[]{"../evil.txt", "good.txt", "inner/", "inner/a.txt"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes());
        }
        out.close();
        // unzip still reports success when one entry is skipped.
        assertTrue(Decompress.unzip(zip.getPath(), app(), "pack"));
        assertTrue(new File(app().getFilesDir(), "pack/good.txt").isFile());
        assertTrue(new File(app().getFilesDir(), "pack/inner/a.txt").isFile());
        // With the target at filesDir/pack, "../evil.txt" would land directly in filesDir.
        assertFalse(new File(app().getFilesDir(), "evil.txt").exists());
        // /proc/self/fd lists the open file descriptors of this Linux process as links. Any link
        // still pointing at pack.zip means a stream on the archive was left open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse(Files.readSymbolicLink(fd.toPath()).toString().contains(zip.getName()));
            } catch (java.nio.file.NoSuchFileException closedMeanwhile) {
            }
        }
    }
}
