/*
 * Tests of ShareUtils: share links round-trip through parseShareLink, bad links are refused
 * without touching the output palette, and QR codes hold the link. Also tested are the rendered
 * wallpaper and strip sizes and the gradient fills of recolorPalette and expandPalette. link()
 * builds links by hand in the layout these tests assume: a version, then title, author, colour
 * count and ':'-joined hex colours, plus a description and a URL in version 2.
 */
package com.obvemex.wallpaper.free.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obvemex.wallpaper.free.model.Palette;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {

    private static String b64(String s) {
        // Each field is encoded with the standard Base64 alphabet and no padding.
        return Base64.getEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** A link made by hand: the given fields, each Base64 encoded after the version. */
    private static String link(String version, String... fields) {
        StringBuilder b = new StringBuilder(version);
        for (String f : fields) {
            b.append('|').append(b64(f));
        }
        // The whole string is encoded again with the URL-safe alphabet and no padding, then
        // prefixed with the scheme.
        return "obvemex://" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(b.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void linkRoundTripsAndReadsVersion2() throws Exception {
        // An ampersand and a non-ASCII letter must survive the round trip; equals and hashCode
        // must also agree.
        Palette p = new Palette("Sea & Sky ü", "Ann", new int[]{0xFF112233, 0xFFAABBCC, 0xFFFFFFFF});
        Palette out = new Palette();
        assertTrue(ShareUtils.parseShareLink(ShareUtils.toShareLink(p), out));
        assertEquals("Sea & Sky ü", out.getTitle());
        assertEquals("Ann", out.getAuthor());
        assertArrayEquals(p.getColors(), out.getColors());
        assertEquals(p, out);
        assertEquals(p.hashCode(), out.hashCode());

        out = new Palette();
        // A version 2 link also carries a description and a URL; the extra trailing field is
        // ignored.
        assertTrue(ShareUtils.parseShareLink(link("2", "T", "A", "2", "112233:445566", "Desc", "http://u", "x"), out));
        assertEquals("Desc", out.getDescription());
        assertEquals("http://u", out.getUrl());
        assertArrayEquals(new int[]{0xFF112233, 0xFF445566}, out.getColors());
    }

    @Test
    public void rejectsBadLinks() {
        Palette out = new Palette();
        assertFalse(ShareUtils.parseShareLink("http://example.org", out));
        // The links below are refused for a colour count of 3 with two colours, a missing colour
        // field, unknown version 3, non-hex digits, and a body that is not Base64.
        assertFalse(ShareUtils.parseShareLink(link("1", "T", "A", "3", "112233:445566"), out));
        assertFalse(ShareUtils.parseShareLink(link("1", "T", "A", "2"), out));
        assertFalse(ShareUtils.parseShareLink(link("3", "T", "A", "1", "112233"), out));
        assertFalse(ShareUtils.parseShareLink(link("1", "T", "A", "1", "11zz33"), out));
        assertFalse(ShareUtils.parseShareLink("obvemex://***", out));
        // Failed parses leave the colours that new Palette() gave out.
        assertArrayEquals(new int[]{0xff0000ff}, out.getColors());
    }

    @Test
    public void qrCodeHoldsTheLink() throws Exception {
        Palette p = new Palette("Dawn", "Bo", new int[]{Color.RED, Color.BLUE});
        Bitmap qr = ShareUtils.createQrCode(p, 300, 300);
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals(ShareUtils.toShareLink(p), text);

        Bitmap wallpaper = ShareUtils.renderWallpaper(p, RuntimeEnvironment.getApplication());
        assertEquals(720, wallpaper.getWidth());
        assertEquals(1280, wallpaper.getHeight());
    }

    @Test
    public void paletteStrip() {
        Bitmap strip = ShareUtils.createPaletteStrip(new int[]{Color.RED, Color.GREEN, Color.BLUE});
        // Three colours make a 100 by 1 strip whose first pixel is the first colour and whose
        // pixel 98 is the last.
        assertEquals(100, strip.getWidth());
        assertEquals(1, strip.getHeight());
        assertEquals(Color.RED, strip.getPixel(0, 0));
        assertEquals(Color.BLUE, strip.getPixel(98, 0));
    }

    @Test
    public void recolorAndExpandMakeGradients() {
        int black = Color.rgb(0, 0, 0), mid = Color.rgb(100, 100, 100), white = Color.rgb(200, 200, 200);
        // Zero entries between set colours are filled linearly. With mode 2, 0 and 100 give 50 and
        // 100 and 200 give 150; with mode 1, the two gaps between 100 and 200 get 100 + 100/3 =
        // 133 and 100 + 200/3 = 166, with fractions dropped.
        assertArrayEquals(new int[]{black, Color.rgb(50, 50, 50), mid, Color.rgb(150, 150, 150), white},
                ShareUtils.recolorPalette(new int[]{black, 0, mid, 0, white}, 2));
        assertArrayEquals(new int[]{black, mid, Color.rgb(133, 133, 133), Color.rgb(166, 166, 166), white},
                ShareUtils.recolorPalette(new int[]{black, mid, 0, 0, white}, 1));
        // Filling two slots between 0 and 200 gives 66 and 133, the thirds with fractions dropped.
        assertArrayEquals(new int[]{black, Color.rgb(66, 66, 66), Color.rgb(133, 133, 133), white},
                ShareUtils.expandPalette(new int[]{black, 0, 0, white}));
    }
}
