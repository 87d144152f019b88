package com.vivo.minscreen.service;

import android.animation.ValueAnimator;

class ExpandAnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {
    final MinScreenService service;

    ExpandAnimatorUpdater(MinScreenService minScreenService) {
        this.service = minScreenService;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animated value is used as both the x and y scale. The translation is the target
        // minus the service offset. surfaceManager must be non-null; floatWindowView may be null.
        float f = (Float) valueAnimator.getAnimatedValue();
        this.service.surfaceManager.setMinSurfaceTransform(f, f, this.service.getScaleCenterX() - this.service.leftPadding, this.service.getScaleCenterY() - this.service.titleHeight, true, this.service.touchRect.left, this.service.touchRect.top);
        if (this.service.floatWindowView != null) {
            this.service.floatWindowView.updateSurfaceRect(f, this.service.surfaceManager.getMinSurfaceX(), this.service.surfaceManager.getMinSurfaceY());
        }
    }
}
