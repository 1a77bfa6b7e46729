/*
 * Tests the API content provider against a local FeaturedServer that serves a JSON file from a
 * temporary folder. setUp points the JVM properties http.proxyHost and http.proxyPort at that
 * server, so HTTP requests that honour those properties reach it. tearDown stops the server and
 * restores the earlier property values. The tests cover the featured cursor's columns, empty
 * cursors for other paths or a failing backend, and the MIME types from getType.
 */
package com.obvemex.wallpaper.free.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.obvemex.wallpaper.free.stubs.FeaturedServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApiProviderTest {

    private static final String BASE = "content://com.obvemex.wallpaper.free.contentprovider.apiprovider/";
    private static final String DIR = "vnd.android.cursor.dir/vnd.com.obvemex.wallpaper.free.contentprovider.apiprovider.apidata";
    private static final String ITEM = "vnd.android.cursor.item/vnd.com.obvemex.wallpaper.free.contentprovider.apiprovider.apidata";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds the proxy properties as they were before setUp, with null for a property that was
     * unset.
     */
    private final String[] proxy = new String[2];
    private ContentResolver resolver;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        proxy[0] = System.getProperty("http.proxyHost");
        proxy[1] = System.getProperty("http.proxyPort");
        File data = folder.newFile("featured.json");
        // Serves two palettes. The first has paletteId 7 and the colours -16711936 (0xFF00FF00)
        // and -65536 (0xFFFF0000). The second has no paletteId and one colour, -16776961
        // (0xFF0000FF).
        Files.write(data.toPath(), ("[{\"paletteId\":7,\"title\":\"Dusk\",\"author\":\"Ann\",\"colors\":[-16711936,-65536]},"
                + "{\"title\":\"Sea\",\"author\":\"Bo\",\"colors\":[-16776961]}]").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        server = FeaturedServer.start(0, data.toPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        server.stop(0);
        restore("http.proxyHost", proxy[0]);
        restore("http.proxyPort", proxy[1]);
    }

    /**
     * A property that was unset before the test is cleared, not left set.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /**
     * Projection, selection, arguments and sort order are all null.
     */
    private Cursor query(String path) {
        return resolver.query(Uri.parse(BASE + path), null, null, null, null);
    }

    @Test
    public void featuredQueryReturnsOneRowPerServedPalette() {
        // The columns are read without moveToFirst, so the cursor must already be on its first
        // row.
        Cursor cursor = query("apidata/palettes/featured");
        assertEquals(2, cursor.getCount());
        assertEquals(7, cursor.getInt(cursor.getColumnIndexOrThrow("paletteid")));
        assertEquals("Dusk", cursor.getString(cursor.getColumnIndexOrThrow("title")));
        assertEquals("Ann", cursor.getString(cursor.getColumnIndexOrThrow("author")));
        // Colours become six-digit hex RGB joined by ":" with the alpha dropped, so 0xFF00FF00
        // gives 00FF00. Featured rows have category "5".
        assertEquals("00FF00:FF0000", cursor.getString(cursor.getColumnIndexOrThrow("color_values")));
        assertEquals("5", cursor.getString(cursor.getColumnIndexOrThrow("category")));
        cursor.moveToNext();
        assertEquals("Sea", cursor.getString(cursor.getColumnIndexOrThrow("title")));
        assertEquals("0000FF", cursor.getString(cursor.getColumnIndexOrThrow("color_values")));
    }

    @Test
    public void otherUrisGiveEmptyCursors() {
        // Only apidata/palettes/featured returns rows. The list, item, featured-item and unknown
        // paths each give a cursor with zero rows rather than an error.
        for (String path : new String[]{"apidata", "apidata/3", "apidata/palettes/featured/3", "unknown"}) {
            assertEquals(path, 0, query(path).getCount());
        }
    }

    @Test
    public void backendDownGivesEmptyCursor() {
        // Once the server has stopped, the request fails and the query still returns an empty
        // cursor.
        server.stop(0);
        Cursor cursor = query("apidata/palettes/featured");
        assertEquals(0, cursor.getCount());
        assertFalse(cursor.moveToFirst());
    }

    @Test
    public void getTypeAnswersPerUri() {
        // Collection paths map to the dir type, and paths ending in a number map to the item type.
        assertEquals(DIR, resolver.getType(Uri.parse(BASE + "apidata")));
        assertEquals(ITEM, resolver.getType(Uri.parse(BASE + "apidata/3")));
        assertEquals(DIR, resolver.getType(Uri.parse(BASE + "apidata/palettes/featured")));
        assertEquals(ITEM, resolver.getType(Uri.parse(BASE + "apidata/palettes/featured/3")));
    }

    /**
     * Unlike query, getType throws IllegalArgumentException for an unknown path.
     */
    @Test(expected = IllegalArgumentException.class)
    public void getTypeRejectsUnknownUri() {
        resolver.getType(Uri.parse(BASE + "unknown"));
    }
}
