package com.vivo.minscreen.view;

import android.animation.Animator;

// AnimatorListener变换监听器
class FrameAnimatorListener
        implements Animator.AnimatorListener {
    final FloatWindowView owner;

    FrameAnimatorListener(FloatWindowView owner) {
        this.owner = owner;
    }

    /**
     * Cancel and end both clear isAnimating and restore the same corner color. A cancelled
     * animation therefore leaves the same state as a finished one.
     */
    public void onAnimationCancel(Animator animation) {
        owner.isAnimating = false;
        owner.cornerColor = FloatWindowView.COLOR_MASK;
    }

    public void onAnimationEnd(Animator animation) {
        owner.isAnimating = false;
        owner.cornerColor = FloatWindowView.COLOR_MASK;
    }

    public void onAnimationRepeat(Animator animation) {}

    public void onAnimationStart(Animator animation) {
        owner.isAnimating = true;
    }
}
