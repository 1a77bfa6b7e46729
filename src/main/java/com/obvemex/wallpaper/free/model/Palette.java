/*
 * Holds a named palette of ARGB colors together with a description, url, favourite flag, id, votes
 * and category. It converts the colors to and from the colon-separated hex text that the database
 * stores. The text keeps only the RGB part, and parsing a six-digit value makes it opaque, so
 * alpha does not survive a round trip. equals and hashCode both use title, author, color values,
 * description and url; favourite, id, votes and category never affect equality.
 */
package com.obvemex.wallpaper.free.model;

import android.graphics.Color;

import java.util.Arrays;

/**
 * A palette.<br>
 * Holds a title, an author and a list of ARGB colors.
 *
 */
public class Palette {

    private String title;
    private String author;
    private String description;
    private String url;
    private int[] colors;
    private boolean favourite;
    private int paletteId;
    private int votes;
    private int category;

    public Palette() {
        this.title = "";
        this.author = "";
        this.description = "";
        this.url = "";
        // The default holds one opaque color, so colors is never empty.
        this.colors = new int[]{Color.BLUE};
        this.favourite = false;
        this.paletteId = 0;
        this.votes = 0;
        this.category = -1;
    }

    public Palette(String title, String author, int[] colors) {
        this.title = title;
        this.author = author;
        this.colors = colors;
        this.description = "";
        this.url = "";
        this.favourite = false;
        // paletteId comes from hashCode, which reads description and url, so both must be set
        // before this line; moving it up would throw NullPointerException. The id is taken once,
        // so later setters do not change it.
        this.paletteId = hashCode();
        this.votes = 0;
        this.category = -1;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int[] getColors() {
        return colors;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean isFavourite) {
        this.favourite = isFavourite;
    }

    public int getPaletteId() {
        return paletteId;
    }

    public void setPaletteId(int paletteId) {
        this.paletteId = paletteId;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * Set the palette using a string of hexadecimal colors separated by colons.
     */
    public void setColorsFromString(String string) {
        setColors(parseColors(string));
    }

    public int getColorCount() {
        return colors.length;
    }

    public String getColorString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < colors.length; i++) {
            // Masking with 0xFFFFFF drops alpha, and %06X pads to six uppercase digits. For
            // example, colors 0xFF0A0B0C and 0x80FFFFFF give "0A0B0C:FFFFFF".
            builder.append(String.format("%06X", 0xFFFFFF & colors[i]));
            if (i + 1 < colors.length) {
                builder.append(":");
            }
        }
        return builder.toString();
    }

    public static int[] parseColors(String string) {
        // An empty string splits into one empty token, which Long.parseLong rejects with
        // NumberFormatException.
        String[] tokens = string.split(":");
        int[] colors = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            colors[i] = parseColor(tokens[i]);
        }
        return colors;
    }

    public static int parseColor(String string) {
        // The length check runs after parsing, so a non-hex token throws NumberFormatException
        // first. A six-digit value gets full alpha, so "0A0B0C" becomes 0xFF0A0B0C; an eight-digit
        // value is taken as ARGB unchanged.
        long parsed = Long.parseLong(string, 16);
        if (string.length() == 6) {
            parsed |= 0xFF000000L;
        } else if (string.length() != 8) {
            throw new IllegalArgumentException("Unknown color");
        }
        // Parsing into a long lets eight-digit values above 7FFFFFFF fit. The cast keeps the low
        // 32 bits, so "FF0A0B0C" becomes a negative int.
        return (int) parsed;
    }

    @Override
    public String toString() {
        return "id: " + paletteId + ", title: " + title + ", author: " + author
                + ", colors: " + getColorString() + ", favourite: " + isFavourite()
                + ", description: " + getDescription() + ", link: " + getUrl();
    }

    @Override
    public boolean equals(Object object) {
        boolean result = true;
        if (this == object) {
            result = true;
        } else if (object == null) {
            result = false;
        } else if (getClass() != object.getClass()) {
            result = false;
        } else {
            // Title, author, description and url must be non-null on this palette, since the
            // String equals calls dereference them.
            Palette palette = (Palette) object;
            // Two palettes are equal when the fields that hashCode uses are.
            if (!getTitle().equals(palette.getTitle()) || !getAuthor().equals(palette.getAuthor())
                    || !Arrays.equals(getColors(), palette.getColors())
                    || !getDescription().equals(palette.getDescription()) || !getUrl().equals(palette.getUrl())) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Hash code for the palette, using the
     * {@link #getTitle()},
     * {@link #getAuthor()},
     * {@link #getColors()},
     * {@link #getDescription()},
     * {@link #getUrl()}
     *
     * @return hash code of the palette.
     */
    @Override
    public int hashCode() {
        // The colors term depends on the array's values, not its instance.
        return getTitle().hashCode() + getAuthor().hashCode() + Arrays.hashCode(getColors())
                + getDescription().hashCode() + getUrl().hashCode();
    }
}
