package com.weltavia.livelink.utils.imageutils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Stands in for a participant's picture while it loads or when it fails: the initials of the name
 * in white on a circle. The circle's colour follows the name, so different people look apart.
 */
public class AvatarPlaceholder extends Drawable {

    private static final int[] BACKGROUND_COLORS = {
            0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B, 0xFF6D4C41
    };

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mInitials;

    public AvatarPlaceholder(String name) {
        mInitials = getInitials(name);
        int hash = name == null ? 0 : name.trim().toUpperCase().hashCode();
        mBackgroundPaint.setColor(BACKGROUND_COLORS[Math.abs(hash % BACKGROUND_COLORS.length)]);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
    }

    /**
     * First letters of the first and the last word: "Anna Maria Berg" gives "AB", "anna" gives
     * "A", and an empty or null name gives "".
     */
    private static String getInitials(String name) {
        if (name == null || name.trim().isEmpty())
            return "";
        String[] words = name.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();
        initials.append(Character.toUpperCase(words[0].charAt(0)));
        if (words.length > 1)
            initials.append(Character.toUpperCase(words[words.length - 1].charAt(0)));
        return initials.toString();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(cx, cy, radius, mBackgroundPaint);

        if (!mInitials.isEmpty()) {
            mTextPaint.setTextSize(radius * 0.8f);
            // Centres the text vertically on its ascent and descent.
            float baseline = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(mInitials, cx, baseline, mTextPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mBackgroundPaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mBackgroundPaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
