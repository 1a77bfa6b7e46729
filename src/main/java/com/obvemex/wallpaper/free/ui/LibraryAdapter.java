/*
 * Shows stored palettes as cards in a RecyclerView. Each card has a colour-strip background, a
 * favourite toggle, a dot marking the current palette, and an options row that opens for edit,
 * share and delete. The fragment pushes a fresh list through setRows. bind wires each card and
 * renders its strip on a background AsyncTask, keeping the result in a 50-entry bitmap cache
 * shared by all holders. The cache is keyed by the palette's getVotes value. Favourite changes and
 * card taps write through the content provider or PaletteManager and call notifyChange on the
 * palette URI. Open options rows are remembered by key in expandedIds, so they survive view
 * recycling.
 */
package com.obvemex.wallpaper.free.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvemex.wallpaper.free.LibraryActivity;
import com.obvemex.wallpaper.free.PaletteManager;
import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.model.Palette;
import com.obvemex.wallpaper.free.util.Callbacks.PaletteListener;
import com.obvemex.wallpaper.free.util.ShareUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.RowHolder> {
    private ArrayList<Palette> rows;
    private PaletteManager store;
    private Uri paletteUri;

    /**
     * Keys of palettes whose options row is open; bind reads it to restore the open or closed
     * state when a holder is reused for another palette.
     */
    private Set expandedIds;
    /**
     * Category of the page this adapter serves, -1 when unfiltered; it only decides whether the
     * discard button may appear.
     */
    private int category;
    private Context context;

    /**
     * Shared by every row and keyed by the palette key, so a strip is rendered once per palette
     * while it stays cached.
     */
    private Map<Integer, Bitmap> bitmapCache;

    private PaletteListener listener;

    public LibraryAdapter(Context context, int category) {
        this.store = new PaletteManager(context);
        this.rows = new ArrayList<Palette>();
        this.category = category;
        this.context = context;
        paletteUri = Uri.parse("content://com.obvemex.wallpaper.free.paletteprovider/palettes_v2");

        // Insertion-ordered map that drops its oldest entry when a put makes it exceed 50. For
        // example, adding the 51st strip removes the first one added, so at most 50 bitmaps are
        // held.
        this.bitmapCache = new LinkedHashMap<Integer, Bitmap>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest) {
                return this.size() > 50;
            }
        };
        this.expandedIds = new HashSet();
    }

    public void setListener(PaletteListener listener) {
        this.listener = listener;
    }

    public void setRows(ArrayList<Palette> rows) {
        // Copies the list so later changes to the caller's list don't alter what the adapter
        // shows, then redraws every row.
        this.rows = new ArrayList<>(rows);
        notifyDataSetChanged();
    }

    @Override
    public LibraryAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_library_row, parent, false);
        return new RowHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LibraryAdapter.RowHolder holder, int position) {
        holder.bind(rows.get(position));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Called from the fragment's onDestroyView to release the cached strips; any later bind just
     * renders them again.
     */
    public void clearCache() {
        if(bitmapCache != null) {
            bitmapCache.clear();
        }
    }


    public class RowHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final TextView titleView;
        private final TextView authorView;
        private final CheckBox favCheckbox;
        private final LinearLayout bgView;
        private final ImageView greenDotView;

        private final LinearLayout optionsView;
        private final CheckBox optionsCheckbox;

        private final Button editButton;
        private final Button shareButton;
        private final ImageButton discardButton;

        private final View discardLine;

        /**
         * Key of the palette this holder currently shows; the strip task compares against it to
         * skip drawing a result for a row that was rebound meanwhile.
         */
        private int boundKey;

        public RowHolder(View itemView) {
            super(itemView);

            this.cardView = (CardView) itemView.findViewById(R.id.cardView);
            this.titleView = (TextView) itemView.findViewById(R.id.titleView);
            this.authorView = (TextView) itemView.findViewById(R.id.authorView);
            this.favCheckbox = (CheckBox) itemView.findViewById(R.id.favCheckbox);
            this.bgView = (LinearLayout) itemView.findViewById(R.id.bgView);
            this.greenDotView = (ImageView) itemView.findViewById(R.id.greenDotView);

            this.optionsView = (LinearLayout) itemView.findViewById(R.id.optionsView);
            this.optionsCheckbox = (CheckBox) itemView.findViewById(R.id.optionsCheckbox);

            this.editButton = (Button) itemView.findViewById(R.id.editButton);
            this.shareButton = (Button) itemView.findViewById(R.id.shareButton);
            this.discardButton = (ImageButton) itemView.findViewById(R.id.discardButton);

            this.discardLine = itemView.findViewById(R.id.discardLine);
        }



        public void bind(final Palette palette) {
            // Set first so a strip task started for an earlier palette sees the change. getVotes
            // is the value the fragment reads from the _id column and is the key used throughout
            // this adapter.
            boundKey = palette.getVotes();
            titleView.setText(palette.getTitle());
            authorView.setText(palette.getAuthor());
            favCheckbox.setChecked(palette.isFavourite());

            favCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContentValues values = new ContentValues();
                    boolean isChecked = ((CheckBox) view).isChecked();

                    // Stored as the text true or false, matching the fragment's
                    // Boolean.parseBoolean read and its favourite LIKE true filter.
                    values.put("favourite", String.valueOf(isChecked));
                    String[] args = {String.valueOf(palette.getVotes())};
                    // Updates the row by its _id, then notifies observers of the palette URI, such
                    // as the favourites page.
                    context.getContentResolver().update(paletteUri, values, "_id LIKE ?", args);
                    context.getContentResolver().notifyChange(paletteUri, null, false);
                }
            });

            // Clears the previous palette's strip so a recycled card doesn't show the wrong
            // colours while the new strip renders.
            bgView.setBackgroundDrawable(null);
            // Fade in plus a slide up from twice the strip's height, decelerating sharply over two
            // seconds. It is started only when a strip arrives from a background render, never for
            // a cached strip.
            final PropertyValuesHolder pvhA =
                    PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
            final PropertyValuesHolder pvhY =
                    PropertyValuesHolder.ofFloat("translationY", bgView.getHeight()*2f, 0f);
            final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(cardView, pvhA, pvhY);
            animator.setInterpolator(new DecelerateInterpolator(10));
            animator.setDuration(2000);

            // Cache hit: the strip is drawn at once and bgView is set to full alpha and no offset.
            Bitmap cached = bitmapCache.get(palette.getVotes());
            if(cached != null) {
                BitmapDrawable drawable = new BitmapDrawable(cached);
                // Turning bitmap filtering off keeps the strip's colour boundaries sharp when the
                // bitmap is scaled to the view.
                drawable.setFilterBitmap(false);
                bgView.setBackgroundDrawable(drawable);
                bgView.setAlpha(1f);
                bgView.setTranslationY(0f);
            } else {
                class StripRenderTask extends AsyncTask {

                    /**
                     * Receives the int[][] given to execute and renders on a worker thread;
                     * onPostExecute then runs on the main thread, where the views may be changed.
                     */
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return renderStrip((int[][]) params);
                    }

                    @Override
                    protected void onPostExecute(Object bitmap) {
                        applyStrip((Bitmap)bitmap);
                    }

                    protected Bitmap renderStrip(int[]... params) {
                        return ShareUtils.createPaletteStrip(params[0]);
                    }

                    protected void applyStrip(Bitmap bitmap) {
                        // The strip is cached under the palette captured at bind time, so it is
                        // stored for the right row even if this holder has been rebound since; it
                        // is drawn only while the holder still shows that palette.
                        bitmapCache.put(palette.getVotes(), bitmap);
                        if (boundKey != palette.getVotes()) {
                            return;
                        }
                        BitmapDrawable drawable = new BitmapDrawable(bitmap);
                        drawable.setFilterBitmap(false);
                        bgView.setBackgroundDrawable(drawable);
                        animator.start();
                    }

                }

                // The int[][] itself becomes the varargs array, so doInBackground can cast it back
                // and params[0] is the palette's colour array.
                new StripRenderTask().execute(new int[][]{palette.getColors()});
            }

            // The dot marks the palette whose key PaletteManager holds as the current one.
            if(palette.getVotes() == store.getPaletteId()) {
                greenDotView.setVisibility(View.VISIBLE);
            } else {
                greenDotView.setVisibility(View.GONE);
            }

            // Discard appears only for category 2 or 3 palettes, and only on a page with a
            // category set. For example, a category 3 palette on the unfiltered page (-1) gets no
            // discard button.
            if ((palette.getCategory() == 3 || palette.getCategory() == 2) && category > -1) {
                discardButton.setVisibility(View.VISIBLE);
                discardLine.setVisibility(View.VISIBLE);
            } else {
                discardButton.setVisibility(View.GONE);
                discardLine.setVisibility(View.GONE);
            }

            // Palettes outside category 3 are edited as a copy; category 3 palettes open for
            // editing in place.
            final boolean editableCopy = palette.getCategory() != 3;

            editButton.setText(editableCopy ? R.string.library_list_edit_copy : R.string.library_list_edit);

            editButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, PaletteCreatorActivity.class);
                            // The creator receives the palette key, plus EDIT_COPY true when it
                            // should work on a copy.
                            intent.putExtra("com.obvemex.wallpaper.ID", palette.getVotes());
                            if (editableCopy) {
                                intent.putExtra("com.obvemex.wallpaper.EDIT_COPY", true);
                            }
                            context.startActivity(intent);
                        }
                    }
            );

            shareButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((LibraryActivity) context).sharePalette(palette);
                        }
                    }
            );
            discardButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((LibraryActivity) context).deletePalette(palette);
                        }
                    }
            );

            // Tapping a card makes its palette the current one in PaletteManager, redraws,
            // notifies, and then hands the palette to the listener if one is set.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    store.setPaletteId(palette.getVotes());
                    // A full refresh is needed because the green dot moves off another row, not
                    // just onto this one; the other pages reload, as the row may be on one of them.
                    notifyDataSetChanged();
                    context.getContentResolver().notifyChange(paletteUri, null, false);

                    if(listener != null) {
                        listener.onPaletteReady(palette);
                    }
                }
            });


            // The toggle animates the options row open or shut over 200 ms and records the state
            // in expandedIds, so it is restored on rebind.
            optionsCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean checked = ((CheckBox)view).isChecked();
                    if(checked) {
                        expand(optionsView, 200);
                        expandedIds.add(palette.getVotes());
                    } else {
                        collapse(optionsView, 200);
                        expandedIds.remove(palette.getVotes());
                    }
                }
            });

            // Applied without animation, so a reused holder shows the options state of the palette
            // it now holds, not of its previous one.
            boolean isExpanded = expandedIds.contains(palette.getVotes());
            optionsView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
            optionsCheckbox.setChecked(isExpanded);

        }

        /**
         * Measures the view's full height, starts it at 0 and grows it each frame to target times
         * elapsed fraction. For example, a 120 px target is 60 px at half time. On the last frame
         * the height becomes WRAP_CONTENT, so later content changes aren't clipped.
         */
        public void expand(final View v, long duration) {
            v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final int targetHeight = v.getMeasuredHeight();

            // Height 0 is set before making the view visible so the first frame doesn't flash at
            // full size.
            v.getLayoutParams().height = 0;
            v.setVisibility(View.VISIBLE);
            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    v.getLayoutParams().height = interpolatedTime == 1
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int)(targetHeight * interpolatedTime);
                    // requestLayout each frame makes the list re-measure, so cards below move with
                    // the change.
                    v.requestLayout();
                }

                // Tells the animation system that the view's bounds change during the run.
                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            a.setDuration(duration);
            v.startAnimation(a);
        }

        /**
         * Shrinks from the last measured height and hides the view at the end, where its height
         * goes back to WRAP_CONTENT so a rebind that shows it again shows it whole.
         */
        public void collapse(final View v, long duration) {
            // Starts from the last measured height. For example, 120 px shrinks to 120 - 30 = 90
            // px at a quarter of the duration.
            final int initialHeight = v.getMeasuredHeight();

            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if(interpolatedTime == 1){
                        v.setVisibility(View.GONE);
                        v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }else{
                        v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                        v.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            a.setDuration(duration);
            v.startAnimation(a);
        }

    }
}
