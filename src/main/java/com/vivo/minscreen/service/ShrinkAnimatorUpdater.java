/*
 * Applies each frame's animated value as equal x and y scale to the small surface, about the
 * service's scale centre shifted by the left padding and title height. It then moves the frame
 * view to the surface's new position.
 */
package com.vivo.minscreen.service;

import android.animation.ValueAnimator;

class ShrinkAnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {
    final MinScreenService service;

    ShrinkAnimatorUpdater(MinScreenService minScreenService) {
        this.service = minScreenService;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Float values. surfaceManager must be non-null, while
        // floatWindowView is checked first.
        float f = (Float) valueAnimator.getAnimatedValue();
        this.service.surfaceManager.setMinSurfaceTransform(f, f, this.service.getScaleCenterX() - this.service.leftPadding, this.service.getScaleCenterY() - this.service.titleHeight, true, this.service.touchRect.left, this.service.touchRect.top);
        if (this.service.floatWindowView != null) {
            this.service.floatWindowView.updateSurfaceRect(f, this.service.surfaceManager.getMinSurfaceX(), this.service.surfaceManager.getMinSurfaceY());
        }
    }
}
