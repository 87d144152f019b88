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
        // minus the service offset. surfaceManager must be non-null; frameView may be null.
        float f = (Float) valueAnimator.getAnimatedValue();
        this.service.surfaceManager.setMinSurfaceTransform(f, f, this.service.getTargetX() - this.service.offsetX, this.service.getTargetY() - this.service.offsetY, true, this.service.surfaceRect.left, this.service.surfaceRect.top);
        if (this.service.frameView != null) {
            this.service.frameView.followSurface(f, this.service.surfaceManager.getMinSurfaceX(), this.service.surfaceManager.getMinSurfaceY());
        }
    }
}
