package com.weltavia.media.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.weltavia.InquestLogcatHandler.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Two-level cache of decoded bitmaps, keyed by image path: a memory cache sized as a share of the
 * app's heap, and a disk cache of the decoded (downsampled) images in a folder of the app's cache
 * dir. Disk writes are queued on one writer thread; flush waits for them and close also stops the
 * writer. One instance per FragmentManager is kept in a retained fragment, so it survives
 * configuration changes.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";
    private static final String RETAIN_FRAGMENT_TAG = "ImageCacheRetainFragment";
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;
    private ExecutorService mDiskWriter;

    private ImageCache(ImageCacheParams params) {
        int memCacheSizeKb = Math.round(params.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        mMemoryCache = new LruCache<String, Bitmap>(memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        mDiskCacheDir = params.diskCacheDir;
    }

    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(RETAIN_FRAGMENT_TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, RETAIN_FRAGMENT_TAG).commitAllowingStateLoss();
        }
        if (retainFragment.imageCache == null) {
            retainFragment.imageCache = new ImageCache(params);
        }
        return retainFragment.imageCache;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        File file = new File(mDiskCacheDir, hashKey(key));
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public void addBitmapToCache(final String key, final Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
        final File file = new File(mDiskCacheDir, hashKey(key));
        if (file.exists()) {
            return;
        }
        synchronized (this) {
            if (mDiskWriter == null) {
                mDiskWriter = Executors.newSingleThreadExecutor();
            }
            mDiskWriter.execute(new Runnable() {
                @Override
                public void run() {
                    writeToDisk(file, bitmap);
                }
            });
        }
    }

    /**
     * Waits until the queued disk writes are on disk.
     */
    public void flush() {
        ExecutorService writer;
        synchronized (this) {
            writer = mDiskWriter;
        }
        if (writer == null) {
            return;
        }
        try {
            // A barrier: it runs after every write queued before it.
            writer.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Writes what is queued and stops the writer thread; a later write starts a new one.
     */
    public void close() {
        ExecutorService writer;
        synchronized (this) {
            writer = mDiskWriter;
            mDiskWriter = null;
            if (writer == null) {
                return;
            }
            writer.shutdown();
        }
        try {
            writer.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException", e);
        }
    }

    private void writeToDisk(File file, Bitmap bitmap) {
        if (!mDiskCacheDir.exists() && !mDiskCacheDir.mkdirs()) {
            Log.e(TAG, "Cannot create " + mDiskCacheDir);
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException", e);
                }
            }
        }
        trimDiskCache();
    }

    /**
     * Deletes the oldest files while the folder holds more than DISK_CACHE_SIZE bytes.
     */
    private void trimDiskCache() {
        File[] files = mDiskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > DISK_CACHE_SIZE; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * Where and how big the cache is: the disk cache goes to the uniqueName folder of the app's
     * cache dir.
     */
    public static class ImageCacheParams {
        File diskCacheDir;
        float memCacheSizePercent = 0.1f;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /**
         * Share of the app's maximum heap for the memory cache, e.g. 0.25f.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSizePercent = percent;
        }
    }

    /**
     * Holds the cache across configuration changes.
     */
    public static class RetainFragment extends Fragment {
        ImageCache imageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
