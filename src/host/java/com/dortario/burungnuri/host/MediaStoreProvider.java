package com.dortario.burungnuri.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the device's media store (MediaStore.AUTHORITY), with only the calls the app makes:
 * insert keeps a row and returns its uri, delete removes the rows whose column (a "column=?"
 * selection) equals the argument and returns how many, getType answers a row's MIME type.
 * Robolectric's own provider refuses a delete that matches no row, where a device answers 0.
 */
public class MediaStoreProvider extends ContentProvider {
    /** The rows by their id, the last segment of the uri that insert returned. */
    public final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.put(++lastId, new ContentValues(values));
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String column = selection.substring(0, selection.indexOf('=')).trim();
        int before = rows.size();
        rows.values().removeIf(row -> selectionArgs[0].equals(row.getAsString(column)));
        return before - rows.size();
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return (row != null) ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
