package com.vivo.minscreen.service;

import android.animation.ValueAnimator;

class ShrinkAnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {
    final MinScreenService service;

    ShrinkAnimatorUpdater(MinScreenService minScreenService) {
        this.service = minScreenService;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Same transform as the expand updater: uniform scale f, translated to target minus
        // offset.
        float f = (Float) valueAnimator.getAnimatedValue();
        this.service.surfaceManager.setMinSurfaceTransform(f, f, this.service.getTargetX() - this.service.offsetX, this.service.getTargetY() - this.service.offsetY, true, this.service.surfaceRect.left, this.service.surfaceRect.top);
        if (this.service.frameView != null) {
            this.service.frameView.followSurface(f, this.service.surfaceManager.getMinSurfaceX(), this.service.surfaceManager.getMinSurfaceY());
        }
    }
}
