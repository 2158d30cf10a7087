package com.weltavia.media.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weltavia.media.PhotoFragment;

/**
 * ImageWorker for local image files: each file is decoded downsampled so that it still covers
 * imageSize x imageSize pixels.
 */
public class ImageFileReader extends ImageWorker {
    private final int mImageSize;

    public ImageFileReader(Context context, int imageSize) {
        super(context);
        mImageSize = imageSize;
    }

    @Override
    protected Bitmap processBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = PhotoFragment.calculateInSampleSize(options, mImageSize, mImageSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
