package com.weltavia.media.imageutil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

/**
 * Loads images into ImageViews off the UI thread, through an optional ImageCache. While a load
 * runs, the view holds a placeholder drawable that points to its task, so a new load or
 * cancelWork on the same view cancels the old one. Subclasses decode the image in processBitmap.
 */
public abstract class ImageWorker {
    private static final int FADE_IN_TIME = 200;

    protected final Resources mResources;
    private ImageCache mImageCache;
    private boolean mFadeInBitmap = true;
    private volatile boolean mExitTasksEarly = false;

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /**
     * Decodes the image at path for display; null when it cannot be read.
     */
    protected abstract Bitmap processBitmap(String path);

    public void loadImage(String path, ImageView imageView) {
        if (path == null || imageView == null) {
            return;
        }
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(path) : null;
        if (bitmap != null) {
            cancelWork(imageView);
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(path, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(path, imageView);
            imageView.setImageDrawable(new AsyncDrawable(task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    /**
     * When on, a loaded image fades in over the placeholder.
     */
    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * When on, running loads stop at their next step and set nothing.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    public void flushCache() {
        if (mImageCache != null) {
            mImageCache.flush();
        }
    }

    public void closeCache() {
        if (mImageCache != null) {
            mImageCache.close();
        }
    }

    /**
     * Cancels the load that is running for this view, if any.
     */
    public static void cancelWork(ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * False when the same path is already loading into the view; otherwise cancels a load of
     * another path and returns true.
     */
    private static boolean cancelPotentialWork(String path, ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            if (path.equals(task.mPath)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (mFadeInBitmap) {
            TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap)});
            imageView.setImageDrawable(drawable);
            drawable.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mPath;
        private final WeakReference<ImageView> mImageViewReference;

        BitmapWorkerTask(String path, ImageView imageView) {
            mPath = path;
            mImageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (isCancelled() || mExitTasksEarly) {
                return null;
            }
            Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromDiskCache(mPath) : null;
            if (bitmap == null && !isCancelled() && !mExitTasksEarly) {
                bitmap = processBitmap(mPath);
                if (bitmap != null && mImageCache != null) {
                    mImageCache.addBitmapToCache(mPath, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled() || mExitTasksEarly || bitmap == null) {
                return;
            }
            ImageView imageView = mImageViewReference.get();
            // The view may have been given another load meanwhile.
            if (imageView != null && getBitmapWorkerTask(imageView) == this) {
                setImageBitmap(imageView, bitmap);
            }
        }
    }

    /**
     * Transparent placeholder that remembers the task loading into its view.
     */
    private static class AsyncDrawable extends ColorDrawable {
        private final WeakReference<BitmapWorkerTask> mTaskReference;

        AsyncDrawable(BitmapWorkerTask task) {
            super(Color.TRANSPARENT);
            mTaskReference = new WeakReference<>(task);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return mTaskReference.get();
        }
    }
}
