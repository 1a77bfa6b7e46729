/*
 * Shows a purchase prompt whose header image and background color are picked together at random,
 * and whose button shows a price and starts the purchase in the host activity. newInstance stores
 * the price in the arguments. onCreate reads the price back and sets a title-less Holo dialog
 * style. onCreateView picks the promo pair, sets the button text and forwards clicks to
 * SettingsActivity.startPurchase.
 */
package com.obvemex.wallpaper.free.ui.settings;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvemex.wallpaper.free.R;

import java.util.Random;

public class PremiumDialog extends DialogFragment {

    private String price;

    /**
     * promoImages and promoColors are parallel arrays: one random index picks from both, so they
     * must keep the same length.
     */
    int[] promoImages = new int[]{
            R.drawable.pack0_promo0,
            R.drawable.pack0_promo1,
            R.drawable.pack0_promo2,
            R.drawable.pack0_promo0,
            R.drawable.pack0_promo4
    };

    int[] promoColors = new int[]{
            R.color.teal,
            R.color.blue_grey800,
            R.color.grey700,
            R.color.pink700,
            R.color.light_green800
    };

    public static PremiumDialog newInstance(String price) {
        PremiumDialog dialog = new PremiumDialog();
        Bundle args = new Bundle();
        // Using KEY_PRICE before its declaration is legal because the reference sits inside a
        // method body.
        args.putString(KEY_PRICE, price);
        dialog.setArguments(args);
        return dialog;
    }

    private static final String KEY_PRICE = "com.obvemex.wallpaper.free.ui.settings" +
            ".PremiumDialog.KEY_PRICE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only affects a dialog that has not been created yet, which is why it runs in
        // onCreate before the view and dialog exist.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);

        if (getArguments() != null) {
            // Missing arguments or a null price leave price null, and the button then keeps the
            // text from its layout.
            price = getArguments().getString(KEY_PRICE, null);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_premium, container, false);

        ImageView picture = (ImageView)view.findViewById(R.id.header_img);
        LinearLayout rootLayout = (LinearLayout)view.findViewById(R.id.root_layout);

        //Randomly pick a background and color combination
        Random r = new Random();
        // nextInt(length) returns 0 to length-1 (0 to 4 for five entries), so the same index is
        // valid for both arrays.
        int cur = r.nextInt(promoImages.length);
        picture.setImageResource(promoImages[cur]);
        rootLayout.setBackgroundResource(promoColors[cur]);

        //Handle button click
        Button priceButton = (Button) view.findViewById(R.id.price_button);
        priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This cast ties the dialog to SettingsActivity; any other host would throw
                // ClassCastException on click.
                SettingsActivity activity = (SettingsActivity) getActivity();
                activity.startPurchase();
            }
        });
        if (price != null) {
            priceButton.setText(price);
        }

        return view;
    }
}
