/*
 * Hosts a ViewPager whose pages and titles come from the library_pages string array. Positions
 * below 4 build a LibraryFragment with a "category" argument equal to the position, and every
 * later position builds one with "favorite" set to true. On a first creation the activity opens
 * the page named by the CATEGORY extra and clears the share-image cache. If the intent carries
 * data, it also hands that data string to PaletteCreatorActivity as the PALETTE extra.
 * sharePalette and deletePalette show their dialogs on the support fragment manager.
 */
package com.obvemex.wallpaper.free;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.obvemex.wallpaper.free.model.Palette;
import com.obvemex.wallpaper.free.ui.DeleteConfirmDialog;
import com.obvemex.wallpaper.free.ui.LibraryFragment;
import com.obvemex.wallpaper.free.ui.PaletteCreatorActivity;
import com.obvemex.wallpaper.free.ui.ShareCodeDialog;
import com.obvemex.wallpaper.free.util.CacheCleaner;

/**
 * Pages of palettes: categories 0 to 3, then the favourites. An opened obvemex: link goes on to
 * the palette creator.
 */
public class LibraryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The array length is the page count. With five titles, positions 0 to 3 are categories
        // and position 4 is favourites; any further title would add another favourites page.
        final String[] titles = getResources().getStringArray(R.array.library_pages);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for
        // that position, so the arguments set here are read only when a page is first made.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                // For example, position 2 gets category 2, and position 4 gets favorite and no
                // category key.
                if (position < 4) {
                    args.putInt("category", position);
                } else {
                    args.putBoolean("favorite", true);
                }
                Fragment fragment = new LibraryFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // After a recreation the pager and fragments restore themselves, and the intent's link is
        // not sent to the creator a second time.
        if (savedInstanceState == null) {
            // The default of 0 opens the first page when the extra is absent.
            pager.setCurrentItem(getIntent().getIntExtra("com.obvemex.wallpaper.CATEGORY", 0));
            // No share image is being read while the library starts, so old ones can go.
            CacheCleaner.clearCache(this);
            // The data string goes on unparsed, exactly as it arrived in the intent.
            if (getIntent().getData() != null) {
                startActivity(new Intent(this, PaletteCreatorActivity.class)
                        .putExtra("com.obvemex.wallpaper.PALETTE", getIntent().getDataString()));
            }
        }
    }

    /**
     * Returning true makes the single added item show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The creator started with no extras makes a new palette.
        menu.add(R.string.library_new_palette).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(LibraryActivity.this, PaletteCreatorActivity.class));
                return true;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    /**
     * The dialog is added with a null tag, so it can only be looked up by its type.
     */
    public void sharePalette(Palette palette) {
        ShareCodeDialog.newInstance(palette).show(getSupportFragmentManager(), null);
    }

    /**
     * The dialog receives only the id and the title, not the Palette object.
     */
    public void deletePalette(Palette palette) {
        // The library rows carry the row _id in votes.
        DeleteConfirmDialog.newInstance(palette.getVotes(), palette.getTitle()).show(getSupportFragmentManager(), null);
    }
}
