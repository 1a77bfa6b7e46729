/*
 * Lets the user pick a wallpaper texture from a list of patterns, each tinted with two colours
 * from the given palette. A tap writes the position to the texture_pref shared preference and
 * closes the dialog. When the dialog is locked, 0 is stored instead and the host SettingsActivity
 * is asked to show its premium dialog. onResume reads the same preference into selectedTexture,
 * which marks the current choice with a green dot.
 */
package com.obvemex.wallpaper.free.ui;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.ui.settings.SettingsActivity;

import java.util.Random;

public class PatternPickerDialog extends DialogFragment {

    private SharedPreferences prefs;
    private int selectedTexture;

    public static PatternPickerDialog newInstance(boolean isLocked, int[] colors) {
        PatternPickerDialog frag = new PatternPickerDialog();
        Bundle args = new Bundle();
        args.putBoolean("locked", isLocked);
        args.putIntArray("colors", colors);
        frag.setArguments(args);
        return frag;
    }

    public boolean isLocked() {
        // Defaults to locked when the argument is missing, so only an explicit false unlocks the
        // patterns.
        return getArguments().getBoolean("locked", true);
    }

    public int[] getColors() {
        return getArguments().getIntArray("colors");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_library_pattern, container, false);

        ListView list = (ListView) v.findViewById(R.id.listview);
        list.setAdapter(new PatternAdapter(getColors()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A locked dialog stores 0, the flat colour entry, whichever row was tapped; for
                // example, tapping row 5 while locked stores 0.
                int newTexture = isLocked() ? 0 : position;
                prefs.edit().putInt("texture_pref", newTexture).apply();

                if (isLocked()) {
                    ((SettingsActivity) getActivity()).showPremiumDialog();
                }

                // dismissAllowingStateLoss closes the dialog even if the activity has already
                // saved its state.
                dismissAllowingStateLoss();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read each time the dialog resumes; getView compares every position against it to place
        // the green dot.
        selectedTexture = prefs.getInt("texture_pref", 0);
    }

    /***
     * Pattern adapter
     **/

    class PatternAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Random random;
        private int[] colors;

        /**
         * drawableIds and patternNames are parallel arrays of 14 entries that the same position
         * indexes. getCount uses the drawable array's length, so the two must stay the same
         * length.
         */
        private int[] drawableIds = {R.drawable.white,R.drawable.gradient0, R.drawable.check0,R.drawable.check2, R.drawable.grid0, R.drawable.grungy0, R.drawable.mosaic0, R.drawable.hexagon1, R.drawable.hexagon2, R.drawable.circles, R.drawable.triangles, R.drawable.rectangles1, R.drawable.camo, R.drawable.stripes};
        private String[] patternNames = {"Flat color", "Gradient", "Chessboard", "Check","Pixel Grid", "Good Old Nexus", "Mosaic", "Hexagon #1", "Hexagon #2", "Spotty", "Triangles", "Rectangles", "Camouflage", "Thin stripes" };

        public PatternAdapter(int[] colors) {
            super();

            this.random = new Random();
            this.inflater = LayoutInflater.from(getActivity());
            this.colors = colors;
        }

        @Override
        public int getCount() {
            return drawableIds.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The drawable resource id serves as the row id.
            return drawableIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int from, to;

            // Tint colours are chosen on every call. Fewer than two palette colours fall back to
            // white and black, and exactly two are used in order. With more, two distinct ones are
            // picked at random, so the choice can differ each time a row is drawn.
            switch (colors.length) {
                case 0:
                    from = Color.WHITE;
                    to = Color.BLACK;
                    break;
                case 1:
                    from = Color.WHITE;
                    to = Color.BLACK;
                    break;
                case 2:
                    from = colors[0];
                    to = colors[1];
                    break;

                default:
                    // always two random different colors
                    int a = random.nextInt(colors.length), b = random.nextInt(colors.length);
                    // Redraws b until it differs from a; with at least three colours each draw
                    // differs with probability of at least two thirds, so the loop ends quickly.
                    while(a == b) {
                        b = random.nextInt(colors.length);
                    }
                    from = colors[a];
                    to = colors[b];
                    break;

            }

            PatternViewHolder holder = new PatternViewHolder();

            // The colour filter is applied only when a row view is first inflated, so a recycled
            // view keeps the tint it was created with and the colours picked for it go unused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_library_pattern, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.picture = (ImageView) convertView.findViewById(R.id.picture);
                holder.picture.setColorFilter(createColorFilter(from, to));
                holder.padlock = (ImageView) convertView.findViewById(R.id.padlock);
                holder.greenDot = (ImageView) convertView.findViewById(R.id.green_dot);
                convertView.setTag(holder);
            } else {
                holder = (PatternViewHolder) convertView.getTag();
            }

            holder.greenDot.setVisibility(position == selectedTexture ? View.VISIBLE : View.GONE);
            // While locked, the padlock shows on every pattern except flat colour at position 0.
            holder.padlock.setVisibility((position == 0 || !isLocked()) ? View.GONE : View.VISIBLE);
            holder.title.setText(patternNames[position]);

            holder.picture.setImageResource(drawableIds[position]);

            return convertView;
        }

        /**
         * Per channel the output is pixel * (from - to) / 255 + to, so a white source pixel
         * becomes the from colour and a black one the to colour. For example, red with from 200
         * and to 50 maps 255 to 150 + 50 = 200 and 0 to 50. Alpha passes through unchanged.
         */
        private ColorFilter createColorFilter(int from, int to) {
            float[] matrix = new float[] {
                    (Color.red(from) / 255.f - Color.red(to) / 255.f), 0, 0, 0, Color.red(to),
                    0, (Color.green(from) / 255.f - Color.green(to) / 255.f), 0, 0, Color.green(to),
                    0, 0, (Color.blue(from) / 255.f - Color.blue(to) / 255.f), 0, Color.blue(to),
                    0, 0, 0, 1, 0
            };

            return new ColorMatrixColorFilter(matrix);
        }

        /**
         * Holds a row's child views on the row through setTag, so a recycled row skips the
         * findViewById lookups.
         */
        private class PatternViewHolder {
            TextView title;
            ImageView picture;
            ImageView padlock;
            ImageView greenDot;
        }
    }

}
