package com.obvemex.wallpaper.free.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.model.Palette;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.UnsupportedEncodingException;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareUtils {

    /**
     * Each field is encoded separately in the standard Base64 alphabet, which never contains '|',
     * so the separator stays unambiguous when parseShareLink splits the record.
     */
    public static String toShareLink(Palette palette) throws UnsupportedEncodingException {
        StringBuilder paletteStr = new StringBuilder();

        // Format version 1: title|author|color count|colors, each field Base64 encoded
        String title = extractValidText(palette.getTitle());
        paletteStr
                .append(1).append("|")
                .append(Base64.encodeToString(title.getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP)).append("|")
                .append(Base64.encodeToString(extractValidText(palette.getAuthor()).getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP)).append("|")
                .append(Base64.encodeToString(String.valueOf(palette.getColorCount()).getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP)).append("|")
                .append(Base64.encodeToString(palette.getColorString().getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP));

        // The outer URL-safe encoding leaves no '+', '/' or '|' in the link, and adds no padding
        // or line breaks.
        String linkContent = Base64.encodeToString(paletteStr.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return "obvemex://" + linkContent;
    }

    private static String extractValidText(String text) {
        // Any first character fits, since these classes cover every Unicode general category, but
        // . stops at line breaks and $ needs the end of input or a final line break; so abc\ndef
        // and empty text give an empty string, while abc and abc\n give abc.
        Pattern regex = Pattern.compile("^[\\p{L}\\p{M}\\p{Z}\\p{S}\\p{N}\\p{P}\\p{C}].*$");
        Matcher matcher = regex.matcher(text);
        String match = "";
        if (matcher.find())
            match = matcher.group();
        return match;
    }

    /**
     * Returns true only for a known version with the right token count and a color count equal to
     * the number of parsed colors. outPalette is written field by field, so title and author, and
     * for version 2 description and url, may already be set when false is returned.
     */
    public static boolean parseShareLink(String shareLink, Palette outPalette) {
        boolean validPalette;
        if (shareLink.startsWith("obvemex://")) {
            shareLink = shareLink.replaceFirst("obvemex://", "");
            try {
                // Malformed Base64 makes decode throw IllegalArgumentException, and a bad count
                // makes parseInt throw NumberFormatException, a subclass of it, so both reach the
                // catch and give false.
                byte[] decodedStr = Base64.decode(shareLink, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                // split drops trailing empty strings, so a record whose last field is empty loses
                // a token and fails the length check; 1|a|b|c| splits into 4 tokens.
                String[] tokens = (new String(decodedStr, "UTF-8")).split("\\|");

                if (tokens[0].equals("1") && tokens.length == 5) {
                    outPalette.setTitle(new String(Base64.decode(tokens[1], Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
                    outPalette.setAuthor(new String(Base64.decode(tokens[2], Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
                    int colorCount = Integer.parseInt(new String(Base64.decode(tokens[3], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
                    int[] colors = Palette.parseColors(new String(Base64.decode(tokens[4], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
                    if (colors.length != colorCount) {
                        validPalette = false;
                    } else {
                        outPalette.setColors(colors);
                        validPalette = true;
                    }
                } else if (tokens[0].equals("2") && tokens.length == 8) {
                    outPalette.setTitle(new String(Base64.decode(tokens[1], Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
                    outPalette.setAuthor(new String(Base64.decode(tokens[2], Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
                    int colorCount = Integer.parseInt(new String(Base64.decode(tokens[3], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
                    int[] colors = Palette.parseColors(new String(Base64.decode(tokens[4], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
                    outPalette.setDescription(new String(Base64.decode(tokens[5], Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
                    outPalette.setUrl(new String(Base64.decode(tokens[6], Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
                    if (colors.length != colorCount) {
                        validPalette = false;
                    } else {
                        outPalette.setColors(colors);
                        validPalette = true;
                    }
                } else {
                    validPalette = false;
                }
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                validPalette = false;
            }
        } else
            validPalette = false;
        return validPalette;
    }


    public static Bitmap renderWallpaper(Palette palette, Context context) throws UnsupportedEncodingException, WriterException {
        // The coordinates below are pixel positions on this fixed 720x1280 canvas, which starts
        // opaque white.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(255, 255, 255, 255);

        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        int[] colors = palette.getColors();
        // Integer division: 7 colors give 102 px strips covering 714 px, leaving 6 px of white on
        // the right; an empty color array throws ArithmeticException.
        int stripWidth = 720 / colors.length;
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect( stripWidth * i, 0, stripWidth * i + stripWidth, 1230, paint );
        }

        paint.setColor(context.getResources().getColor(R.color.semi_transparent));
        // A semi-transparent band behind the title and author lines, from y 1064 to 1160.
        canvas.drawRect(0, 1064, 720, 1160, paint);

        Bitmap qrCode = ShareUtils.createQrCode(palette, 660, 660);
        paint.setColor(Color.WHITE);
        // The 660 px code at (30, 194) spans x 30 to 690 and y 194 to 854, centred horizontally.
        canvas.drawBitmap(qrCode, 30, 194, paint);

        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextSize(50);
        canvas.drawText(palette.getTitle(), 30, 1115, paint);
        paint.setTextSize(26);
        canvas.drawText(context.getString(R.string.library_by) + " " + palette.getAuthor(), 30, 1148, paint);

        paint.setTextSize(22);
        paint.setColor(Color.GRAY);
        // Text from here on is right-aligned at x 715, 5 px from the right edge.
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(context.getString(R.string.overlay_theme), 715, 1252, paint);
        paint.setTextSize(18);
        canvas.drawText(context.getString(R.string.overlay_search), 715, 1274, paint);

        return bitmap;
    }

    /**
     * Returns null when the encoder rejects the content with IllegalArgumentException; a
     * WriterException still propagates.
     */
    public static Bitmap createQrCode(Palette palette, int width, int height) throws WriterException, UnsupportedEncodingException {
        String content = ShareUtils.toShareLink(palette);
        if (content == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        String encoding = "UTF-8";
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        BitMatrix result;
        try {
            // The encoder may return a larger matrix than requested, so the pixel loop uses the
            // matrix size rather than width and height.
            result = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        int qrWidth = result.getWidth();
        int qrHeight = result.getHeight();
        int[] pixels = new int[qrWidth * qrHeight];
        for (int y = 0; y < qrHeight; y++) {
            int offset = y * qrWidth;
            for (int x = 0; x < qrWidth; x++) {
                // Set modules become black and the rest white; offset + x indexes column x of row
                // y in row-major order.
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);
        return bitmap;
    }

    /**
     * Draws the colors as equal vertical bands in a 100x1 bitmap. With 3 colors each band is 33
     * px, covering x 0 to 98, so the last column keeps its initial transparent pixels; the rect
     * height of 200 is clipped to the single row.
     */
    public static Bitmap createPaletteStrip(int[] colors) {
        Bitmap colorMap = Bitmap.createBitmap(100, 1, Bitmap.Config.ARGB_8888);

        Canvas colorMapCanvas = new Canvas(colorMap);

        Paint paint = new Paint();
        paint.setAntiAlias(false);
        // We want the actual colors, not filtered
        paint.setFilterBitmap(false);
        paint.setDither(false);
        int stripWidth;
        try {
            // An empty array's division by zero is caught; the fallback width of 10 goes unused
            // because the loop then runs zero times, leaving the bitmap blank.
            stripWidth = colorMap.getWidth() / colors.length;
        } catch (ArithmeticException e) {
            stripWidth = 10;
        }
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            colorMapCanvas.drawRect(stripWidth * i, 0, stripWidth * i + stripWidth, 200, paint);
        }
        return colorMap;
    }

    /**
     * Keeps c[0], c[recolor] and the last entry, and replaces the entries between them with even
     * RGB steps. For 5 colors and recolor 2, index 1 becomes the midpoint of c[0] and c[2], and
     * index 3 the midpoint of c[2] and c[4]. Channels are truncated by the int cast and rebuilt
     * with Color.rgb, so recomputed entries are opaque; recolor must be a valid index.
     */
    public static int[] recolorPalette(int[] c, int recolor) {
        int[] calculated = c.clone();

        int f = c[0];
        int l = c[c.length - 1];
        int r = c[recolor];
        int[] rf = new int[]{ Color.red(f), Color.green(f), Color.blue(f) };
        int[] rl = new int[]{ Color.red(l), Color.green(l), Color.blue(l) };
        int[] rr = new int[]{ Color.red(r), Color.green(r), Color.blue(r) };

        // Left side
        if (recolor > 1) {
            int modFirst = 1;
            for (int i = 1; i < recolor; i++) {
                // factor*modFirst runs 1/recolor, 2/recolor, up to (recolor-1)/recolor, stopping
                // short of the chosen color itself.
                float factor = 1F / recolor;
                int temp[] = new int[]{(int)lerp(rf[0], rr[0], factor*modFirst),
                    (int)lerp(rf[1], rr[1], factor*modFirst), (int)lerp(rf[2], rr[2], factor*modFirst)};
                calculated[i] = Color.rgb(temp[0], temp[1], temp[2]);
                modFirst++;
            }
        }

        // Right side
        if (recolor < c.length - 1) {
            int modLast = 1;
            for (int i = recolor + 1; i < (c.length - 1); i++) {
                // The right-hand step divides by the distance from recolor to the last index.
                float factor = 1F / ((c.length - 1) - recolor);
                int temp[] = new int[]{(int)lerp(rr[0], rl[0], factor*modLast),
                        (int)lerp(rr[1], rl[1], factor*modLast), (int)lerp(rr[2], rl[2], factor*modLast)};
                calculated[i] = Color.rgb(temp[0], temp[1], temp[2]);
                modLast++;
            }
        }
        return calculated;
    }

    /**
     * Returns a new array of the same length, running evenly from the first color to the last and
     * ignoring the middle entries. For 5 colors the step is 0.25, and indices 1 to 4 get positions
     * 0.25, 0.5, 0.75 and 1.0.
     */
    public static int[] expandPalette(int[] c) {
        int first = c[0];
        int last = c[c.length-1];
        // For a single color this is 1/0, a float infinity, but the loop then runs zero times.
        float step = 1.0F/(c.length-1);

        int length = c.length;
        int[] rf = new int[3];
        int[] rl = new int[3];
        rf[0] = Color.red(first);
        rf[1] = Color.green(first);
        rf[2] = Color.blue(first);
        rl[0] = Color.red(last);
        rl[1] = Color.green(last);
        rl[2] = Color.blue(last);

        int[] calculated = new int[c.length];

        if (length > 0) {
            int t[];
            for (int i = 0; i < length - 1; i++) {
                t = new int[3];
                t[0] = (int)lerp(rf[0], rl[0], step * (i + 1));
                t[1] = (int)lerp(rf[1], rl[1], step * (i + 1));
                t[2] = (int)lerp(rf[2], rl[2], step * (i + 1));
                calculated[i+1] = Color.rgb(t[0], t[1], t[2]);
            }
        }

        // Restoring the ends keeps their original alpha, since Color.rgb makes every computed
        // entry opaque; this also overwrites the last index written by the final loop pass.
        calculated[0] = first;
        calculated[calculated.length-1] = last;
        return calculated;
    }
    /**
     * Linear interpolation: t of 0 gives a, 1 gives b, and 0.5 the midpoint.
     */
    private static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }

}
