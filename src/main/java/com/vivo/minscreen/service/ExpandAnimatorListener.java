package com.vivo.minscreen.service;

import android.animation.Animator;
import android.view.View;

import vivo.util.VLog;

/**
 * In cancel and end, frameView is used without the null check that onAnimationStart makes.
 */
class ExpandAnimatorListener implements Animator.AnimatorListener {
    final MinScreenService service;

    ExpandAnimatorListener(MinScreenService minScreenService) {
        this.service = minScreenService;
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationCancel(Animator animator) {
        this.service.frameView.setAnimating(false, false);
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animator) {
        this.service.animationHelper.onAnimationFinished();
        this.service.frameView.setVisibility(View.VISIBLE);
        this.service.frameView.resetLayout();
        this.service.frameView.setAnimating(false, false);
        // After expansion the frame is reset and then faded in from 0 to 1 over 150 ms.
        this.service.frameView.startAlphaAnimation(0.0f, 1.0f, 150);
        this.service.frameView.showControls();
        // The leader is shown only when isFirstLoad is set.
        if (this.service.isFirstLoad) {
            MinScreenService.access$800(this.service, "first load the minscreen,open the leader!");
            this.service.showLeader();
        }
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationRepeat(Animator animator) {
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationStart(Animator animator) {
        VLog.d("MinScreenService", "onAnimationStart  mWM.addView");
        // The root view is added when the animation starts, so the window exists for the first
        // frame. WindowManager.addView throws if the view is already attached.
        this.service.windowManager.addView(this.service.rootView, this.service.layoutParams);
        if (this.service.frameView != null) {
            this.service.frameView.setAnimating(true, true);
        }
    }
}
