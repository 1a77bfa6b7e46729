/*
 * Shows a dialog with a QR image for one palette and lets the user send that palette as plain text
 * or with the image attached. newInstance turns the palette into a share-link string and stores it
 * in the arguments. onCreateView parses that string back into a new Palette, renders the bitmap
 * and wires two buttons; each button calls share and then dismisses the dialog. The palette,
 * bitmap and checkbox fields are set in onCreateView and read by share, so share works only once
 * the view exists.
 */
package com.obvemex.wallpaper.free.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.model.Palette;
import com.obvemex.wallpaper.free.util.ShareUtils;
import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ShareCodeDialog extends DialogFragment {

    private Bitmap qrCode;
    private ImageView qrCodeView;
    private Palette palette;
    private CheckBox includeLinkCheckBox;

    /**
     * If building the link throws, the exception is only printed and the "palette" argument is
     * never put, so onCreateView later reads null and passes it to parseShareLink.
     */
    public static ShareCodeDialog newInstance(Palette palette) {
        ShareCodeDialog dialog = new ShareCodeDialog();
        Bundle bundle = new Bundle();
        try {
            bundle.putString("palette", ShareUtils.toShareLink(palette));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_share_code, container);
        Bundle bundle = getArguments();
        String shareLink = bundle.getString("palette");
        // Only a String travels in the Bundle, and parseShareLink fills this fresh Palette in
        // place from it.
        palette = new Palette();
        ShareUtils.parseShareLink(shareLink, palette);
        try {
            // If rendering throws, qrCode stays null: the image view gets null and the showcase
            // button below is disabled.
            qrCode = ShareUtils.renderWallpaper(palette, getActivity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (WriterException e) {
            e.printStackTrace();
        }
        qrCodeView = (ImageView) root.findViewById(R.id.qrcode);
        qrCodeView.setImageBitmap(qrCode);
        includeLinkCheckBox = (CheckBox) root.findViewById(R.id.include_link_checkbox);
        getDialog().setTitle(R.string.share);
        root.findViewById(R.id.share_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 0 shares the palette as plain text.
                share(palette, 0);
                // dismissAllowingStateLoss closes the dialog even when the host has already saved
                // its state; the dismissal is then simply not kept in that saved state.
                dismissAllowingStateLoss();
            }
        });
        // Without a QR image there is nothing to attach.
        root.findViewById(R.id.share_showcase_button).setEnabled(qrCode != null);
        root.findViewById(R.id.share_showcase_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 1 writes qrCode to a file, and it runs only when qrCode is non-null because
                // the button is disabled otherwise.
                share(palette, 1);
                dismissAllowingStateLoss();
            }
        });

        return root;
    }

    /**
     * The text always carries the share link and hashtags. The download link is added only when
     * the checkbox is ticked. Mode 0 sets a text type and subject. Mode 1 attaches the QR image.
     */
    public void share(Palette palette, int mode) {

        //share palette code
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        StringBuilder text = new StringBuilder();
        try {
            // The link is rebuilt from the palette passed in, so the text follows that object
            // rather than the original argument string.
            text.append(ShareUtils.toShareLink(palette));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        text.append("\n\n#ObveMex #ColorsOfObveMex");
        // includeLinkCheckBox is assigned in onCreateView, so calling share before the view is
        // created would fail here.
        if (includeLinkCheckBox.isChecked()) {
            text.append("\n\n");
            text.append(getString(R.string.download_link_title));
            text.append("\n");
            text.append(getString(R.string.download_link));
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());

        // A mode other than 0 or 1 leaves the intent with text but no type or attachment.
        switch (mode) {
            case 0:
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, palette.getTitle());

                break;
            case 1:
                //generate a temporary file to share the QR code image
                String fileName = palette.getTitle().replaceAll("\\s", "_").replaceAll("[^\\w-]", "").toLowerCase();
                // The title becomes a file name: whitespace turns into underscores, any character
                // that is not a word character or hyphen is dropped, and the result is
                // lower-cased. For example, "Deep Sea #2" becomes "deep_sea_2", giving
                // deep_sea_2_for_obvemex_lwp.png in the cache directory. The same title always
                // maps to the same file, which the output stream below truncates and rewrites.
                File share = new File(getActivity().getCacheDir(), fileName + "_for_obvemex_lwp.png");
                try {
                    share.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The false argument makes the file readable by every user rather than only the
                // owner; the receiving app opens it through the plain file Uri added below.
                share.setReadable(true, false);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(share);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // PNG is lossless, so the encoder ignores the quality value 100.
                qrCode.compress(Bitmap.CompressFormat.PNG, 100, fos);
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(share));
                intent.setType("image/png");
                break;
        }

        // With a null title the chooser uses the system's default heading.
        startActivity(Intent.createChooser(intent, null));
    }
}
