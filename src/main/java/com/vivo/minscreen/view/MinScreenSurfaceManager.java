/*
 * Holds one session with two surfaces: an image surface and a small min surface stacked one layer
 * above it. It positions, sizes, rotates, shows, hides and destroys them, and many calls group
 * their changes in one global transaction when anim is true. getInstance builds the singleton
 * inside an open transaction. setRotation turns each surface's rotation matrix into a position
 * plus a 2x2 matrix through applyMinMatrix and applyImageMatrix. currRotation is shared state:
 * setPosition goes through setRotation when it is not ROTATION_0, and the screenshot methods use
 * it to turn captured bitmaps back upright. destroy hides both surfaces, destroys them, kills the
 * session and clears the singleton so getInstance can build a new one.
 */
package com.vivo.minscreen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.util.FtFeature;
import android.view.Surface;

import app.display.MinScreenUtil;
import app.display.ReflectUtils;
import app.display.SurfaceAdapter;
import app.display.SurfaceControlAdapter;

import com.vivo.minscreen.service.MinScreenService;

import java.lang.reflect.InvocationTargetException;

import vivo.util.VLog;

/** Manage the minscreen surface. */
public final class MinScreenSurfaceManager {
    private static final String TAG = "MinScreenSurface";

    /**
     * Monitor for getInstance's double-checked creation; the zero-length array is only an object
     * to lock on.
     */
    private static byte[] lock = new byte[0];
    private static MinScreenSurfaceManager instance;

    /**
     * Created by reflection and handed to both adapters; it stays null if reflection throws, and
     * destroySurfaces kills it and then clears it.
     */
    private Object surfaceSession = null;
    private SurfaceControlAdapter imageSurface = null;
    private SurfaceControlAdapter minSurface = null;
    /**
     * Last rotation given to setRotation; setPosition and captureScreenshotRotated branch on it.
     */
    private int currRotation = Surface.ROTATION_0;
    /**
     * Reused by setMinSurfaceTransform and reset on each call, so it carries nothing from one call
     * to the next.
     */
    private Matrix surfaceMatrix = new Matrix();
    /**
     * Only applyMinMatrix writes these two fields, so a setPosition at ROTATION_0 leaves them
     * unchanged.
     */
    private float minSurfaceX = 0;
    private float minSurfaceY = 0;

    /**
     * Reflection failures are only logged, leaving surfaceSession null. Both surfaces start at 1x1
     * unless a rect is given. The min layer is one above the image layer. getInstance passes layer
     * stack 0.
     */
    private MinScreenSurfaceManager(int layerStack, RectF minRect, RectF overlayRect) {
        try {
            surfaceSession = ReflectUtils.newInstance("android.view.SurfaceSession", (Object[]) null);
        } catch (NoSuchMethodException e) {
            VLog.e(TAG, "MinScreenSurface: 1" + e);
        } catch (ClassNotFoundException | InstantiationException
                | IllegalAccessException | InvocationTargetException e) {
            VLog.e(TAG, "MinScreenSurface: "+ e);
        }
        // The two branches differ only in the flags value passed to the adapter; MinScreenUtil
        // picks which one is used.
        if (MinScreenUtil.useAlternateSurfaceFlags()) {
            minSurface = new SurfaceControlAdapter(surfaceSession, "MinScreenSurface",
                    1, 1, PixelFormat.TRANSLUCENT, 0x000020004, null, -1, Process.SYSTEM_UID);
        } else {
            minSurface = new SurfaceControlAdapter(surfaceSession, "MinScreenSurface",
                    1, 1, PixelFormat.TRANSLUCENT, 0x0000040004, null, -1, Process.SYSTEM_UID);
        }
        // These setters get anim false and open no transaction of their own; getInstance wraps the
        // whole constructor in one transaction.
        setMinLayerStack(layerStack, false);
        setMinLayer(MinScreenUtil.useHighLayers() ? 310999 : 250999, false);
        // A null minRect leaves the surface at 1x1. The int casts truncate, so a width of 100.7
        // gives 100.
        if (null != minRect) {
            setPosition(minRect.left, minRect.top, false);
            setMinSize((int) minRect.width(), (int) minRect.height(), false);
        }

        // The full-size variant takes its size from the screen size MinScreenService reports; a
        // non-null overlayRect below still resizes it.
        if (MinScreenUtil.isFullSizeImageSurface()) {
            MinScreenService service = MinScreenService.getInstance();
            imageSurface = new SurfaceControlAdapter(surfaceSession, "MSImageScreenSurface",
                service.getScreenWidth(), service.getScreenHeight(), PixelFormat.TRANSLUCENT, 0x00000004, null, -1,
                Process.SYSTEM_UID);
        } else {
            imageSurface = new SurfaceControlAdapter(surfaceSession, "MSImageScreenSurface",
                    1, 1, PixelFormat.TRANSLUCENT, 0x00000004, null, -1, Process.SYSTEM_UID);
        }
        setImageLayerStack(layerStack, false);
        setImageLayer(MinScreenUtil.useHighLayers() ? 310998 : 250998, false);
        if (null != overlayRect) {
            setImagePosition(overlayRect.left, overlayRect.top, false);
            setImageSize((int) overlayRect.width(), (int) overlayRect.height(), false);
        }

        VLog.d(TAG, "MinScreenSurface is created!");
    }

