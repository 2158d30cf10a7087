package com.weltavia.livelink.ui.followedviewplayer.draggableview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.weltavia.livelink.ui.followedviewplayer.draggableview.transformer.Transformer;
import com.weltavia.livelink.ui.followedviewplayer.draggableview.transformer.TransformerFactory;

/**
 * Video panel that the user drags down to minimise it into the bottom right corner, and up, or
 * taps, to bring it back to full size.
 * <p>
 * The first child is the panel that moves; further children stay where they are. A drag that
 * starts on the panel moves it with the finger; on release it settles to full size or to the
 * corner, whichever is nearer or flung towards, and the listener hears onMaximized or
 * onMinimized. A tap on the full-size panel that no child takes is reported as onClickEvent. The
 * listener's onPause and onResume follow the window visibility of this view, for the video
 * renderers inside it. While minimised, touches outside the small panel pass to the views below.
 */
public class DraggableView extends RelativeLayout {

    /**
     * Video renderers are surface views, which do not shrink with view scaling, so the panel is
     * resized instead.
     */
    private static final boolean USE_RESIZE = true;

    private static final long SETTLE_DURATION_MS = 250;
    /** Fling speed, in dp per second, that decides the direction whatever the position. */
    private static final float MIN_FLING_DP_PER_S = 600f;

    private DraggableListener mListener;
    private Transformer mTransformer;
    private View mDraggedView;

    private final int mTouchSlop;
    private final float mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mSettleAnimator;

    private float mOffset;
    private boolean mMinimized;
    private boolean mTouchOnPanel;
    private boolean mDragging;
    private float mDownX, mDownY;
    private float mDownOffset;

    private final Rect mHitRect = new Rect();

    public DraggableView(Context context) {
        this(context, null);
    }

    public DraggableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMinFlingVelocity = MIN_FLING_DP_PER_S * context.getResources().getDisplayMetrics().density;
    }

    public void setDraggableListener(DraggableListener listener) {
        mListener = listener;
    }

    private Transformer getTransformer() {
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        if (first != mDraggedView) {
            mDraggedView = first;
            mTransformer = first == null ? null
                    : new TransformerFactory().getTransformer(USE_RESIZE, first, this);
        }
        return mTransformer;
    }

    private boolean isOnPanel(float x, float y) {
        if (mDraggedView == null)
            return false;
        mDraggedView.getHitRect(mHitRect);
        return mHitRect.contains((int) x, (int) y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getTransformer() == null)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                // The minimised panel takes every touch, so a tap on it restores it.
                return mTouchOnPanel && mMinimized;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (mTouchOnPanel && !mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop
                        && Math.abs(ev.getY() - mDownY) > Math.abs(ev.getX() - mDownX)) {
                    mDragging = true;
                    return true;
                }
                return mDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetGesture();
                return false;
            default:
                return mDragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getTransformer() == null)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                // Not on the panel: the touch is left to the views below.
                return mTouchOnPanel;
            case MotionEvent.ACTION_MOVE:
                if (!mTouchOnPanel)
                    return false;
                trackVelocity(ev);
                if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop)
                    mDragging = true;
                if (mDragging)
                    setOffset(mDownOffset + (ev.getY() - mDownY) / mTransformer.getDragRange());
                return true;
            case MotionEvent.ACTION_UP:
                if (!mTouchOnPanel)
                    return false;
                trackVelocity(ev);
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityY = mVelocityTracker.getYVelocity();
                    boolean minimize;
                    if (Math.abs(velocityY) > mMinFlingVelocity)
                        minimize = velocityY > 0;
                    else
                        minimize = mOffset > 0.5f;
                    settleTo(minimize);
                } else if (mMinimized) {
                    settleTo(false);
                } else if (mListener != null) {
                    mListener.onClickEvent();
                }
                resetGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging)
                    settleTo(mOffset > 0.5f);
                resetGesture();
                return true;
            default:
                return mTouchOnPanel;
        }
    }

    private void startGesture(MotionEvent ev) {
        if (mSettleAnimator != null)
            mSettleAnimator.cancel();
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDownOffset = mOffset;
        mDragging = false;
        mTouchOnPanel = isOnPanel(ev.getX(), ev.getY());
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.clear();
        mVelocityTracker.addMovement(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker != null)
            mVelocityTracker.addMovement(ev);
    }

    private void resetGesture() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void setOffset(float offset) {
        mOffset = Math.max(0f, Math.min(1f, offset));
        mTransformer.transform(mOffset);
    }

    private void settleTo(final boolean minimize) {
        if (mSettleAnimator != null)
            mSettleAnimator.cancel();
        final float target = minimize ? 1f : 0f;
        mSettleAnimator = ValueAnimator.ofFloat(mOffset, target);
        mSettleAnimator.setDuration(SETTLE_DURATION_MS);
        mSettleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((float) animation.getAnimatedValue());
            }
        });
        mSettleAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled)
                    return;
                setOffset(target);
                mMinimized = minimize;
                if (mListener != null) {
                    if (minimize)
                        mListener.onMinimized();
                    else
                        mListener.onMaximized();
                }
            }
        });
        mSettleAnimator.start();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (mListener == null)
            return;
        if (visibility == View.VISIBLE)
            mListener.onResume();
        else
            mListener.onPause();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mSettleAnimator != null)
            mSettleAnimator.cancel();
        super.onDetachedFromWindow();
    }
}
