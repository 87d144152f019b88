/*
 * Image view that, on one draw pass, overlays the bitmap into the four corners of the crop area
 * with a multiply blend, then sets cropped so later passes skip it until setCropState(false)
 * re-arms it. The lock guards cropped and the corner drawing against setCropState calls.
 */
package com.vivo.minscreen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import vivo.util.VLog;

public class ScreenShotImageView extends ImageView {
    private Paint paint;
    private boolean cropped;
    private float cropRight;
    private float cropBottom;
    private Bitmap bitmap;
    private int cornerWidth;
    private int cornerHeight;
    private Rect srcRect;
    private RectF dstRect;
    private Object lock;

    public ScreenShotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = null;
        this.cropped = false;
        this.cropRight = 0.0F;
        this.cropBottom = 0.0F;
        this.bitmap = null;
        this.cornerWidth = 0;
        this.cornerHeight = 0;
        this.srcRect = null;
        this.dstRect = null;
        this.lock = new Object();
        this.initPaint();
    }

    private void initPaint() {
        this.paint = new Paint();
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(true);
        // MULTIPLY blends the corner pieces with what is already drawn instead of painting over
        // it.
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        this.srcRect = new Rect();
        this.dstRect = new RectF();
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized(this.lock) {
            // Skips when the corners are already drawn for this crop, when no bitmap is set, or
            // when it has been recycled, so a recycled bitmap is never drawn.
            if (!this.cropped && this.bitmap != null && !this.bitmap.isRecycled()) {
                // Offsets of the far corners: with cropRight 720 and cornerWidth 40 the right-hand
                // corners span x 680 to 720; the bottom works the same with cropBottom and
                // cornerHeight.
                float rightShift = this.cropRight - this.cornerWidth;
                float bottomShift = this.cropBottom - this.cornerHeight;
                this.dstRect.set(0.0F, 0.0F, this.cornerWidth, this.cornerHeight);
                canvas.drawBitmap(this.bitmap, this.srcRect, this.dstRect, this.paint);
                this.dstRect.set(rightShift, 0.0F, this.cropRight, this.cornerHeight);
                canvas.drawBitmap(this.bitmap, this.srcRect, this.dstRect, this.paint);
                this.dstRect.set(0.0F, bottomShift, this.cornerWidth, this.cropBottom);
                canvas.drawBitmap(this.bitmap, this.srcRect, this.dstRect, this.paint);
                this.dstRect.set(rightShift, bottomShift, this.cropRight, this.cropBottom);
                canvas.drawBitmap(this.bitmap, this.srcRect, this.dstRect, this.paint);
                // Set inside the lock, so a concurrent setCropState(false) either lands before
                // this draw or re-arms the next one.
                this.cropped = true;
            }
        }

        VLog.d("jzl", "test min screen ScreenShotImageView onDraw");
    }

    public void setCropState(boolean cropped) {
        synchronized(this.lock) {
            this.cropped = cropped;
        }
    }
}