    public void setMinSurfaceTransform(float scaleX,
                float scaleY, float pivotX,float pivotY, boolean anim, float offsetX, float offsetY) {
        // Scales about the pivot, then shifts. Example: scale 0.5 about (100, 200) maps (300, 400)
        // to (200, 300), and an offset of (10, 0) moves it to (210, 300). applyMinMatrix then uses
        // the translation as the position and the scale as the surface matrix.
        surfaceMatrix.reset();
        surfaceMatrix.setScale(scaleX, scaleY, pivotX, pivotY);
        surfaceMatrix.postTranslate(offsetX, offsetY);
        applyMinMatrix(surfaceMatrix, anim);
    }

    public void setImagePosition(float x, float y, boolean anim) {
        imageSurface.setPosition(x, y, anim);
    }

    public void setRotation(int rotation, float translateX, float translateY, boolean anim) {
        VLog.d(TAG, "setRotation translateX=" + translateX + " translateY=" + translateY +
                " rotation=" + rotation);
        currRotation = rotation;
        // delta is the turn from rotation back to ROTATION_0. For ROTATION_90 (value 1) it is 0 -
        // 1 + 4 = 3, so both surfaces get the 270-degree matrix.
        int delta = computeRotationDelta(rotation, Surface.ROTATION_0);
        Matrix matrix = new Matrix();
        // Only the min matrix adds translateX/Y after the rotation. The image surface gets just
        // the rotation plus the offset from its own size.
        createMinRotationMatrix(delta, minSurface.getWidth(), minSurface.getHeight(),
                translateX, translateY, matrix);
        applyMinMatrix(matrix, anim);

        Matrix imageM = new Matrix();
        createImageRotationMatrix(delta, imageSurface.getWidth(), imageSurface.getHeight(), imageM);
        applyImageMatrix(imageM, anim);
    }

    public void setImageSize(int w, int h, boolean anim) {
        VLog.d(TAG, "setImageSize setSize w=" + w + " h=" + h);
        imageSurface.setBufferSize(w, h, anim);
    }

    public void setImageLayer(int layer, boolean anim) {
        imageSurface.setLayer(layer, anim);
    }

    public void showLargeSurface(Drawable image, boolean anim) {
        VLog.d(TAG, "showLargeSurface " + anim);
        if (null == image) {
            VLog.d(TAG, "showLargeSurface imageSurfaceBitmap is null");
            return;
        }
        showImageSurface(image, anim);
    }

