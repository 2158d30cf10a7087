/*
 * Provides a panel that slides down into view or up out of view each time toggle is called.
 * Opening translates it from minus its height to 0. Closing translates it back up with a fade
 * added, and collapseListener sets it to GONE once that animation ends. The open state lives only
 * in isOpen, which starts false.
 */
package com.weltavia.iqmobile;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.weltavia.R;

public class SlidingPanel extends LinearLayout {
    /**
     * Animation duration in milliseconds; the constructor replaces the 300 default with 2000.
     */
    private int speed = 300;

    private boolean isOpen = false;

    private Animation fadeOut = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        speed = 2000;
        a.recycle();

        fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    public void toggle() {
        AnimationSet set = new AnimationSet(true);
        TranslateAnimation translation;
        isOpen = !isOpen;
        // The panel is made visible in both directions so that the closing animation is drawn;
        // collapseListener hides it afterwards.
        setVisibility(View.VISIBLE);
        if (isOpen) {
            // getHeight returns 0 before layout, and in that case the translation covers no
            // distance.
            translation = new TranslateAnimation(0.0f, 0.0f, -getHeight(), 0.0f);
        } else {
            translation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -getHeight());
            translation.setAnimationListener(collapseListener);
            set.addAnimation(fadeOut);
        }
        set.addAnimation(translation);
        set.setDuration(speed);
        set.setInterpolator(new AccelerateInterpolator(1.0f));
        startAnimation(set);
    }


    Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

}
