/*
 * Robolectric tests that drive LibraryActivity through its pager pages, rows, menu, dialogs and
 * incoming links. Loaders deliver their rows later, so waitFor repeatedly drains the main looper
 * until a condition holds, and list and layout force a fixed-size layout so the RecyclerView has
 * child rows to search. Pages are looked up by the tags FragmentPagerAdapter gives its fragments.
 * The row, empty-text and share helpers return the view, text or intent each assertion checks.
 */
package com.obvemex.wallpaper.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvemex.wallpaper.free.model.Palette;
import com.obvemex.wallpaper.free.ui.DeleteConfirmDialog;
import com.obvemex.wallpaper.free.ui.LibraryAdapter;
import com.obvemex.wallpaper.free.ui.PaletteCreatorActivity;
import com.obvemex.wallpaper.free.ui.ShareCodeDialog;
import com.obvemex.wallpaper.free.util.ShareUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    /**
     * The palette names the tests expect on page 0, in row order; the row count must equal the
     * array length.
     */
    private final String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.colorThemeNames);

    /**
     * Polls up to 500 times, 10 ms apart, about five seconds in all. The final assert fails the
     * test on a timeout instead of letting it go on with stale views.
     */
    private static void waitFor(BooleanSupplier ready) throws InterruptedException {
        for (int i = 0; i < 500 && !ready.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs pending main-thread tasks, such as loader results posted from a background
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ready.getAsBoolean());
    }

    private static LibraryActivity start(int category) {
        // setup() takes the activity through create, start and resume, so onCreate reads the
        // CATEGORY extra from this intent.
        return Robolectric.buildActivity(LibraryActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LibraryActivity.class).putExtra("com.obvemex.wallpaper.CATEGORY", category)).setup().get();
    }

    private static View pageView(LibraryActivity activity, int page) {
        // FragmentPagerAdapter tags each fragment "android:switcher:<pager id>:<position>". The
        // result is null for a page the pager has not made yet.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return f == null ? null : f.getView();
    }

    /** The page's list once it holds count rows, laid out. */
    private static RecyclerView list(final LibraryActivity activity, final int page, final int count) throws Exception {
        // The adapter is only read once the page has a view, so the wait covers both the fragment
        // being made and its loader delivering count rows.
        waitFor(() -> pageView(activity, page) != null && ((RecyclerView) pageView(activity, page)
                .findViewById(R.id.recyclerView)).getAdapter().getItemCount() == count);
        return layout(pageView(activity, page).findViewById(R.id.recyclerView));
    }

    private static RecyclerView layout(RecyclerView list) {
        // Measuring exactly 1000 by 8000 pixels and laying out makes the RecyclerView attach row
        // views. Only attached children are searched later, so a row placed past 8000 pixels would
        // not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        return list;
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.titleView)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Failing with the title names the row that was missing.
        throw new AssertionError(title);
    }

    private static String emptyText(final LibraryActivity activity, final int page) throws Exception {
        // The empty view is shown only once the loader has delivered no rows, so the wait also
        // waits for the load.
        waitFor(() -> pageView(activity, page) != null
                && pageView(activity, page).findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        return ((TextView) ((ViewGroup) pageView(activity, page).findViewById(R.id.empty)).getChildAt(0)).getText().toString();
    }

    @Test
    public void pagesListPalettesOpenedOnTheCategory() throws Exception {
        // Opening on category 1 checks that the CATEGORY extra picks the page.
        LibraryActivity activity = start(1);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        String[] special = activity.getResources().getStringArray(R.array.specialThemeNames);
        // Page 1 lists the special themes. Page 0, its neighbour, is made too, which lets the next
        // line read it.
        RecyclerView list = list(activity, 1, special.length);
        row(list, special[0]);
        row(list(activity, 0, names.length), names[names.length - 1]);
        assertEquals(View.GONE, pageView(activity, 1).findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void emptyPagesShowTheirText() throws Exception {
        // Opening on page 3 also makes pages 2 and 4, its neighbours, so all three empty pages can
        // be read.
        LibraryActivity activity = start(3);
        assertEquals(activity.getString(R.string.library_empty_received), emptyText(activity, 2));
        assertEquals(activity.getString(R.string.library_empty_user), emptyText(activity, 3));
        assertEquals(activity.getString(R.string.library_empty_favorites), emptyText(activity, 4));
    }

    @Test
    public void choosingMovesTheDotAndSetsThePalette() throws Exception {
        LibraryActivity activity = start(0);
        RecyclerView list = list(activity, 0, names.length);
        // The first built-in palette is marked as current before any click.
        assertEquals(View.VISIBLE, row(list, names[0]).findViewById(R.id.greenDotView).getVisibility());
        row(list, names[1]).performClick();
        // Fetched again after the click, because the rows are rebound when the choice changes.
        list = list(activity, 0, names.length);
        assertEquals(View.GONE, row(list, names[0]).findViewById(R.id.greenDotView).getVisibility());
        assertEquals(View.VISIBLE, row(list, names[1]).findViewById(R.id.greenDotView).getVisibility());
        // The choice is stored, not only shown; a fresh PaletteManager reads it back.
        assertEquals(names[1], new PaletteManager(activity).getCurrentPalette().getTitle());

        // The page beside it, kept alive by the pager, no longer marks the palette chosen before.
        String[] special = activity.getResources().getStringArray(R.array.specialThemeNames);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Choosing a palette on page 1 must also clear the mark on page 0, which the pager still
        // holds.
        row(list(activity, 1, special.length), special[0]).performClick();
        waitFor(() -> row(layout(pageView(activity, 0).findViewById(R.id.recyclerView)), names[1])
                .findViewById(R.id.greenDotView).getVisibility() == View.GONE);
    }

    @Test
    public void aStripRenderedAfterItsRowWasReboundIsNotDrawnOnIt() {
        LibraryActivity activity = start(0);
        List<Runnable> renders = new ArrayList<>();
        // AsyncTask work is captured instead of run, so the test decides when each strip finishes.
        ShadowPausedAsyncTask.overrideExecutor(renders::add);
        // A new adapter not attached to any list, driven only through its holder.
        LibraryAdapter adapter = new LibraryAdapter(activity, 0);
        LibraryAdapter.RowHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        Palette red = new Palette("Red", "A", new int[]{Color.RED});
        // Votes act as the cache key, so red's bitmap is stored under 1 and blue's under 2.
        red.setVotes(1);
        Palette blue = new Palette("Blue", "A", new int[]{Color.BLUE});
        blue.setVotes(2);
        holder.bind(red);
        // Red's strip is rendered and cached while the row still shows red.
        render(renders);
        holder.bind(blue);
        // Rebinding to red takes the cached bitmap, while blue's render is still pending.
        holder.bind(red);
        // Blue's strip finishes while the row shows red's cached one.
        render(renders);
        // The cache is private, so it is read through reflection.
        Map<Integer, Bitmap> cache = ReflectionHelpers.getField(adapter, "bitmapCache");
        // assertSame checks for the very same cached bitmap, not an equal one drawn by blue's late
        // render.
        assertSame(cache.get(1), ((BitmapDrawable) holder.itemView.findViewById(R.id.bgView).getBackground()).getBitmap());
    }

    /**
     * Runs every captured task, then idles the main looper so each task's result reaches the
     * views.
     */
    private static void render(List<Runnable> renders) {
        for (Runnable render : renders) {
            render.run();
        }
        // Cleared so the next call does not run the same work again.
        renders.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newPaletteActionStartsTheCreatorWithNoExtras() throws Exception {
        LibraryActivity activity = start(3);
        // Waits a second so the toolbar menu, built from onCreateOptionsMenu, has its item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(1, menu.size());
        assertEquals(activity.getString(R.string.library_new_palette), menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaletteCreatorActivity.class.getName(), started.getComponent().getClassName());
        // getExtras() is null only when the intent has no extras at all, not merely an empty
        // bundle.
        assertNull(started.getExtras());
    }

    @Test
    public void favouriteToggleOptionsAndEditCopy() throws Exception {
        LibraryActivity activity = start(0);
        View first = row(list(activity, 0, names.length), names[0]);
        // Marking the first palette as a favourite should put it on page 4.
        first.findViewById(R.id.favCheckbox).performClick();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(4);
        // Page 4 must show just that one row.
        row(list(activity, 4, 1), names[0]);

        // Found again, since moving between pages may have rebound the row views.
        first = row(list(activity, 0, names.length), names[0]);
        first.findViewById(R.id.optionsCheckbox).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.optionsView).getVisibility());
        // Built-in palettes have no discard button, and their edit button makes a copy.
        assertEquals(View.GONE, first.findViewById(R.id.discardButton).getVisibility());
        Button edit = first.findViewById(R.id.editButton);
        assertEquals(activity.getString(R.string.library_list_edit_copy), edit.getText().toString());
        edit.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaletteCreatorActivity.class.getName(), started.getComponent().getClassName());
        // The first built-in palette has row id 1, which is passed on as the ID extra.
        assertEquals(1, started.getIntExtra("com.obvemex.wallpaper.ID", -1));
        assertTrue(started.getBooleanExtra("com.obvemex.wallpaper.EDIT_COPY", false));
    }

    @Test
    public void ownPalettesAreEditedAndDeletedAfterConfirmation() throws Exception {
        // Inserted through the provider before the activity starts, so the category 3 loader sees
        // the row on its first query.
        new PaletteDao(RuntimeEnvironment.getApplication()).insertPalette(
                RuntimeEnvironment.getApplication().getContentResolver(), new Palette("Mine", "Me", new int[]{Color.RED}), 3);
        LibraryActivity activity = start(3);
        View mine = row(list(activity, 3, 1), "Mine");
        Button edit = mine.findViewById(R.id.editButton);
        assertEquals(activity.getString(R.string.library_list_edit), edit.getText().toString());
        edit.performClick();
        // An own palette is edited in place, so the creator gets no EDIT_COPY extra.
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("com.obvemex.wallpaper.EDIT_COPY"));

        assertEquals(View.VISIBLE, mine.findViewById(R.id.discardButton).getVisibility());
        mine.findViewById(R.id.discardButton).performClick();
        // Lets the dialog fragment transaction run before the fragment list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DeleteConfirmDialog).findFirst().get();
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Page 3 shows its empty text only after the confirmed delete removed the row and the
        // loader reloaded.
        assertEquals(activity.getString(R.string.library_empty_user), emptyText(activity, 3));
    }

    /**
     * Opens the share dialog, ticks the include-link box when asked, presses the given button, and
     * returns the intent that the started chooser wraps in EXTRA_INTENT.
     */
    private Intent share(LibraryActivity activity, Palette palette, int button, boolean link) {
        activity.sharePalette(palette);
        shadowOf(Looper.getMainLooper()).idle();
        ShareCodeDialog dialog = (ShareCodeDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ShareCodeDialog).findFirst().get();
        if (link) {
            dialog.getDialog().findViewById(R.id.include_link_checkbox).performClick();
        }
        dialog.getDialog().findViewById(button).performClick();
        // Lets the button's click handler finish, so the chooser has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharesAsTextOrQrImage() throws Exception {
        LibraryActivity activity = start(0);
        Palette palette = new Palette("Sea Sky", "Ann", new int[]{Color.RED, Color.BLUE});
        String link = ShareUtils.toShareLink(palette);
        String download = activity.getString(R.string.download_link);

        Intent text = share(activity, palette, R.id.share_code_button, false);
        assertEquals("text/plain", text.getType());
        // A text share begins with the palette's share link. The download link is added only when
        // the box is ticked, as the next two checks show.
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith(link));
        assertFalse(text.getStringExtra(Intent.EXTRA_TEXT).contains(download));
        assertTrue(share(activity, palette, R.id.share_code_button, true).getStringExtra(Intent.EXTRA_TEXT).contains(download));

        Intent image = share(activity, palette, R.id.share_showcase_button, false);
        assertEquals("image/png", image.getType());
        File file = new File(((Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The image name follows the title: "Sea Sky" becomes "sea_sky", and
        // "_for_obvemex_lwp.png" is appended in the cache directory.
        assertEquals(new File(activity.getCacheDir(), "sea_sky_for_obvemex_lwp.png"), file);
        assertTrue(file.length() > 0);
    }

    @Test
    public void shareLinkGoesToTheCreatorAndOldImagesGo() throws Exception {
        // A stale share image in the cache, which must be gone once the library starts.
        File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old_for_obvemex_lwp.png");
        assertTrue(old.createNewFile());
        String link = ShareUtils.toShareLink(new Palette("T", "A", new int[]{Color.RED}));
        // A VIEW intent carrying the link and no CATEGORY extra, the way an opened link arrives.
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaletteCreatorActivity.class.getName(), started.getComponent().getClassName());
        // The link reaches the creator unchanged, as the PALETTE extra.
        assertEquals(link, started.getStringExtra("com.obvemex.wallpaper.PALETTE"));
        assertFalse(old.exists());
    }
}
