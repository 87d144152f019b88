/*
 * Applies each animated alpha to the owner's frame and tints the corner white with alpha scaled by
 * 38, so 0.5 gives 19, then redraws; the animated value must be a Float.
 */
package com.vivo.minscreen.view;

import android.animation.ValueAnimator;
import android.graphics.Color;

class FrameAlphaUpdater implements ValueAnimator.AnimatorUpdateListener {
    final FloatWindowView owner;


    FrameAlphaUpdater(FloatWindowView owner) {
        this.owner = owner;
    }

    public void onAnimationUpdate(ValueAnimator animation) {
        float alpha = ((Float)animation.getAnimatedValue()).floatValue();
        owner.setFrameAlpha(alpha);
        owner.cornerColor = Color.argb((int)(38.0F * alpha), 255, 255, 255);
        owner.invalidate();
    }
}
