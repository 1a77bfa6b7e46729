/*
 * Shows one page of the palette library. It loads palettes from the content provider through a
 * CursorLoader, filtered to favourites, to one category, or not at all. Each cursor row becomes a
 * Palette, and the list goes to LibraryAdapter. The adapter and the delete dialog call
 * notifyChange on the same URI after they write. The page's arguments choose both the filter and
 * which empty-state view, if any, appears when no rows come back.
 */
package com.obvemex.wallpaper.free.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvemex.wallpaper.free.PaletteContract;
import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.model.Palette;
import com.obvemex.wallpaper.free.util.Callbacks.PaletteListener;

import java.util.ArrayList;

public class LibraryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, PaletteListener {
    protected RecyclerView recyclerView;
    protected LibraryAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;

    private int category;
    private boolean favorite;
    private LinearLayout emptyContainer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Category and favourite flag must be set before initLoader, since onCreateLoader reads
        // both to build the query.
        category = args.getInt("category", -1);
        favorite = args.getBoolean("favorite", false);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the adapter's cached strip bitmaps along with the view; the next onCreateView
        // builds a new adapter.
        adapter.clearCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_library, container, false);
        emptyContainer = (LinearLayout) v.findViewById(R.id.empty);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // onCreateView runs before onActivityCreated, so the category is read here for the adapter
        category = getArguments().getInt("category", -1);
        adapter = new LibraryAdapter(getActivity(), category);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri paletteUri = Uri.parse("content://com.obvemex.wallpaper.free.paletteprovider/palettes_v2");

        String selection = null;
        String[] selectionArgs = null;

        // The favourite filter takes precedence over the category; with neither, as on a category
        // -1 page, every palette loads. The favourite value is the text true, as the adapter
        // stores it.
        if (favorite) {
            selection = "favourite LIKE ?";
            selectionArgs = new String[]{String.valueOf(true)};
        } else if (category >= 0) {
            selection = "category LIKE ?";
            selectionArgs = new String[]{String.valueOf(category)};
        }

        // Rows come back sorted by the date column, oldest first.
        return new CursorLoader(
                getActivity(),
                paletteUri,
                PaletteContract.PaletteColumns.COLUMNS,
                selection,
                selectionArgs,
                "date ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor paletteCursor) {
        ArrayList<Palette> rows = new ArrayList<Palette>();

        // Each column is looked up by name for every row; getColumnIndexOrThrow throws if the
        // projection lacks one.
        if (paletteCursor.moveToFirst()) {
            while (!paletteCursor.isAfterLast()) {
                Palette p = new Palette();
                p.setTitle(paletteCursor.getString(paletteCursor.getColumnIndexOrThrow("title")));
                p.setAuthor(paletteCursor.getString(paletteCursor.getColumnIndexOrThrow("author")));
                p.setFavourite(Boolean.parseBoolean(paletteCursor.getString(paletteCursor.getColumnIndexOrThrow("favourite"))));
                p.setColorsFromString(paletteCursor.getString(paletteCursor.getColumnIndexOrThrow("color_values")));
                // The _id column goes into setVotes, which the adapter then uses as the palette
                // key for updates, caching and selection.
                p.setVotes(paletteCursor.getInt(paletteCursor.getColumnIndexOrThrow("_id")));
                p.setPaletteId(paletteCursor.getInt(paletteCursor.getColumnIndexOrThrow("paletteid")));
                p.setCategory(paletteCursor.getInt(paletteCursor.getColumnIndexOrThrow("category")));

                rows.add(p);
                paletteCursor.moveToNext();
            }
            adapter.setRows(rows);
            updateEmptyState(false);
        } else {
            // An empty result still replaces the rows, so a page whose last palette was deleted
            // clears its list and shows its empty view.
            adapter.setRows(rows);
            updateEmptyState(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    public void updateEmptyState(boolean isEmpty) {
        // The empty view is added once, while the container has no children. Favourite pages get
        // the favourites view and category pages above 1 get one; other pages get none, leaving
        // the container blank.
        if (emptyContainer.getChildCount() == 0) {
            if (favorite) {
                addFavoritesEmptyView(emptyContainer);
            } else if (category > 1) {
                addEmptyView(emptyContainer);
            }
        }
        emptyContainer.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    public void addEmptyView(View view) {
        // Category 2 uses the received layout; any other category reaching here uses the user
        // layout.
        int emptyLayout = R.layout.list_empty_user;
        switch (category) {
            case 2:
                emptyLayout = R.layout.list_empty_received;
                break;
        }
        // The view passed in is the empty container itself; findViewById matches a view's own id,
        // so the inflated view is added straight into it.
        View emptyView = getActivity().getLayoutInflater().inflate(emptyLayout, null);
        ((LinearLayout)view.findViewById(R.id.empty)).addView(emptyView);
    }

    public void addFavoritesEmptyView(View view) {
        View emptyView = getActivity().getLayoutInflater().inflate(R.layout.list_empty_favorites, null);
        ((LinearLayout)view.findViewById(R.id.empty)).addView(emptyView);
    }

    /**
     * Card taps need no action on this page; the adapter has already stored the selection before
     * calling here.
     */
    @Override
    public void onPaletteReady(final Palette p) {
    }
}
