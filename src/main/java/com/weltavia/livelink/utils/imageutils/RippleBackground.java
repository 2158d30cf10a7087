package com.weltavia.livelink.utils.imageutils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.weltavia.livelink.R;

/**
 * Holds a participant's avatar and shows that the participant speaks: rings that grow out from
 * the centre and fade, behind the children. One start plays a short burst of rings and then
 * stops by itself, so a caller starts it again while the audio level stays high.
 */
public class RippleBackground extends RelativeLayout {

    private static final int RIPPLE_COUNT = 3;
    private static final long RIPPLE_DURATION_MS = 1200;

    private final Paint mRipplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    private float mProgress;

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        mRipplePaint.setStyle(Paint.Style.FILL);
        mRipplePaint.setColor(ContextCompat.getColor(context, R.color.cyan_blue));
    }

    public void startRippleAnimation() {
        if (isRippleAnimationRunning())
            return;
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(RIPPLE_DURATION_MS);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgress = 0f;
                invalidate();
            }
        });
        mAnimator.start();
    }

    public boolean isRippleAnimationRunning() {
        return mAnimator != null && mAnimator.isRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null)
            mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isRippleAnimationRunning())
            return;

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        int baseAlpha = mRipplePaint.getAlpha();

        // The rings start one after another: ring i covers the part of the run from i/(count+1)
        // to (i+2)/(count+1), growing from half the radius to the full radius while it fades.
        float span = 2f / (RIPPLE_COUNT + 1);
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            float start = (float) i / (RIPPLE_COUNT + 1);
            float local = (mProgress - start) / span;
            if (local <= 0f || local >= 1f)
                continue;
            mRipplePaint.setAlpha((int) (baseAlpha * (1f - local) * 0.6f));
            canvas.drawCircle(cx, cy, maxRadius * (0.5f + 0.5f * local), mRipplePaint);
        }
        mRipplePaint.setAlpha(baseAlpha);
    }
}
