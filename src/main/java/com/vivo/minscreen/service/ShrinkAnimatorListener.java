package com.vivo.minscreen.service;

import android.animation.Animator;
import android.view.View;

/**
 * In cancel and end, frameView is used without the null check that onAnimationStart makes.
 */
class ShrinkAnimatorListener implements Animator.AnimatorListener {
    final MinScreenService service;

    ShrinkAnimatorListener(MinScreenService minScreenService) {
        this.service = minScreenService;
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationCancel(Animator animator) {
        this.service.frameView.setAnimating(false, false);
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animator) {
        this.service.animationHelper.onAnimationFinished();
        // onShrinkEnd runs before the frame stops animating and is hidden.
        this.service.onShrinkEnd();
        this.service.frameView.setAnimating(false, false);
        this.service.frameView.setVisibility(View.INVISIBLE);
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationRepeat(Animator animator) {
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationStart(Animator animator) {
        if (this.service.frameView != null) {
            this.service.frameView.setAnimating(true, false);
            // The frame is marked as closing at the start of the shrink.
            this.service.frameView.setClose(true);
        }
    }
}
