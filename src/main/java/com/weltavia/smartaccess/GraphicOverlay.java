package com.weltavia.smartaccess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent view laid over the camera preview that outlines the detected faces. Face boxes come
 * in the coordinates of the analysed image; they are scaled to fill the view the way the preview
 * fills it (centred, cropping the longer side).
 */
public class GraphicOverlay extends View {
    private final Object lock = new Object();
    private final List<Rect> faceBounds = new ArrayList<>();
    private final Paint boxPaint = new Paint();
    private final RectF drawRect = new RectF();
    private int imageWidth;
    private int imageHeight;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        boxPaint.setColor(Color.GREEN);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4f * getResources().getDisplayMetrics().density);
    }

    /**
     * Size of the image the face boxes refer to, as seen upright.
     */
    public void setImageSourceInfo(int width, int height) {
        synchronized (lock) {
            imageWidth = width;
            imageHeight = height;
        }
        postInvalidate();
    }

    public void setFaceBounds(List<Rect> bounds) {
        synchronized (lock) {
            faceBounds.clear();
            faceBounds.addAll(bounds);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) {
            faceBounds.clear();
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            if (imageWidth <= 0 || imageHeight <= 0 || faceBounds.isEmpty()) {
                return;
            }
            float scale = Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
            float offsetX = (getWidth() - imageWidth * scale) / 2f;
            float offsetY = (getHeight() - imageHeight * scale) / 2f;
            for (Rect box : faceBounds) {
                drawRect.set(box.left * scale + offsetX, box.top * scale + offsetY,
                        box.right * scale + offsetX, box.bottom * scale + offsetY);
                canvas.drawRect(drawRect, boxPaint);
            }
        }
    }
}
