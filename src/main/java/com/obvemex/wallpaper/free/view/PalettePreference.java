package com.obvemex.wallpaper.free.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvemex.wallpaper.free.R;

public class PalettePreference extends Preference {

    private TextView titleView;
    private TextView authorView;
    private LinearLayout listLayout;

    private String title;
    private String author;
    private Drawable preview;

    public PalettePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Update the contents of the views for this Preference when the settings have changed.
     */
    public void updateViews() {
        try {
            titleView.setText(this.title != null ? this.title : "");
            authorView.setText(this.author != null ? this.author : "");
            if (this.preview != null) {
                listLayout.setBackgroundDrawable(preview);
            }
        } catch (NullPointerException e) { // If this Preference has not been inflated yet
            e.printStackTrace();
        }
    }

    /** Set the data that will be used to populate the views in this preference **/
    public void setPalette(String title, String author, Drawable preview) {
        this.title = title;
        this.author = author;
        this.preview = preview;
        updateViews();
    }

    // Called when the view for this preference needs to be constructed
    @Override
    public View getView(View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        View view = inflater.inflate(R.layout.preference_image, null);

        // grab view elements that need to be updated and save them
        listLayout = (LinearLayout) view.findViewById(R.id.themelist_linearlayout);
        titleView = (TextView) view.findViewById(R.id.themelist_title);
        authorView = (TextView) view.findViewById(R.id.themelist_author);
        updateViews();
        return view;
    }
}
