package com.vivo.minscreen.service;

import android.animation.Animator;
import android.view.View;

import vivo.util.VLog;

/**
 * In cancel and end, floatWindowView is used without the null check that onAnimationStart makes.
 */
class ExpandAnimatorListener implements Animator.AnimatorListener {
    final MinScreenService service;

    ExpandAnimatorListener(MinScreenService minScreenService) {
        this.service = minScreenService;
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationCancel(Animator animator) {
        this.service.floatWindowView.setScaleState(false, false);
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animator) {
        this.service.stateFlags.clearBusy();
        this.service.floatWindowView.setVisibility(View.VISIBLE);
        this.service.floatWindowView.layoutChildren(this.service.outerRect);
        this.service.floatWindowView.setScaleState(false, false);
        // After expansion the frame buttons get their touch bounds, then fade in from 0 to 1
        // over 150 ms.
        this.service.floatWindowView.createScaleAnimator(0.0f, 1.0f, 150).start();
        this.service.floatWindowView.showAll();
        // The leader is shown only when showGui is set.
        if (this.service.showGui) {
            this.service.log("first load the minscreen,open the leader!");
            this.service.showGuiView();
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
        this.service.windowManager.addView(this.service.rootContainer, this.service.layoutParams);
        if (this.service.floatWindowView != null) {
            this.service.floatWindowView.setScaleState(true, true);
        }
    }
}
