/*
 * Shows a list preference whose row and dialog header carry a fixed color behind an image, with a
 * dot made visible on the row. The constructor fixes both, onBindView applies them to the row, and
 * onPrepareDialogBuilder builds a custom title from a header layout with the same color and image
 * plus the dialog icon, title and summary.
 */
package com.obvemex.wallpaper.free.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvemex.wallpaper.free.R;

public class ColorListPreference extends ListPreference {
    private int imageResId;
    private int color;

    public ColorListPreference(Context context, int imageResId, int colorResId) {
        super(context);
        this.imageResId = imageResId;
        // The color resource is resolved once here.
        this.color = context.getResources().getColor(colorResId);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The same view takes the color as background and the image on top, so transparent parts
        // of the image show the color.
        View background = view.findViewById(R.id.background);
        background.setBackgroundColor(color);

        ((ImageView) view.findViewById(R.id.background)).setImageResource(imageResId);

        view.findViewById(R.id.green_dot).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // The context must be an Activity, since its inflater is used here.
        View dialogHeader = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.preference_image_list_header, null);

        dialogHeader.findViewById(R.id.background).setBackgroundColor(color);

        ((ImageView) dialogHeader.findViewById(R.id.background)).setImageResource(imageResId);
        ((ImageView) dialogHeader.findViewById(R.id.pack_icon)).setImageDrawable(getDialogIcon());
        ((TextView) dialogHeader.findViewById(R.id.title)).setText(getTitle());
        ((TextView) dialogHeader.findViewById(R.id.summary)).setText(getSummary());

        builder.setCustomTitle(dialogHeader);
    }
}
