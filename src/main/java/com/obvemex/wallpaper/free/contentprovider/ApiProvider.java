/*
 * Serves palette data as a read-only content provider. query matches the URI, and only the
 * featured-palettes URI makes a blocking HTTP GET whose JSON body Gson turns into palettes. Each
 * palette becomes one MatrixCursor row in the fixed column layout, and any other URI yields an
 * empty cursor with the same columns. Writes change nothing, and getType throws for URIs outside
 * the four registered patterns.
 */
package com.obvemex.wallpaper.free.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.obvemex.wallpaper.free.QrUtils;
import com.obvemex.wallpaper.free.model.Palette;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ApiProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher; query acts only on GET_FEATURED, while getType maps each
     * code to a directory or item type.
     */
    private static final int ALL_APIDATA = 1;
    private static final int SINGLE_APIDATA = 2;
    private static final int GET_FEATURED = 3;
    private static final int FEATURED_ID = 4;

    private static final UriMatcher uriMatcher;

    /**
     * Column order must follow the order of the row.add calls in query, since MatrixCursor fills
     * values by position.
     */
    private static final String[] columns = {
            "paletteid",
            "title",
            "author",
            "color_values",
            "category",
            "description",
            "url",
            "votes",
            "favourite",
            "date"
    };

    static {
        // NO_MATCH makes match return -1 for unregistered URIs, which query answers with an empty
        // cursor and getType rejects.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.obvemex.wallpaper.free.contentprovider.apiprovider", "apidata", ALL_APIDATA);
        uriMatcher.addURI("com.obvemex.wallpaper.free.contentprovider.apiprovider", "apidata/#", SINGLE_APIDATA);
        // The # patterns accept only a numeric last segment, so featured/7 matches FEATURED_ID but
        // featured/abc matches nothing.
        uriMatcher.addURI("com.obvemex.wallpaper.free.contentprovider.apiprovider", "apidata/palettes/" + "featured", GET_FEATURED);
        uriMatcher.addURI("com.obvemex.wallpaper.free.contentprovider.apiprovider", "apidata/palettes/" + "featured/#", FEATURED_ID);
    }

    public ApiProvider() {
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(columns);

        List<Palette> palettes = new ArrayList<>();
        int matchedId = uriMatcher.match(uri);
        // resource selects the URL in buildUrl and also becomes the category column value, 5 for
        // the featured list.
        int resource = 5;
        if (matchedId == GET_FEATURED) {
            try {
                palettes = this.fetchPalettes(this.buildUrl(resource));
            } catch (IOException e) {
                // On a network or read failure palettes stays the empty list, so the caller gets
                // an empty cursor rather than an exception.
                e.printStackTrace();
            }
        } else {
            resource = 4;
        }
        // Gson can return null, for example for an empty response body, so this check keeps the
        // loop from failing.
        if (palettes != null) {
            for (Palette palette : palettes) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add(palette.getPaletteId());
                row.add(palette.getTitle());
                row.add(palette.getAuthor());
                row.add(palette.getColorString());
                row.add(String.valueOf(resource));
                row.add(palette.getDescription());
                row.add(palette.getUrl());
                // Votes start at 0 and favourite at the string false; date is the time of this
                // query in milliseconds.
                row.add(0);
                row.add("false");
                row.add(System.currentTimeMillis());
            }
        }
        cursor.moveToFirst();
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert returns no URI, and delete and update report zero affected rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        String result;
        switch (uriMatcher.match(uri)) {
            case ALL_APIDATA:
                result = "vnd.android.cursor.dir/vnd.com.obvemex.wallpaper.free.contentprovider.apiprovider.apidata";
                break;
            case SINGLE_APIDATA:
                result = "vnd.android.cursor.item/vnd.com.obvemex.wallpaper.free.contentprovider.apiprovider.apidata";
                break;
            case GET_FEATURED:
                result = "vnd.android.cursor.dir/vnd.com.obvemex.wallpaper.free.contentprovider.apiprovider.apidata";
                break;
            case FEATURED_ID:
                result = "vnd.android.cursor.item/vnd.com.obvemex.wallpaper.free.contentprovider.apiprovider.apidata";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return result;
    }

    /**
     * The finally block closes the stream even when reading fails, and the IOException still
     * reaches query.
     */
    private List<Palette> fetchPalettes(String paletteUrl) throws IOException {
        InputStream stream = null;
        String response;
        try {
            stream = this.openStream(paletteUrl);
            response = QrUtils.readStream(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        Gson gson = new Gson();
        return gson.fromJson(response, new TypeToken<ArrayList<Palette>>(){}.getType());
    }

    /**
     * Only resource 5 has a URL; any other value gives an empty string, which new URL in
     * openStream rejects with a MalformedURLException.
     */
    private String buildUrl(int resource) {
        String url;
        switch (resource) {
            case 5:
                url = "http://backend.palettes.example/featured";
                break;
            default:
                url = "";
                break;
        }
        return url;
    }

    private InputStream openStream(String url) throws IOException {
        URL parsedUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)parsedUrl.openConnection();
        // Timeouts are in milliseconds, 15 s to connect and 10 s per read; exceeding either throws
        // an IOException that query catches.
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(15000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.connect();
        return connection.getInputStream();
    }

}
