package com.weltavia.livelink.GifDecoder;

import android.graphics.Bitmap;

/**
 * A {@link GifDecoder.BitmapProvider} implementation which simply returns new arrays and bitmaps.
 * Released bitmaps are recycled; released arrays are left to the garbage collector.
 */
final class SimpleBitmapProvider implements GifDecoder.BitmapProvider {

    /**
     * Each call creates a new bitmap. Nothing is pooled, so every frame allocates.
     */
    @Override
    public Bitmap obtain(int width, int height, Bitmap.Config config) {
        Bitmap b = Bitmap.createBitmap(width, height, config);
        return b;
    }

    @Override
    public void release(Bitmap bitmap) {
        // Recycling frees the pixels at once. The caller must not draw or read this bitmap
        // afterwards.
        bitmap.recycle();
    }

    @Override
    public byte[] obtainByteArray(int size) {
        return new byte[size];
    }

    @Override
    public void release(byte[] bytes) {
        // no-op
    }

    @Override
    public int[] obtainIntArray(int size) {
        return new int[size];
    }

    @Override
    public void release(int[] array) {
        // no-op
    }
}
