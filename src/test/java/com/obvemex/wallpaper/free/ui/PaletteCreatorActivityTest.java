/*
 * Robolectric tests that drive PaletteCreatorActivity through start intents, bottom-panel clicks,
 * swatch and corner buttons and synthetic touches on the colour picker. Each test then checks the
 * toolbar text, the activity's private colour array or the rows in the palette content provider.
 * The helpers insert and read rows through the provider URI, build and set up the activity, and
 * drain the main looper so loader results land before any assertion. setUp runs before each start,
 * so every activity sees the executor override and the stored creator author.
 */
package com.obvemex.wallpaper.free.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obvemex.wallpaper.free.LibraryActivity;
import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.model.Palette;
import com.obvemex.wallpaper.free.util.ShareUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PaletteCreatorActivityTest {
    /**
     * The provider table that the activity loads from and saves to; insert and rows work on it
     * directly.
     */
    private static final Uri URI = Uri.parse("content://com.obvemex.wallpaper.free.paletteprovider/palettes_v2");
    /**
     * The activity's own default colours; the tests treat it as five entries, matching the five
     * swatches of a new palette.
     */
    private static final int[] DEFAULTS = PaletteCreatorActivity.defaultColors;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The palette's CursorLoader queries on the calling thread, so each start is done once the looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // commit writes synchronously, so the author is stored before any activity reads it; every
        // "by Ann" subtitle depends on it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("creator_author", "Ann").commit();
    }

    /**
     * Returns the new row id parsed from the insert URI. Category and favourite go in as strings,
     * which is why selections below compare against quoted values such as category = '3'.
     */
    private long insert(String title, String author, String colors, int category) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("author", author);
        v.put("color_values", colors);
        v.put("category", String.valueOf(category));
        v.put("favourite", "false");
        return ContentUris.parseId(context.getContentResolver().insert(URI, v));
    }

    /** Title, author and colours of each row matching the selection, one "title|author|colors" each. */
    private String rows(String selection, String... args) {
        StringBuilder s = new StringBuilder();
        // Sorting by _id keeps rows in insertion order, so the expected strings list them oldest
        // first; an empty match returns "".
        Cursor c = context.getContentResolver().query(URI, null, selection, args, "_id");
        while (c.moveToNext()) {
            s.append(c.getString(c.getColumnIndexOrThrow("title"))).append('|')
                    .append(c.getString(c.getColumnIndexOrThrow("author"))).append('|')
                    .append(c.getString(c.getColumnIndexOrThrow("color_values"))).append(';');
        }
        c.close();
        return s.toString();
    }

    /**
     * setClass points any intent at the activity. setup runs the lifecycle to resumed, and the
     * idle drains the looper so the loaded palette is applied before the caller reads the views.
     */
    private ActivityController<PaletteCreatorActivity> controller(Intent intent) {
        ActivityController<PaletteCreatorActivity> c = Robolectric.buildActivity(PaletteCreatorActivity.class,
                intent.setClass(context, PaletteCreatorActivity.class)).setup();
        idle();
        return c;
    }

    private PaletteCreatorActivity start(Intent intent) {
        return controller(intent).get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int[] colors(PaletteCreatorActivity a) {
        // Returns the activity's own array rather than a copy, so tests clone it before making
        // further changes they want to compare against.
        return ReflectionHelpers.getField(a, "colors");
    }

    private static String shown(PaletteCreatorActivity a) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // For example "My palette #3 / by Ann" for a new palette when two palettes already exist.
        return toolbar.getTitle() + " / " + toolbar.getSubtitle();
    }

    /**
     * As these tests use the panel, child 0 opens the size dialog, 1 undoes, 2 randomizes all
     * colours, 3 opens the details dialog and 4 saves.
     */
    private static void click(PaletteCreatorActivity a, int panelIndex) {
        ((ViewGroup) a.findViewById(R.id.bottomPanel)).getChildAt(panelIndex).performClick();
        idle();
    }

    private static int visibleSwatches(PaletteCreatorActivity a) {
        ViewGroup swatches = a.findViewById(R.id.colorswatches);
        int n = 0;
        for (int i = 0; i < swatches.getChildCount(); i++) {
            // Both INVISIBLE and GONE swatches count as hidden.
            n += swatches.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    private static void tap(View view, float x, float y) {
        // A tap is a drag whose end point equals its start point.
        drag(view, x, y, x, y);
    }

    private static void drag(View view, float x, float y, float toX, float toY) {
        // All three events share the down time t, with the move and up events 5 and 10 ms later,
        // so the view sees one gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void newPaletteIsNumberedAndSavedInCategory3ThenLibrary() {
        // Two palettes already in category 3 make the new one "#3"; tests that insert nothing get
        // "#1".
        insert("One", "Ann", "112233", 3);
        insert("Two", "Ann", "112233", 3);
        ActivityController<PaletteCreatorActivity> controller = controller(new Intent());
        // Delivers window focus before the toolbar's text colours are checked.
        controller.windowFocusChanged(true);
        PaletteCreatorActivity a = controller.get();
        assertEquals("My palette #3 / by Ann", shown(a));
        assertEquals(5, visibleSwatches(a));
        // Title and subtitle are light on the black toolbar.
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        int texts = 0;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                assertTrue(Color.luminance(((TextView) toolbar.getChildAt(i)).getCurrentTextColor()) > 0.5f);
                texts++;
            }
        }
        // Exactly two TextViews, the title and the subtitle, must be found and be light.
        assertEquals(2, texts);

        click(a, 4);
        // Builds the expected colour string with the model's own formatting, so the test does not
        // depend on its format.
        String defaults = new Palette("", "", DEFAULTS).getColorString();
        // Saving appends a row in category 3 and leaves the two existing rows unchanged.
        assertEquals("One|Ann|112233;Two|Ann|112233;My palette #3|Ann|" + defaults + ";", rows("category = '3'"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        // After saving, the library opens on the category the palette was saved in.
        assertEquals(3, next.getIntExtra("com.obvemex.wallpaper.CATEGORY", -1));
    }

    @Test
    public void existingPaletteKeepsItsAuthorAndSaveReplacesIt() {
        // Stored colours are hex values joined by ':'; three of them give three visible swatches.
        long id = insert("Mine", "Bob", "102030:FFFFFF:304050", 3);
        PaletteCreatorActivity a = start(new Intent().putExtra("com.obvemex.wallpaper.ID", (int) id));
        assertEquals("Mine / by Bob", shown(a));
        assertEquals(3, visibleSwatches(a));

        // Changes the selected colour; saving then overwrites the same row, so category 3 still
        // holds one row, keeping the title Mine and author Bob.
        a.randomizeColor(null);
        click(a, 4);
        assertEquals("Mine|Bob|" + new Palette("", "", colors(a)).getColorString() + ";", rows("category = '3'"));
    }

    @Test
    public void editCopyTakesCreatorsAuthorAndSaveInsertsInCategory3() {
        // The source row is in category 0, and EDIT_COPY makes the activity treat it as a copy,
        // titled "Copy of Sea" with the creator's stored author.
        long id = insert("Sea", "Zed", "102030:304050", 0);
        PaletteCreatorActivity a = start(new Intent().putExtra("com.obvemex.wallpaper.ID", (int) id)
                .putExtra("com.obvemex.wallpaper.EDIT_COPY", true));
        assertEquals("Copy of Sea / by Ann", shown(a));

        click(a, 4);
        // The original row keeps its title, author and colours.
        assertEquals("Sea|Zed|102030:304050;", rows("_id = ?", String.valueOf(id)));
        // The copy is inserted as a new category-3 row with author Ann.
        assertEquals("Copy of Sea|Ann|102030:304050;", rows("category = '3'"));
    }

    @Test
    public void shareLinkOpensAsCopyAndBadLinkAsNewPalette() throws Exception {
        int[] colors = {0xFF112233, 0xFF445566};
        String link = ShareUtils.toShareLink(new Palette("Dawn", "Eve", colors));
        // A valid share link opens as a copy of the shared palette, with its two colours and two
        // visible swatches.
        PaletteCreatorActivity a = start(new Intent().putExtra("com.obvemex.wallpaper.PALETTE", link));
        assertEquals("Copy of Dawn / by Ann", shown(a));
        assertArrayEquals(colors, colors(a));
        assertEquals(2, visibleSwatches(a));

        // An unreadable link falls back to a new palette; nothing was inserted, so it is numbered
        // 1.
        a = start(new Intent().putExtra("com.obvemex.wallpaper.PALETTE", "obvemex://bad"));
        assertEquals("My palette #1 / by Ann", shown(a));
    }

    @Test
    public void swatchAndPickerSetOneColourAndUndoTakesEachChangeBack() {
        PaletteCreatorActivity a = start(new Intent());
        ToggleButton swatch4 = a.findViewById(R.id.swatch4);
        // Selecting swatch4 unchecks the others, and index 4 becomes the colour that the picker
        // edits.
        swatch4.performClick();
        assertTrue(swatch4.isChecked());
        assertFalse(((ToggleButton) a.findViewById(R.id.swatch2)).isChecked());

        View picker = a.findViewById(R.id.colorPicker);
        tap(picker, picker.getWidth() / 2f, picker.getHeight() / 2f);
        tap(picker, picker.getWidth() / 2f, picker.getHeight() / 2f);
        int[] c = colors(a).clone();
        assertNotEquals(DEFAULTS[4], c[4]);
        // Only index 4 changed; indexes 0 to 3 still hold their defaults.
        assertArrayEquals(java.util.Arrays.copyOf(DEFAULTS, 4), java.util.Arrays.copyOf(c, 4));
        // A drag that starts outside the ring and the panel changes nothing.
        drag(picker, 1, 1, picker.getWidth() * 0.6f, picker.getHeight() * 0.6f);
        assertArrayEquals(c, colors(a));

        a.randomizeAllColors();
        // The first undo takes back the randomize, restoring the picker result c; the second
        // returns to the defaults.
        click(a, 1);
        assertArrayEquals(c, colors(a));
        click(a, 1);
        assertArrayEquals(DEFAULTS, colors(a));
    }

    @Test
    public void randomizeOneChangesTheSelectedColourAndRandomizeAllEvery() {
        PaletteCreatorActivity a = start(new Intent());
        // Randomizes only the selected colour. Nothing was chosen, so only index 2 changes, which
        // shows index 2 is selected at start; the new colour is fully opaque.
        a.findViewById(R.id.cornerButton1).performClick();
        int[] c = colors(a).clone();
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 2, c[i] != DEFAULTS[i]);
        }
        assertEquals(0xFF, Color.alpha(c[2]));

        // Randomizing all changes every one of the five colours.
        click(a, 2);
        for (int i = 0; i < 5; i++) {
            assertNotEquals(c[i], colors(a)[i]);
        }
    }

    @Test
    public void interpolateBlendsTheInnerColoursAndInterpolationModeRecolours() {
        long id = insert("Mine", "Bob", "102030:FFFFFF:304050", 3);
        PaletteCreatorActivity a = start(new Intent().putExtra("com.obvemex.wallpaper.ID", (int) id));
        a.findViewById(R.id.cornerButton3).performClick();
        // Interpolating replaces the middle colour with the channel-wise midpoint of its
        // neighbours: 0x10 and 0x30 give 0x20, 0x20 and 0x40 give 0x30, and 0x30 and 0x50 give
        // 0x40, so 0xFFFFFF becomes 0x203040.
        assertArrayEquals(new int[]{0xFF102030, 0xFF203040, 0xFF304050}, colors(a));

        a = start(new Intent());
        // Toggles interpolation mode on, as the toast reports.
        a.findViewById(R.id.cornerButton4).performClick();
        assertEquals("Interpolate: on", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.cornerButton1).performClick();
        int[] c = colors(a);
        assertNotEquals(DEFAULTS[1], c[1]);
        // With the mode on, randomizing index 2 recolours its neighbours too, so c[1] changes. The
        // result is unchanged by recolorPalette(c, 2), which means the array is already the
        // gradient built around index 2.
        assertArrayEquals(ShareUtils.recolorPalette(c, 2), c);
    }

    @Test
    public void sizeDialogCutsAndRefillsWithDefaults() {
        PaletteCreatorActivity a = start(new Intent());
        click(a, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.size_buttons)).getChildAt(1).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Shrinking keeps the leading colours and hides the rest; the dialog closes after the
        // choice.
        assertArrayEquals(new int[]{DEFAULTS[0], DEFAULTS[1]}, colors(a));
        assertEquals(2, visibleSwatches(a));

        click(a, 0);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.size_buttons)).getChildAt(4).performClick();
        // Growing back fills the new slots from the defaults.
        assertArrayEquals(DEFAULTS, colors(a));
        assertEquals(5, visibleSwatches(a));
    }

    @Test
    public void hexDialogTakesSixDigitsOnly() {
        PaletteCreatorActivity a = start(new Intent());
        a.findViewById(R.id.cornerButton2).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText hex = dialog.findViewById(R.id.edithex);
        // The dialog opens on the selected colour, index 2, as six hex digits without alpha.
        assertEquals("99CC00", hex.getText().toString());

        // Deleting one digit leaves five; accept then shows the too-short toast and keeps the
        // dialog open.
        dialog.findViewById(R.id.hex_back).performClick();
        dialog.findViewById(R.id.accept_button).performClick();
        assertEquals(a.getString(R.string.hex_short_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The fourth key of the fourth row appends a digit, giving six again. The stored
        // 0xFF99CC0F shows the key entered F and that an opaque alpha is added.
        TableRow last = (TableRow) ((TableLayout) dialog.findViewById(R.id.keytable)).getChildAt(3);
        last.getChildAt(3).performClick();
        dialog.findViewById(R.id.accept_button).performClick();
        idle();
        assertEquals(0xFF99CC0F, colors(a)[2]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void detailsDialogNeedsTitleAndAuthorAndRemembersTheAuthor() {
        PaletteCreatorActivity a = start(new Intent());
        click(a, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.creator_dialog_title);
        EditText author = dialog.findViewById(R.id.creator_dialog_author);
        // The title field is prefilled with the current title.
        assertEquals("My palette #1", title.getText().toString());

        title.setText("");
        // An empty title is refused with a toast.
        dialog.findViewById(R.id.accept_button).performClick();
        assertEquals(a.getString(R.string.details_dialog_empty), ShadowToast.getTextOfLatestToast());

        title.setText("Rain");
        author.setText("Kim");
        dialog.findViewById(R.id.accept_button).performClick();
        idle();
        assertEquals("Rain / by Kim", shown(a));
        // The accepted author is written back to the same preference key that setUp filled, so
        // later palettes default to it.
        assertEquals("Kim", PreferenceManager.getDefaultSharedPreferences(a).getString("creator_author", null));
    }
}
