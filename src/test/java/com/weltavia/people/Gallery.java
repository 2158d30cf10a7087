package com.weltavia.people;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.weltavia.iqmobile.IQMobile;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The test device's media store (the gallery): each inserted image is a file, kept by its display
 * name, that the app writes through its content resolver.
 */
public class Gallery extends ContentProvider {

    static final Map<String, File> images = new LinkedHashMap<>();
    private final Map<Long, File> files = new LinkedHashMap<>();

    /** Puts the gallery on the device. */
    static void install() {
        images.clear();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            File file = File.createTempFile("gallery", ".img");
            long id = files.size() + 1;
            files.put(id, file);
            images.put(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), file);
            Uri item = ContentUris.withAppendedId(uri, id);
            // what the app writes through its content resolver goes into the image's file
            Shadows.shadowOf(IQMobile.appMobile.getContentResolver()).registerOutputStreamSupplier(item, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (IOException e) {
                    return null;
                }
            });
            return item;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return files.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
