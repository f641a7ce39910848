package com.velveza.aifoto;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test helper: the device's media store as the app uses it. Robolectric's FakeMediaProvider, with DCIM on the
 * external storage it writes to (as on a device), a collection's query giving that collection's rows only (the fake
 * has one table), and deletes by a where clause on a collection, which the app makes and the fake refuses (it deletes
 * by id only).
 */
public final class TestMediaStore {
    private TestMediaStore() {}

    public static void install() {
        // External storage is made the public directory, so DCIM paths the fake writes to fall
        // under the storage root the app scans.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Taken before the wrapper is registered under MediaStore.AUTHORITY: afterwards the
        // authority resolves to the wrapper, and every call forwards to this captured fake.
        final ContentProvider fake = ShadowContentResolver.getProvider(MediaStore.Files.getContentUri("external"));
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                List<String> path = uri.getPathSegments(); // e.g. external/images/media: that collection's rows only
                // Only URIs of three or more segments are filtered, e.g. external/images/media
                // gives "image/%"; shorter URIs and other collections see every row.
                String type = path.size() < 3 ? null : path.get(1).equals("images") ? "image/%" : path.get(1).equals("video") ? "video/%" : null;
                // The caller's selection is parenthesised so an OR inside it cannot reach rows
                // outside the MIME filter.
                if (type != null) selection = MediaStore.MediaColumns.MIME_TYPE + " LIKE '" + type + "'" + (selection == null ? "" : " AND (" + selection + ")");
                return fake.query(uri, projection, selection, args, order);
            }

            @Override
            public String getType(Uri uri) {
                return fake.getType(uri);
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return fake.insert(uri, values);
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return fake.update(uri, values, selection, args);
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                // With no selection the whole delete goes to the fake unchanged.
                if (selection == null) return fake.delete(uri, null, null);
                int deleted = 0;
                // This query, not the fake's, picks the rows, so a delete on a collection only
                // touches that collection; each id is then deleted singly and the counts summed.
                try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns._ID}, selection, args, null)) {
                    while (c.moveToNext()) deleted += fake.delete(ContentUris.withAppendedId(uri, c.getLong(0)), null, null);
                }
                return deleted;
            }
        });
    }

    /** A photo in the media store at folder (e.g. "DCIM/Trip/"), its file written; the store adds a number to the name. */
    public static File photo(Context context, String folder, String name) throws IOException {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        // The file is written at the DATA path the store assigns after insertion, so the returned
        // name can differ from the one given.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return TestNas.jpeg(new File(c.getString(0)), 64, 48);
        }
    }
}