    /**
     * Both surfaces are destroyed before the session that created them is killed, and the fields
     * are cleared afterwards. With anim true the whole teardown runs in one transaction.
     */
    public void destroySurfaces(boolean anim) {
        VLog.d(TAG, "MinScreenSurface is going to be destroy!");
        if (anim) {
            SurfaceControlAdapter.openTransaction();
            try {
                minSurface.destroy(false);
                imageSurface.destroy(false);
                ReflectUtils.invokeMethod(surfaceSession, "kill", new Object[0]);
                imageSurface = null;
                minSurface = null;
                surfaceSession = null;
            } finally {
                SurfaceControlAdapter.closeTransaction();
            }
        } else {
            minSurface.destroy(false);
            imageSurface.destroy(false);
            ReflectUtils.invokeMethod(surfaceSession, "kill", new Object[0]);
            minSurface = null;
            imageSurface = null;
            surfaceSession = null;
        }
    }

    public float getMinSurfaceX() {
        return minSurfaceX;
    }

    /**
     * Only the first call uses minRect and overlayRect; later calls return the existing instance
     * and ignore all arguments.
     */
    public static MinScreenSurfaceManager getInstance(
            RectF minRect, RectF overlayRect, Context context) {
        if (null == instance) {
            synchronized (lock) {
                if (null == instance) {
                    // The open transaction makes every initial setting of both surfaces take
                    // effect together.
                    SurfaceControlAdapter.openTransaction();
                    try {
                        instance = new MinScreenSurfaceManager(0, minRect, overlayRect);
                    } finally {
                        SurfaceControlAdapter.closeTransaction();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Hides the min surface at once and the image surface in its own transaction, then destroys
     * both. Clearing instance lets the next getInstance create new surfaces.
     */
    public static void destroy() {
        if (instance != null) {
            VLog.d(TAG, "destroyMSSurface");
            instance.hideMinSurface(false);
            instance.hideImageSurface(true);
            instance.destroySurfaces(true);
            instance = null;
        }
    }

    /**
     * At ROTATION_0, (x, y) goes straight to the min surface. Otherwise it becomes the translation
     * added after the rotation matrix, so the surface keeps its rotated orientation at the new
     * point. The nested setRotation runs with anim false, so at most one transaction is open here.
     */
    public void setPosition(float x, float y, boolean anim) {
        VLog.d(TAG, "setPosition x=" + x + " y=" + y + " mCurrRotation=" + currRotation);
        if (anim) {
            SurfaceControlAdapter.openTransaction();
        }
        if (currRotation == Surface.ROTATION_0) {
            minSurface.setPosition(x, y, false);
        } else {
            setRotation(currRotation, x, y, false);
        }
        if (anim) {
            SurfaceControlAdapter.closeTransaction();
        }
    }

    public void setMinSize(int w, int h, boolean anim) {
        VLog.d(TAG, "mMinSurface setSize w=" + w + " h=" + h);
        minSurface.setBufferSize(w, h, anim);
    }

    public void setImageLayerStack(int layerStack, boolean anim) {
        imageSurface.setLayerStack(layerStack, anim);
    }

    /**
     * The adapter call always gets false; when anim is true, the transaction opened here does the
     * grouping. The show and hide methods below follow the same pattern.
     */
    public void hideLargeSurface(boolean anim) {
        VLog.d(TAG, "hideLargeSurface " + anim);
        if (anim) {
            SurfaceControlAdapter.openTransaction();
            try {
                imageSurface.hide(false);
            } finally {
                SurfaceControlAdapter.closeTransaction();
            }
        } else {
            imageSurface.hide(false);
        }
    }

    public float getMinSurfaceY() {
        return minSurfaceY;
    }

    public void setMinLayer(int layer, boolean anim) {
        minSurface.setLayer(layer, anim);
    }

    public void hideMinSurface(boolean anim) {
        VLog.d(TAG, "hideMinSurface " + anim);
        if (anim) {
            SurfaceControlAdapter.openTransaction();
            try {
                minSurface.hide(false);
            } finally {
                SurfaceControlAdapter.closeTransaction();
            }
        } else {
            minSurface.hide(false);
        }
    }

    public Bitmap captureScreenshot(int width, int height) {
        // Layers from 0 are captured, up to 0 when trusted overlays are supported, otherwise up to
        // one below the image layer.
        return captureScreenshotRotated(width, height, 0,
            MinScreenUtil.isTrustedOverlaySupported() ? 0 : MinScreenUtil.useHighLayers()
                ? 310997 : 250997);
    }

    /**
     * Returns null when the capture fails. At ROTATION_0 on API 18 and above, the capture is
     * copied to an immutable ARGB_8888 bitmap and the original is recycled. For other rotations,
     * the capture is drawn turned into a new bitmap.
     */
    public Bitmap captureScreenshotRotated(int srcWidth, int srcHeight, int minLayer, int maxLayer) {
        Bitmap bitmap = SurfaceControlAdapter.captureScreen(srcWidth, srcHeight, minLayer, maxLayer);
        if (bitmap == null) {
            return null;
        }
        if (currRotation == Surface.ROTATION_0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Bitmap bp = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                bitmap.recycle();
                return bp;
            }
            return bitmap;
        }
        VLog.d(TAG, "screenshot mCurrRotation=" + currRotation);
        VLog.d(TAG, "screenshot width=" + srcWidth);
        VLog.d(TAG, "screenshot height=" + srcHeight);
        int xSpace = 0;
        int ySpace = 0;
        int contentWidth = srcWidth;
        int contentHeight = srcHeight;
        // For 90 and 270 the output swaps width and height. ROTATION_180 and any other value keep
        // the size and shift by both dimensions, because a 180-degree turn maps (x, y) to (-x,
        // -y).
        switch (currRotation) {
            case Surface.ROTATION_90:
                contentHeight = srcWidth;
                contentWidth = srcHeight;
                ySpace = srcWidth;
                break;
            case Surface.ROTATION_270:
                contentWidth = srcHeight;
                contentHeight = srcWidth;
                // For ROTATION_270 the rotate below is 90 degrees, which maps (x, y) to (-y, x). x
                // then spans -srcHeight..0, and xSpace = srcHeight shifts it back to 0..srcHeight.
                xSpace = srcHeight;
                break;
            case Surface.ROTATION_180:
            default:
                xSpace = srcWidth;
                ySpace = srcHeight;
                break;
        }
        Bitmap output = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Matrix matrix = new Matrix();
        // Example for ROTATION_90 with srcWidth 1080 and srcHeight 2340: the output is 2340x1080.
        // A 270-degree turn maps (x, y) to (y, -x), so y spans -1080..0, and the shift by ySpace
        // = 1080 brings it back to 0..1080.
        matrix.setRotate(360 - currRotation * 90);
        matrix.postTranslate(xSpace, ySpace);
        canvas.drawBitmap(bitmap, matrix, null);
        // The source is recycled once it is drawn, because only output is returned.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return output;
    }

    public void showMinSurface(boolean anim){
        VLog.d(TAG, "showMinSurface " + anim);
        if (anim) {
            SurfaceControlAdapter.openTransaction();
            try {
                minSurface.show(false);
            } finally {
                SurfaceControlAdapter.closeTransaction();
            }
        } else {
            minSurface.show(false);
        }
    }

    /**
     * Each case rotates about the origin, then shifts so the rotated rect starts again at (0, 0).
     * Example: 90 degrees maps a width x height rect to x in -height..0, and postTranslate(height,
     * 0) brings it back. For 270 degrees, y falls in -width..0, so the shift is (0, width). An
     * unknown rotation returns with outMatrix unchanged and skips translateX/Y.
     */
    private void createMinRotationMatrix(
            int rotation, float width, float height, float translateX, float translateY,
            Matrix outMatrix) {
        VLog.d(TAG, "createMSRotationMatrix-->rotation=" + rotation);
        VLog.d(TAG, "createMSRotationMatrix-->width=" + width);
        VLog.d(TAG, "createMSRotationMatrix-->height=" + height);
        VLog.d(TAG, "createMSRotationMatrix-->translateX=" + translateX);
        VLog.d(TAG, "createMSRotationMatrix-->translateY=" + translateY);
        switch (rotation) {
            case Surface.ROTATION_0:
                outMatrix.reset();
                break;
            case Surface.ROTATION_90:
                outMatrix.setRotate(90, 0, 0);
                outMatrix.postTranslate(height, 0);
                break;
            case Surface.ROTATION_180:
                outMatrix.setRotate(180, 0, 0);
                outMatrix.postTranslate(width, height);
                break;
            case Surface.ROTATION_270:
                outMatrix.setRotate(270, 0, 0);
                outMatrix.postTranslate(0, width);
                break;
            default:
                return;
        }
        outMatrix.postTranslate(translateX, translateY);
    }

    /**
     * Uses the same per-rotation matrices as createMinRotationMatrix but adds no translation. An
     * unknown rotation leaves outMatrix as passed, which in setRotation is a new identity Matrix.
     */
    private void createImageRotationMatrix(
            int rotation, float width, float height, Matrix outMatrix) {
        VLog.d(TAG, "createIMRotationMatrix-->rotation=" + rotation);
        VLog.d(TAG, "createIMRotationMatrix-->width=" + width);
        VLog.d(TAG, "createIMRotationMatrix-->height=" + height);
        switch (rotation) {
            case Surface.ROTATION_0:
                outMatrix.reset();
                break;
            case Surface.ROTATION_90:
                outMatrix.setRotate(90, 0, 0);
                outMatrix.postTranslate(height, 0);
                break;
            case Surface.ROTATION_180:
                outMatrix.setRotate(180, 0, 0);
                outMatrix.postTranslate(width, height);
                break;
            case Surface.ROTATION_270:
                outMatrix.setRotate(270, 0, 0);
                outMatrix.postTranslate(0, width);
                break;
            default:
                break;
        }
    }

    /**
     * Only the translation and the 2x2 scale/skew part are pushed; perspective entries are
     * dropped. For the 90-degree matrix, MSCALE_X and MSCALE_Y are 0, MSKEW_X is -1 and MSKEW_Y is
     * 1.
     */
    private void applyImageMatrix(Matrix matrix, boolean isAnim) {
        float[] tmpFloats = new float[9];
        matrix.getValues(tmpFloats);
        if (isAnim) {
            SurfaceControlAdapter.openTransaction();
        }
        VLog.d(TAG, "tmpFloats[Matrix.MTRANS_X]=" + tmpFloats[Matrix.MTRANS_X]);
        VLog.d(TAG, "tmpFloats[Matrix.MTRANS_Y]=" + tmpFloats[Matrix.MTRANS_Y]);
        imageSurface.setPosition(tmpFloats[Matrix.MTRANS_X], tmpFloats[Matrix.MTRANS_Y], false);
        imageSurface.setMatrix(
                tmpFloats[Matrix.MSCALE_X], tmpFloats[Matrix.MSKEW_Y],
                tmpFloats[Matrix.MSKEW_X], tmpFloats[Matrix.MSCALE_Y], false);
        if (isAnim) {
            SurfaceControlAdapter.closeTransaction();
        }
    }

    /**
     * Draws either into the surface of a SurfaceAdapter copy or into the adapter's own surface, as
     * MinScreenUtil selects. The copy is released on each normal exit after the null-image check,
     * including when lockCanvas throws.
     */
    private void drawImageSurface(Drawable image) {
        if (null == image) {
            return;
        }
        SurfaceAdapter sur = new SurfaceAdapter();
        sur.copyFrom(imageSurface.getSurfaceObject());
        // The dirty rect covers the whole surface, so the full buffer is redrawn.
        Rect rect = new Rect(0, 0, imageSurface.getWidth(), imageSurface.getHeight());

        Canvas canvas = null;
        Surface surface;
        if (MinScreenUtil.useCopiedSurface()) {
            surface = sur.getSurface();
        } else {
            surface = imageSurface.getSurface();
        }
        if (null == surface) {
            VLog.e(TAG, "getSurface = null,error");
            sur.release();
            return;
        }
        try {
            canvas = surface.lockCanvas(rect);
        } catch (Exception e) {
            VLog.e(TAG, "setImageSurfaceView: " + e);
        }
        VLog.d(TAG, "setImageSurfaceView " + image.getBounds());
        if (canvas != null) {
            if (FtFeature.isFeatureSupport("vivo.software.nightmode")) {
                MinScreenUtil.invokeMethod(canvas,
                    "setNightMode", new Class[]{int.class}, new Object[]{0});
            }
            // The black fill first keeps transparent parts of the drawable from showing old buffer
            // content. The 0x40000000 fill then lays a translucent black, about 25% opaque, over
            // the image.
            canvas.drawColor(Color.BLACK);
            image.draw(canvas);
            canvas.drawColor(0x40000000);
            surface.unlockCanvasAndPost(canvas);
        }
        sur.release();
    }

    /**
     * Gives 0..3 for inputs in 0..3. Example: (3, 0) gives -3 + 4 = 1. setRotation always passes
     * ROTATION_0 as newRotation.
     */
    private int computeRotationDelta(int rotation, int newRotation) {
        int delta = newRotation - rotation;
        if (delta < 0) {
            delta += 4;
        }
        return delta;
    }

    private void applyMinMatrix(Matrix matrix, boolean isAnim) {
        float[] tmpFloats = new float[9];
        matrix.getValues(tmpFloats);
        if (isAnim) {
            SurfaceControlAdapter.openTransaction();
        }
        // The cached translation lets getMinSurfaceX/Y report the position actually applied, pivot
        // and rotation offsets included.
        minSurfaceX = tmpFloats[Matrix.MTRANS_X];
        minSurfaceY = tmpFloats[Matrix.MTRANS_Y];
        minSurface.setPosition(tmpFloats[Matrix.MTRANS_X], tmpFloats[Matrix.MTRANS_Y], false);
        minSurface.setMatrix(
                tmpFloats[Matrix.MSCALE_X], tmpFloats[Matrix.MSKEW_Y],
                tmpFloats[Matrix.MSKEW_X], tmpFloats[Matrix.MSCALE_Y], false);
        if (isAnim) {
            SurfaceControlAdapter.closeTransaction();
        }
    }

    /**
     * The image is drawn before the surface is shown. When trusted overlays are supported, input
     * info is set afterwards, and any exception there is only logged.
     */
    private void showImageSurface(Drawable image, boolean isAnim) {
        VLog.d(TAG, "showImageSurface " + isAnim);
        drawImageSurface(image);
        if (isAnim) {
            SurfaceControlAdapter.openTransaction();
            try {
                imageSurface.show(false);
            } finally {
                SurfaceControlAdapter.closeTransaction();
            }
        } else {
            imageSurface.show(false);
        }
        if (MinScreenUtil.isTrustedOverlaySupported()) {
            try {
                imageSurface.setInputInfo("MSImageScreenSurface");
            } catch (Exception e) {
                VLog.d(TAG, "setTrustedOverlayInputInfo Exception:", e);
            }
        }
    }

    private void hideImageSurface(boolean anim) {
        VLog.d(TAG, "hideImageSurface " + anim);
        if (anim) {
            SurfaceControlAdapter.openTransaction();
            try {
                imageSurface.hide(false);
            } finally {
                SurfaceControlAdapter.closeTransaction();
            }
        } else {
            imageSurface.hide(false);
        }
    }
    /**
     * The capture is sized to the min surface. The computed value is the top layer captured, from
     * layer 0.
     */
    public Bitmap captureMinScreenshot() {
        int maxLayer = MinScreenUtil.isTrustedOverlaySupported() ? 0 : MinScreenUtil.useHighLayers()
                ? 310997 : 250997;
        return captureScreenshotRotated(minSurface.getWidth(), minSurface.getHeight(), 0, maxLayer);
    }

    public void setMinLayerStack(int layerStack, boolean anim) {
        minSurface.setLayerStack(layerStack, anim);
    }
}
