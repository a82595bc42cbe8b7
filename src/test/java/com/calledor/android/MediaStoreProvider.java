/*
 * Serves the "media" authority from a list of rows. addPhoto writes a noisy JPEG to shared storage
 * and inserts a row describing it. Queries read rows newest first, optionally in limit-and-offset
 * pages. openFile opens a row's file by id. Each row's _id is its 1-based position, so after
 * install ids run 1, 2, 3 in insertion order.
 */
package com.calledor.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The device's media store for a test ("media" authority): photos put in it, newest first, files
 * read by id. Selections are not applied; it holds only what the test puts there.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Insertion order; index i holds _id i+1. The methods that touch it are synchronized, since
     * queries and inserts may come from other threads.
     */
    private final List<ContentValues> m_rows = new ArrayList<>();

    /** Registers a new, empty store. */
    public static void install() {
        // Each call registers a new instance, which starts with no rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * A JPEG of this size (noise, so that a large one takes its time to compress) in the camera
     * folder of shared storage, put in the store; returned as the picker hands it on Android 10+:
     * path its content uri, real path the file.
     */
    public static LocalMedia addPhoto(int width, int height) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        folder.mkdirs();
        // The name comes from the size, so two photos of the same size share one file.
        File file = new File(folder, "IMG_" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            int[] pixels = new int[width * height];
            // Seeded with the width, so equal widths give the same pixels; random noise keeps JPEG
            // from compressing a large image quickly.
            Random random = new Random(width);
            for (int i = 0; i < pixels.length; i++) {
                // Opaque alpha over a random 24-bit colour.
                pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
            }
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Every photo goes into bucket 1, named Camera.
        values.put(MediaStore.MediaColumns.BUCKET_ID, 1L);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera");
        // Seconds, not milliseconds.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DURATION, 0L);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        // The insert reaches this provider through the resolver, and the id is read back from the
        // returned uri.
        long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        return LocalMedia.parseLocalMedia(id, PictureMimeType.getRealPathUri(id, "image/jpeg"), file.getAbsolutePath(),
                file.getName(), "Camera", 0, PictureConfig.TYPE_IMAGE, "image/jpeg", width, height, file.length(), 1L, 0);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A plain query returns every row, newest first.
        return query(uri, projection, 0, Integer.MAX_VALUE);
    }

    /** The picker's pages: "limit offset offset" in the arguments. */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        // Without a limit the default reads as "MAX_VALUE offset 0"; "60 offset 120" splits into
        // limit 60 and offset 120.
        String[] page = queryArgs.getString(ContentResolver.QUERY_ARG_SQL_LIMIT, Integer.MAX_VALUE + " offset 0").split(" offset ");
        return query(uri, projection, Integer.parseInt(page[1]), Integer.parseInt(page[0]));
    }

    private synchronized Cursor query(Uri uri, String[] projection, int offset, int limit) {
        List<ContentValues> rows = new ArrayList<>();
        // Only uris with a "file" or "media" segment get rows; any other uri gets an empty cursor.
        boolean files = uri.getPathSegments().contains("file") || uri.getPathSegments().contains("media");
        // Starts offset rows back from the newest; with 5 rows and offset 2, i runs 2, 1, 0,
        // giving ids 3, 2, 1 until limit is reached.
        for (int i = m_rows.size() - 1 - offset; files && i >= 0 && rows.size() < limit; i--) {
            rows.add(m_rows.get(i));
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                // A column the row lacks comes back null.
                values[c] = row.get(projection[c]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Set before adding, so the id equals the new size, and the returned uri carries that same
        // id.
        row.put("_id", m_rows.size() + 1L);
        m_rows.add(row);
        return ContentUris.withAppendedId(uri, m_rows.size());
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        for (ContentValues row : m_rows) {
            if (row.getAsLong("_id") == ContentUris.parseId(uri)) {
                // Opened read-only, whatever mode is asked for.
                return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted or updated; both report 0 rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
