package com.vivo.minscreen.service;

import android.animation.Animator;
import android.view.View;

/**
 * In cancel and end, floatWindowView is used without the null check that onAnimationStart makes.
 */
class ShrinkAnimatorListener implements Animator.AnimatorListener {
    final MinScreenService service;

    ShrinkAnimatorListener(MinScreenService minScreenService) {
        this.service = minScreenService;
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationCancel(Animator animator) {
        this.service.floatWindowView.setScaleState(false, false);
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animator) {
        this.service.stateFlags.clearBusy();
        // stopService runs before the frame stops animating and is hidden.
        this.service.stopService();
        this.service.floatWindowView.setScaleState(false, false);
        this.service.floatWindowView.setVisibility(View.INVISIBLE);
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationRepeat(Animator animator) {
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationStart(Animator animator) {
        if (this.service.floatWindowView != null) {
            this.service.floatWindowView.setScaleState(true, false);
            // The frame is marked as closing at the start of the shrink.
            this.service.floatWindowView.setClose(true);
        }
    }
}
