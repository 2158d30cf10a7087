/*
 * Loads remote images with Picasso, either straight into a view with a drawn placeholder built
 * from a name, or as a Bitmap handed to a callback. Bitmap requests use an anonymous Target that
 * is stored in a shared synchronized set from the moment the request starts until Picasso reports
 * success or failure. Either outcome removes it from the set and calls the single callback method.
 */
package com.weltavia.livelink.utils.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();

    // Picasso holds targets weakly, so pending targets are kept here until they complete.
    private static final Set<Target> pendingTargets = Collections.synchronizedSet(new HashSet<Target>());

    public static void loadImage(AvatarView imageView, String name, String imgUrl) {
        try {
            // fit() resizes the image to the view's measured size, so loading waits until the view
            // is laid out; the name-based placeholder shows until then, and any exception is only
            // logged.
            Picasso.with(imageView.getContext())
                    .load(imgUrl)
                    .placeholder(new AvatarPlaceholder(name))
                    .fit()
                    .into(imageView);

        } catch (Exception ex) {
            Log.d(TAG, "error while loading avatarView image");
        }
    }

    public static void loadImage(ImageView imageView, String name, String imgUrl) {
        try {
            // Same loading path as the AvatarView overload, for a plain ImageView.
            Picasso.with(imageView.getContext())
                    .load(imgUrl)
                    .placeholder(new AvatarPlaceholder(name))
                    .fit()
                    .into(imageView);
        } catch (Exception ex) {
            Log.d(TAG, "error while loading avatarView image");
        }

    }

    public static void getImageBitmap(Context context, String imageUrl, BitmapLoaderCallBack bitmapLoaderCallBack) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Removing the finished target lets it be garbage-collected; both outcomes remove
                // it, so the set does not grow.
                pendingTargets.remove(this);
                bitmapLoaderCallBack.onBitmapLoaded(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                pendingTargets.remove(this);
                // Failure is reported as a null bitmap through the success method, so callers must
                // null-check.
                bitmapLoaderCallBack.onBitmapLoaded(null);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

        };
        // Added before into() so the target is already held when Picasso starts the request.
        pendingTargets.add(target);
        Picasso.with(context).load(imageUrl).into(target);

    }

    /**
     * A null bitmap means the load failed.
     */
    public interface BitmapLoaderCallBack {
        void onBitmapLoaded(Bitmap bitmap);
    }

}
