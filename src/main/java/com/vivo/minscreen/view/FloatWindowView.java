/*
 * Frames a scaled-down window: it lays out a title strip and an optional bottom button row around
 * a screenshot, keeps touch hit rectangles for those buttons in screen coordinates, and paints
 * rounded corners over the frame. The corners are made by copying the wallpaper pixels behind each
 * corner into small bitmaps and cutting a quarter-oval out of them with an XOR paint, so only
 * wallpaper outside the curve covers the square corner. Construction reads the MinScreenService
 * singleton before anything else, because resources, radii, the touch tree and the wallpaper all
 * come from it. onFinishInflate then resolves the child views, and onLayout re-runs
 * updateTitleFromService so hit areas follow the service's outer rect. During a scale animation
 * draw places corners from surfaceRect, set by updateSurfaceRect; otherwise it uses the service's
 * touchRect, and release recycles the bitmaps and sets isClosed so draw stops painting corners.
 */
package com.vivo.minscreen.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FtFeature;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.display.MinScreenLog;
import app.display.MinScreenUtil;
import app.display.StateFlags;

import com.vivo.minscreen.R;
import com.vivo.minscreen.service.MinScreenService;

import java.lang.reflect.Field;
import java.util.ArrayList;

import vivo.util.VLog;

/**
 * Built by XML inflation through the (Context, AttributeSet) constructor, which runs before
 * onFinishInflate. The child view fields are therefore null until inflation finishes.
 */
public class FloatWindowView
        extends LinearLayout
{
    private static final String TAG = "FloatWindowView";
    private static final int MARGIN_SIZE = 38;
    private static final int SHADOW_WIDTH = 3;
    private static final int ALPHA_DEFAULT = 255;
    /**
     * Default cornerColor, set in initPaints. When isClear is true, drawRoundMask draws this
     * colour over each copied corner before cutting the oval.
     */
    static final int COLOR_MASK = 0x26FFFFFF;
    /**
     * Starting radius only: initPaints replaces it with the dimension resource or with a value
     * computed from the display's round radii.
     */
    private static final float RADIUS_XY = 60F;
    /**
     * Corner bitmaps are radius + SHADOW_WIDTH on each side, so the left and top corners start 3
     * px outside the rect to cover the shadow border.
     */
    private static final float BORDER_OFFSET_X = SHADOW_WIDTH;
    private static final float BORDER_OFFSET_Y = SHADOW_WIDTH;
    private static final long ANIM_DURATION = 100;
    private static final String KEY = "virtural_key_mode";
    private static final int DIVIDER_WIDTH = 50;
    private static final int MAX_SIZE = 250;
    private static final int MINI_SIZE = 1;
    static long lastUpdateTime;
    private Context mContext;
    /**
     * Hit-area nodes. setupDockItems hangs title and bottom under dockGroup and the buttons under
     * them, and layoutChildren fills every node's bounds.
     */
    TouchNode titleItem = new TouchNode("Title", 2, false);
    private TouchNode backItem = new TouchNode("Back", 4);
    private TouchNode homeItem = new TouchNode("Home", 3);
    private TouchNode menuItem = new TouchNode("Menu", 0);
    private TouchNode scaleItem = new TouchNode("Scale", 9);
    private TouchNode minItem = new TouchNode("Min", 1);
    private TouchNode bottomItem = new TouchNode("Bottom", 6);
    /**
     * Root node taken from service.getTouchRootView in initResources; it must be set before
     * setupDockItems adds children to it.
     */
    private TouchNode dockGroup;
    private ArrayList<Rect> dockRects = new ArrayList<>();
    private View titleButton;
    private View menuButton, homeButton, backButton;
    private View scaleButton;
    private View titleLayout = null;
    private View windowView = null;
    private ViewStub bottomStub = null;
    /**
     * leftMargin stored by clearBottomMargins; restoreBottomMargins writes it back to both side
     * margins.
     */
    private int savedBottomMargin = 0;
    private Drawable scaleDrawable;
    private Drawable closeDrawable;
    private Rect tempRect = new Rect();
    private Drawable backgroundDrawable;
    boolean isDocked = false;
    /**
     * Animated surface bounds in screen coordinates, written by updateSurfaceRect and read by draw
     * only while scaleRunning is true.
     */
    private RectF surfaceRect = new RectF();
    private ImageView screenshotView;
    private Paint paint;
    /**
     * Screen-sized, darkened copy of the wallpaper built by updateWallpaper; copyWallpaperCorners
     * reads corner pixels from it using screen coordinates.
     */
    private Bitmap wallpaperBitmap = null;
    private Drawable wallpaperDrawable = null;
    /**
     * With XOR, any pixel where both the oval and the copied wallpaper are opaque becomes
     * transparent. Only the wallpaper outside the oval survives in a corner bitmap.
     */
    private PorterDuffXfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
    private float radiusX = RADIUS_XY;
    private float radiusY = RADIUS_XY;
    int cornerColor = 0;
    /**
     * Four (radius + 3)-square ARGB bitmaps, each drawn through the matching canvas below; they
     * are recreated whenever the radius changes.
     */
    private Bitmap cornerTopLeft = null;
    private Bitmap cornerTopRight = null;
    private Bitmap cornerBottomLeft = null;
    private Bitmap cornerBottomRight = null;
    private Canvas canvasTopLeft = null;
    private Canvas canvasTopRight = null;
    private Canvas canvasBottomLeft = null;
    private Canvas canvasBottomRight = null;
    private Path pathTopLeft = null;
    private Path pathTopRight = null;
    private Path pathBottomLeft = null;
    private Path pathBottomRight = null;
    MinScreenService service;
    private boolean isClosed = false;
    /**
     * Process-wide cache of a KeyEvent field read by reflection. -1 means it has not been read yet
     * or the read failed, so the next construction tries again.
     */
    private static int sKeycodeBarSwipe = -1;
    private int wallpaperWidth;
    boolean isAnimating = false;
    /**
     * Set together with keepVisible by setScaleState. While true, draw places corners from
     * surfaceRect, and the view may hide itself when that surface leaves the window.
     */
    private boolean scaleRunning = false;
    private boolean keepVisible = false;
    private ValueAnimator scaleAnimator = null;
    private final Handler handler = new HideHandler(this);
    /**
     * Scratch array holding one corner, (radius + 3) squared ints, reused for every
     * getPixels/setPixels pair in copyWallpaperCorners.
     */
    private int[] pixelBuffer = null;

    /**
     * Order matters here. getService must run first: initResources takes dockGroup from the
     * service, setupDockItems then adds children to dockGroup, and initPaints divides by
     * service.getScale.
     */
    public FloatWindowView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        mContext = context;
        getService();
        initResources();
        initPaints();
        setupDockItems();
        setupListeners();
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size with red, green and blue multiplied by scale
     * and alpha left alone. For example, a channel of 200 becomes 150 at 0.75. Null or recycled
     * input gives null, and the source is not changed.
     */
    private Bitmap scaleBitmapNight(Bitmap bitmap, float scale)
    {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setScale(scale, scale, scale, 1);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        Canvas canvas = new Canvas(newBitmap);
        setCanvasNightMode(canvas);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return newBitmap;
    }

    /**
     * Uses a filtered matrix resample, so a 540-wide bitmap with scaleWidth 2.0 comes out 1080
     * wide. Null or recycled input gives null.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, float scaleWidth, float scaleHeight)
    {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Drawables with no intrinsic size report a width or height of 0 or less and are rendered into
     * a 1x1 bitmap. updateWallpaper later stretches that bitmap to screen size.
     */
    private Bitmap drawableToBitmap(Drawable drawable)
    {
        int bitmapWidth = drawable.getIntrinsicWidth();
        int bitmapHeight = drawable.getIntrinsicHeight();
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            bitmapWidth = 1;
            bitmapHeight = 1;
        }
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        setCanvasNightMode(canvas);
        drawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Offsets are relative to the view's canvas. With x = 100, width = 500 and radius = 60, the
     * top-left bitmap starts at 97 and the top-right at 540. Each bitmap is 63 wide, so the
     * top-right one ends 3 px past the right edge at 600.
     */
    private void drawCorners(Canvas canvas, float currX, float currY, float currWidth, float currHeight, Paint paint)
    {
        canvas.drawBitmap(cornerTopLeft, currX - BORDER_OFFSET_X, currY - BORDER_OFFSET_Y, paint);
        canvas.drawBitmap(cornerTopRight, currWidth - radiusX + currX, currY - BORDER_OFFSET_Y, paint);
        canvas.drawBitmap(cornerBottomLeft, currX - BORDER_OFFSET_X, currHeight - radiusY + currY, paint);
        canvas.drawBitmap(cornerBottomRight, currX + (currWidth - radiusX), currY + (currHeight - radiusY), paint);
    }

    /**
     * When isClear is true, maskColor is drawn over the whole bitmap first with the canvas's
     * default blending. The XOR oval then clears the inside of the curve in every case.
     */
    private void drawRoundMask(Canvas canvas, Path path, boolean isClear, int maskColor)
    {
        if (isClear) {
            canvas.drawColor(maskColor);
        }
        setCanvasNightMode(canvas);
        canvas.drawPath(path, paint);
    }

    private void logD(String logMsg) {
        VLog.d(TAG, logMsg);
    }

    // Copies the wallpaper pixels behind the four corners of the rect into the corner bitmaps.
    private void copyWallpaperCorners(RectF rectF)
    {
        // Rect is in screen coordinates. This lines up with wallpaperBitmap because
        // updateWallpaper scales it to the service's screen width and height.
        int currX = (int)rectF.left;
        int currY = (int)rectF.top;
        int currRight = (int)rectF.right;
        int currBottom = (int)rectF.bottom;
        int rectWidth = (int)rectF.width();
        int rectHeight = (int)rectF.height();
        // Leaves the corner bitmaps unchanged when there is no wallpaper or the rect is larger
        // than it. Each region read by getPixels must still lie inside the bitmap.
        if (wallpaperBitmap == null || rectWidth > wallpaperBitmap.getWidth() || rectHeight > wallpaperBitmap.getHeight()) {
            return;
        }
        int cornerWidthWithBorder = (int)(radiusX + BORDER_OFFSET_X);
        int cornerHeightWithBorder = (int)(radiusY + BORDER_OFFSET_Y);
        int cornerLeftX = (int)(currX - BORDER_OFFSET_X);
        int cornerLeftY = (int)(currY - BORDER_OFFSET_Y);
        // Right and bottom corners begin radius in from the far edge, with no border offset. The
        // top-left region is (left-3, top-3), top-right (right-r, top-3), bottom-left (left-3,
        // bottom-r) and bottom-right (right-r, bottom-r), which matches drawCorners.
        int cornerRightX = (int)(currRight - radiusX);
        int cornerRightY = (int)(currBottom - radiusY);
        // The stride equals the corner width, so the buffer holds exactly one corner, as sized by
        // initPixelBuffer.
        wallpaperBitmap.getPixels(pixelBuffer, 0, cornerWidthWithBorder, cornerLeftX, cornerLeftY, cornerWidthWithBorder, cornerHeightWithBorder);
        cornerTopLeft.setPixels(this.pixelBuffer, 0, cornerWidthWithBorder, 0, 0, cornerWidthWithBorder, cornerHeightWithBorder);
        this.wallpaperBitmap.getPixels(this.pixelBuffer, 0, cornerWidthWithBorder, cornerRightX, cornerLeftY, cornerWidthWithBorder, cornerHeightWithBorder);
        cornerTopRight.setPixels(this.pixelBuffer, 0, cornerWidthWithBorder, 0, 0, cornerWidthWithBorder, cornerHeightWithBorder);
        this.wallpaperBitmap.getPixels(this.pixelBuffer, 0, cornerWidthWithBorder, cornerLeftX, cornerRightY, cornerWidthWithBorder, cornerHeightWithBorder);
        cornerBottomLeft.setPixels(this.pixelBuffer, 0, cornerWidthWithBorder, 0, 0, cornerWidthWithBorder, cornerHeightWithBorder);
        this.wallpaperBitmap.getPixels(this.pixelBuffer, 0, cornerWidthWithBorder, cornerRightX, cornerRightY, cornerWidthWithBorder, cornerHeightWithBorder);
        cornerBottomRight.setPixels(this.pixelBuffer, 0, cornerWidthWithBorder, 0, 0, cornerWidthWithBorder, cornerHeightWithBorder);
    }

    private void getService() {
        service = MinScreenService.getInstance();
    }

    /**
     * Listeners are attached to nodes, not to rectangles. When layoutChildren swaps the bounds of
     * minItem and scaleItem, each action moves with its node's new area.
     */
    private void setupListeners()
    {
        titleItem.setLongPressListener(new LongPressVibrator(this));
        titleItem.setTouchListener(new DragTouchListener(this));
        minItem.setActionListener(new CloseOnPressListener(this));
        scaleItem.setActionListener(new EditOnPressListener(this));
    }

    /**
     * Builds a two-level tree: the title node holds min and scale, and the bottom node holds back,
     * home and menu. layoutChildren sets bounds for all seven nodes.
     */
    private void setupDockItems()
    {
        dockGroup.addChild(titleItem);
        dockGroup.addChild(bottomItem);
        titleItem.addChild(minItem);
        titleItem.addChild(scaleItem);
        bottomItem.addChild(backItem);
        bottomItem.addChild(homeItem);
        bottomItem.addChild(menuItem);
    }

    /**
     * If the service gives no drawable, the previous wallpaperBitmap (possibly null) is used again
     * as the source. In every case the result replaces it, and the old bitmap is recycled only
     * after the new one has been built from it.
     */
    private void updateWallpaper()
    {
        wallpaperDrawable = service.getWallpaperDrawable();
        if (wallpaperDrawable != null) {
            wallpaperBitmap = drawableToBitmap(wallpaperDrawable);
            wallpaperWidth = wallpaperBitmap.getWidth();
        }
        // Darkens to 75% first, then stretches to the screen size. For example, a 1x1 fallback
        // bitmap on a 1080x2340 screen gets scales 1080 and 2340.
        Bitmap scaled = scaleBitmapNight(wallpaperBitmap, 0.75F);
        if (service != null && scaled != null && (scaled.getWidth() != service.getScreenWidth() || scaled.getHeight() != service.getScreenHeight())) {
            float widthScale = (float)service.getScreenWidth() / scaled.getWidth();
            float heightScale = (float)service.getScreenHeight() / scaled.getHeight();
            scaled = scaleBitmap(scaled, widthScale, heightScale);
        }
        if (wallpaperBitmap != null) {
            wallpaperBitmap.recycle();
            wallpaperBitmap = null;
        }
        wallpaperBitmap = scaled;
    }

    /**
     * Must run after the radius is final. The bitmap size here, initPixelBuffer and
     * initCornerPaths all derive from radiusX and radiusY.
     */
    private void createCornerBitmaps()
    {
        int width = (int)(radiusX + BORDER_OFFSET_X);
        int height = (int)(radiusY + BORDER_OFFSET_Y);
        cornerTopLeft = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvasTopLeft = new Canvas(cornerTopLeft);
        cornerTopRight = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvasTopRight = new Canvas(cornerTopRight);
        cornerBottomLeft = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvasBottomLeft = new Canvas(cornerBottomLeft);
        cornerBottomRight = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvasBottomRight = new Canvas(cornerBottomRight);
    }

    /**
     * The XOR paint only needs an opaque fill to cut the oval. Its colour shows only where the
     * copied wallpaper is transparent.
     */
    private void initPaints()
    {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);
        paint.setAntiAlias(true);
        paint.setXfermode(xferMode);
        pathTopLeft = new Path();
        pathTopRight = new Path();
        pathBottomLeft = new Path();
        pathBottomRight = new Path();
        cornerColor = COLOR_MASK;
        float radiusXY = getContext().getResources().getDimension(R.dimen.radius_x_y);
        VLog.d(TAG, "radiusXY = " + radiusXY);
        radiusY = radiusXY;
        radiusX = radiusXY;
        // On one product model the dimension resource radius is kept. Elsewhere it is
        // ceil(max(lower, upper display round radius) / scale); for example, max 88 with scale 1.5
        // gives 58.67, rounded up to 59.
        if (!MinScreenUtil.isProductModel("PD2092")) {
            radiusX = (float) Math.ceil(Math.max(MinScreenUtil.getDnRoundRadius(mContext), MinScreenUtil.getUpRoundRadius(mContext)) / service.getScale());
            radiusY = radiusX;
        }
        VLog.d(TAG, "mRadiusX = " + radiusX + " ,mRadiusY = " + radiusY + " ,DnRoundRaidus = " + MinScreenUtil.getDnRoundRadius(mContext) + " ,UpRoundRaidus = " + MinScreenUtil.getUpRoundRadius(mContext));
        // The wallpaper is loaded before the corner geometry, and the corner paths, pixel buffer
        // and bitmaps are built from the final radius in that order.
        updateWallpaper();
        initCornerPaths();
        initPixelBuffer();
        createCornerBitmaps();
    }

    /**
     * Applies to every canvas this view draws on or creates. When the platform feature flag is
     * present, setNightMode is called reflectively with 0; a null canvas is ignored.
     */
    private void setCanvasNightMode(Canvas canvas)
    {
        if (canvas == null)
        {
            return;
        }
        if (FtFeature.isFeatureSupport("vivo.software.nightmode"))
        {
            MinScreenUtil.invokeMethod(canvas, "setNightMode", new Class[] { Integer.TYPE }, new Object[] { 0 });
        }
    }

    private void initResources()
    {
        isClosed = false;
        dockGroup = service.getTouchRootView();
        scaleDrawable = getContext().getResources().getDrawable(R.drawable.btn_scale);
        closeDrawable = getContext().getResources().getDrawable(R.drawable.btn_close);
        // Read at most once per process on success. A failure is logged and leaves the value at
        // -1, so a later view retries.
        if (sKeycodeBarSwipe == -1) {
            try {
                Field field = Class.forName("android.view.KeyEvent").getField("mKeycodeBarSwipe");
                if (field != null) {
                    Object fieldValueObj = field.get(null);
                    if (fieldValueObj != null) {
                        sKeycodeBarSwipe = (Integer) fieldValueObj;
                        logD("mKeycodeBarSwipe:" + sKeycodeBarSwipe);
                    }
                }
            } catch (Exception e) {
                VLog.e(TAG, "initData: " + e);
            }
        }
    }

    /**
     * Each oval has radius r and sits inside an (r+3)-square bitmap. The centres are (r+3, r+3)
     * for top-left, (0, r+3) for top-right, (r+3, 0) for bottom-left and (0, 0) for bottom-right.
     * Only the corner of the bitmap away from the window stays outside the curve.
     */
    private void initCornerPaths()
    {
        RectF oval = new RectF(BORDER_OFFSET_X, 2 * radiusY + BORDER_OFFSET_Y, 2 * radiusX + BORDER_OFFSET_X, BORDER_OFFSET_Y);
        pathTopLeft.addOval(oval, Path.Direction.CW);
        oval = new RectF(-radiusX, 2 * radiusY + BORDER_OFFSET_Y, radiusX, BORDER_OFFSET_Y);
        pathTopRight.addOval(oval, Path.Direction.CW);
        oval = new RectF(BORDER_OFFSET_X, radiusY, 2 * radiusX + BORDER_OFFSET_X, -radiusY);
        pathBottomLeft.addOval(oval, Path.Direction.CW);
        oval = new RectF(-radiusX, -radiusY, radiusX, radiusY);
        pathBottomRight.addOval(oval, Path.Direction.CW);
    }

    private void initPixelBuffer()
    {
        // One corner's pixels. With radius 60 that is 63 * 63 = 3969 ints.
        int bufferSize = (int)(radiusX + BORDER_OFFSET_X) * (int)(radiusY + BORDER_OFFSET_Y);
        pixelBuffer = new int[bufferSize];
    }

    /**
     * A running animator is cancelled before it is replaced, so only one drives the frame at a
     * time. The new one is stored but not started; startScaleAnimator starts it.
     */
    public ValueAnimator createScaleAnimator(final float from, final float to, final int duration)
    {
        if (scaleAnimator != null && scaleAnimator.isRunning()) {
            scaleAnimator.cancel();
        }
        scaleAnimator = ValueAnimator.ofFloat(new float[] { from, to });
        scaleAnimator.setDuration(duration);
        scaleAnimator.addUpdateListener(new FrameAlphaUpdater(this));
        scaleAnimator.addListener(new FrameAnimatorListener(this));
        return scaleAnimator;
    }

    public void setPositionXY(float transX, float transY)
    {
        setTranslationX(transX);
        setTranslationY(transY);
    }

    /**
     * Scales touchRect's size and anchors it at the target. A 1000x2000 rect at scale 0.5 and
     * target (100, 200) gives (100, 200, 600, 1200). invalidate makes draw place the corners
     * there.
     */
    public void updateSurfaceRect(float targetScale, float targetX, float targetY)
    {
        RectF rect = MinScreenService.getInstance().touchRect;
        float deltaX = rect.width() * targetScale;
        float deltaY = rect.height() * targetScale;
        surfaceRect.set(targetX, targetY, deltaX + targetX, deltaY + targetY);
        invalidate();
    }

    /**
     * The frame width is content plus left padding on both sides, and the height is title +
     * content + bottom bar. For example, content 500 with padding 20 gives width 540. Without
     * layout params only the translation is applied.
     */
    public void resizeLayout(int layoutWidth, int layoutHeight, float transDeltaX, float transDeltaY)
    {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null)
        {
            params.width = service.getLeftPaddingInt() * 2 + layoutWidth;
            params.height = service.getTitleHeightInt() + layoutHeight + service.getBottomHeight();
            screenshotView.getLayoutParams().width = layoutWidth;
            screenshotView.getLayoutParams().height = layoutHeight;
            requestLayout();
        }
        setPositionXY(transDeltaX, transDeltaY);
    }

    /**
     * Touch bounds are in the same coordinates as rectF. The title strip runs from the top down to
     * titleHeight minus expandTopPadding. minItem is on the right and scaleItem on the left
     * until the swap below.
     */
    public void layoutChildren(RectF rectF)
    {
        titleItem.bounds.left = (int)rectF.left;
        titleItem.bounds.top = (int)rectF.top;
        titleItem.bounds.right = (int)rectF.right;
        titleItem.bounds.bottom = (int)(titleItem.bounds.top + service.getTitleHeight() - service.getExpandTopPadding());
        // scaleButton.getX() serves as the button spacing. With right 600, button width 48 and
        // getX 24, minItem spans 516 to 588.
        minItem.bounds.left = (int)(rectF.right - titleButton.getWidth() - scaleButton.getX() * 3 / 2);
        minItem.bounds.right = (int)(minItem.bounds.left + titleButton.getWidth() + scaleButton.getX());
        minItem.bounds.top = titleItem.bounds.top;
        minItem.bounds.bottom = titleItem.bounds.bottom;
        scaleItem.bounds.left = (int)(rectF.left + scaleButton.getX() / 2);
        scaleItem.bounds.right = (int)(scaleItem.bounds.left + scaleButton.getX() + scaleButton.getWidth());
        scaleItem.bounds.top = titleItem.bounds.top;
        scaleItem.bounds.bottom = titleItem.bounds.bottom;
        if (!service.isNavigationBarShown()) {
            bottomItem.bounds.left = titleItem.bounds.left;
            bottomItem.bounds.right = titleItem.bounds.right;
            bottomItem.bounds.top = (int)(rectF.bottom - service.getBottomHeight() + service.getExpandBottomPadding());
            bottomItem.bounds.bottom = (int)rectF.bottom;
            // The stub's leftMargin is 0 after clearBottomMargins, which pulls menu and back to
            // the strip edges. For example, left 100 with margin 30 puts menu's left edge at 105.
            float marginLeft = ((LinearLayout.LayoutParams)bottomStub.getLayoutParams()).leftMargin;
            // DIVIDER_WIDTH widens the hit area by 50 px, half on each side of the button. Back
            // mirrors menu from the right edge, and home is twice the button width.
            menuItem.bounds.left = (int)(bottomItem.bounds.left + marginLeft - (DIVIDER_WIDTH / 2f));
            menuItem.bounds.right = menuItem.bounds.left + menuButton.getWidth() + DIVIDER_WIDTH;
            menuItem.bounds.top = bottomItem.bounds.top;
            menuItem.bounds.bottom = bottomItem.bounds.bottom;
            // Home's area starts a button width plus menu's x offset left of the rect centre and
            // is two button widths wide.
            homeItem.bounds.left = (int)(rectF.left + rectF.width() / 2 - homeButton.getWidth() - menuButton.getX());
            homeItem.bounds.right = homeItem.bounds.left + homeButton.getWidth() * 2;
            homeItem.bounds.top = bottomItem.bounds.top;
            homeItem.bounds.bottom = bottomItem.bounds.bottom;
            backItem.bounds.left = (int)((int)rectF.right - backButton.getWidth() - DIVIDER_WIDTH / 2 - marginLeft);
            backItem.bounds.right = backItem.bounds.left + backButton.getWidth() + DIVIDER_WIDTH;
            backItem.bounds.top = bottomItem.bounds.top;
            backItem.bounds.bottom = bottomItem.bounds.bottom;
        }
        // With the window on the left only the hit areas swap. tempRect is reused to avoid
        // allocating during layout.
        if (!service.isWindowOnRight()) {
            tempRect.set(scaleItem.bounds);
            scaleItem.bounds.set(minItem.bounds);
            minItem.bounds.set(tempRect);
        }
    }

    /**
     * Must run before each drawCorners call. Masking changes the corner bitmaps in place, and only
     * a fresh copy restores the wallpaper. Timing is measured only when logging is enabled.
     */
    public void drawWallpaperRect(RectF rectF, boolean isClear)
    {
        long time = 0;
        if (MinScreenLog.logEnabled) {
            time = System.currentTimeMillis();
        }
        copyWallpaperCorners(rectF);
        drawRoundMask(canvasTopLeft, pathTopLeft, isClear, cornerColor);
        drawRoundMask(canvasTopRight, pathTopRight, isClear, cornerColor);
        drawRoundMask(canvasBottomLeft, pathBottomLeft, isClear, cornerColor);
        drawRoundMask(canvasBottomRight, pathBottomRight, isClear, cornerColor);
        if (MinScreenLog.logEnabled && wallpaperBitmap != null) {
            time = System.currentTimeMillis() - time;
            VLog.d(TAG, "test min screen mWallpaperBitmap width: " + wallpaperBitmap.getWidth() + ", height: " + wallpaperBitmap.getHeight() + ", total time: " + time + ", rect: " + rectF);
        }
    }

    /**
     * The two title buttons trade drawables only when the docking side differs from
     * isLastWindowOnRight. Otherwise nothing changes and no layout is requested.
     */
    public void updateTitleButton(boolean right)
    {
        logD("updateTitleButton  right:" + right + "   getPreDockingPos:" + service.isLastWindowOnRight());
        if (right != service.isLastWindowOnRight()) {
            // On the left, the title slot shows the scale icon and the scale slot shows close.
            // This matches the bounds swap in layoutChildren.
            if (!right) {
                ((ImageView)titleButton).setImageDrawable(scaleDrawable);
                ((ImageView)scaleButton).setImageDrawable(closeDrawable);
            } else {
                ((ImageView)titleButton).setImageDrawable(closeDrawable);
                ((ImageView)scaleButton).setImageDrawable(scaleDrawable);
            }
            requestLayout();
        }
    }

    /**
     * A true second argument is stored as keepVisible, which stops draw from hiding the view when
     * the animated surface leaves the window.
     */
    public void setScaleState(boolean isScaleRunning, boolean allowHideAfterScale)
    {
        scaleRunning = isScaleRunning;
        keepVisible = allowHideAfterScale;
    }

    /**
     * Only leftMargin is saved; restoreBottomMargins reuses it for the right margin too. The
     * change takes effect on the next layout pass.
     */
    public void clearBottomMargins()
    {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)bottomStub.getLayoutParams();
        savedBottomMargin = params.leftMargin;
        params.leftMargin = 0;
        params.rightMargin = 0;
    }

    /**
     * Runs on every move step and layout, so the frame buttons' hit areas follow the window.
     */
    public void updateTitleFromService()
    {
        updateTitleButton(service.isWindowOnRight());
        layoutChildren(service.getOuterRect());
    }

    /**
     * Only a docked view notifies the service and clears suspension and the title highlight;
     * isDocked is cleared in every case.
     */
    public void resetDockState()
    {
        if (isDocked)
        {
            StateFlags stateFlags = StateFlags.getInstance();
            service.onMoveUp();
            stateFlags.setSuspended(false);
            titleItem.highlighted = false;
        }
        isDocked = false;
    }

    @Override
    public void draw(Canvas canvas)
    {
        // super.draw paints the background and children first, so the corners land on top. Both
        // the service singleton and an open state are required before any corner work.
        super.draw(canvas);
        setCanvasNightMode(canvas);
        if (MinScreenService.getInstance() == null || isClosed) {
            return;
        }
        RectF floatWindowRect = MinScreenService.getInstance().outerRect;
        if (scaleRunning) {
            // Offsets turn screen coordinates into view coordinates. With outer (0, 0, 600, 1000)
            // and surface (10, 20, 590, 990), all four checks pass and the corners go at (10, 20)
            // with size 580x970.
            float deltaLeft = surfaceRect.left - floatWindowRect.left;
            float deltaTop = surfaceRect.top - floatWindowRect.top;
            float deltaRight = surfaceRect.right - floatWindowRect.right;
            float deltaBottom = surfaceRect.bottom - floatWindowRect.bottom;

            // Corners are only drawn while the animated surface stays inside the window.
            if (deltaLeft >= 0F && deltaTop >= 0F && deltaRight <= 0F && deltaBottom <= 0F) {
                this.drawWallpaperRect(surfaceRect, false);
                float surfaceWidth = surfaceRect.width();
                float surfaceHeight = surfaceRect.height();
                this.drawCorners(canvas, deltaLeft, deltaTop, surfaceWidth, surfaceHeight, null);
            } else if (!keepVisible && getVisibility() == VISIBLE) {
                // Clears this frame and hides the view once, since later draws see INVISIBLE.
                // setScaleState(…, true) prevents this.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                setVisibility(INVISIBLE);
            }
        } else {
            // Outside an animation the corners follow touchRect, and isClear = true tints them
            // with cornerColor on every frame.
            RectF deltaRect = MinScreenService.getInstance().touchRect;
            float deltaLeft = deltaRect.left - floatWindowRect.left;
            float deltaTop = deltaRect.top - floatWindowRect.top;
            // Width and height are passed as drawCorners' size, matching the currWidth/currHeight
            // it expects.
            float deltaRight = deltaRect.width();
            float deltaBottom = deltaRect.height();
            this.drawWallpaperRect(deltaRect, true);
            this.drawCorners(canvas, deltaLeft, deltaTop, deltaRight, deltaBottom, null);
        }
        MinScreenLog.debug("FloatWindowView", "test min screen draw mCurrSurfaceRect: " + surfaceRect + ", mIsScaleAnimatorRunning: " + scaleRunning);
    }

    public void hideAll()
    {
        // The frame background is faded with alpha rather than removed. The bottom row is touched
        // only when it was inflated.
        backgroundDrawable.setAlpha(0);
        scaleButton.setVisibility(INVISIBLE);
        titleButton.setVisibility(INVISIBLE);
        if (!service.isNavigationBarShown())
        {
            bottomStub.setVisibility(INVISIBLE);
        }
    }

    public void hideTitleViews()
    {
        titleButton.setVisibility(INVISIBLE);
        scaleButton.setVisibility(INVISIBLE);
    }

    public void onScaleStart()
    {
    }

    public void invalidateView()
    {
        invalidate();
    }

    /**
     * Restores only when leftMargin is 0. Calling it again is harmless, and without a prior clear
     * savedBottomMargin is 0.
     */
    public void restoreBottomMargins() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)bottomStub.getLayoutParams();
        if (params.leftMargin == 0) {
            params.leftMargin = savedBottomMargin;
            params.rightMargin = savedBottomMargin;
        }
    }

    /**
     * Rebuilds the darkened wallpaper, then recopies and re-tints the corners at touchRect before
     * redrawing.
     */
    public void refreshWallpaper()
    {
        updateWallpaper();
        drawWallpaperRect(MinScreenService.getInstance().touchRect, true);
        invalidate();
    }

    public void showAll()
    {
        // Reattaches the same background drawable; its alpha is left as hideAll or setFrameAlpha
        // set it.
        setBackground(backgroundDrawable);
        scaleButton.setVisibility(VISIBLE);
        titleButton.setVisibility(VISIBLE);
        if (!service.isNavigationBarShown()) {
            bottomStub.setVisibility(VISIBLE);
        }
    }

    public void showTitleViews()
    {
        titleButton.setVisibility(VISIBLE);
        scaleButton.setVisibility(VISIBLE);
    }

    public void startScaleAnimator()
    {
        // Does nothing when no animator has been created or the current one is already running.
        if (scaleAnimator != null && !scaleAnimator.isRunning())
        {
            scaleAnimator.start();
        }
    }

    public void updateCornerRadius()
    {
        if (MinScreenUtil.isProductModel("PD2092")) {
            return;
        }
        // Same formula as in initPaints. The geometry is rebuilt only when the result differs by
        // more than 1e-6, so repeated calls with an unchanged scale cost nothing.
        float radius = (float)Math.ceil(Math.max(MinScreenUtil.getDnRoundRadius(mContext), MinScreenUtil.getUpRoundRadius(mContext)) / service.getScale());
        if (Math.abs(radius - radiusX) > 1.0E-6) {
            radiusX = radius;
            radiusY = radius;
            VLog.d(TAG, "updateCornerCircle mRadiusX = " + radiusX + " ,mRadiusY = " + radiusY + " ,DnRoundRaidus = " + MinScreenUtil.getDnRoundRadius(mContext) + " ,UpRoundRaidus = " + MinScreenUtil.getUpRoundRadius(mContext));
            // Paths are reset before initCornerPaths because addOval appends; without the reset
            // the old and new ovals would both be cut.
            pathTopLeft.reset();
            pathBottomLeft.reset();
            pathTopRight.reset();
            pathBottomRight.reset();
            initCornerPaths();
            initPixelBuffer();
            createCornerBitmaps();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        logD(" onConfigurationChanged  ");
        if (service == null) {
            return;
        }
        // On the main display of a foldable device the service is first told ROTATION_0. A
        // non-zero display rotation is then forwarded too, so rotation 90 sends 0 followed by 90.
        if (MinScreenUtil.isFoldableDevice() && !MinScreenUtil.isSecondaryDisplay(mContext)) {
            service.onChangeOrientation(Surface.ROTATION_0);
        }
        int rotation = ((DisplayManager)getContext().getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY).getRotation();
        VLog.d(TAG, "display.getRotation:" + rotation + "  " + configuration.orientation);
        if (rotation == Surface.ROTATION_0) {
            return;
        }
        service.onChangeOrientation(rotation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setCanvasNightMode(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        windowView = findViewById(R.id.winview);
        // The background is chosen by product model. Padding is saved and set again because
        // setBackground can replace the view's padding with the new drawable's padding.
        if ("PD1821".equals(MinScreenUtil.getProductModel()) || "PD1821F_EX".equals(MinScreenUtil.getProductModel()) || "PD1936".equals(MinScreenUtil.getProductModel()) || "PD1936F_EX".equals(MinScreenUtil.getProductModel()) || "PD1934".equals(MinScreenUtil.getProductModel()) || "PD1934F_EX".equals(MinScreenUtil.getProductModel()) || "PD1832F_EX".equals(MinScreenUtil.getProductModel()) || "PD1832".equals(MinScreenUtil.getProductModel()) || "PD1831F_EX".equals(MinScreenUtil.getProductModel()) || "PD1831".equals(MinScreenUtil.getProductModel()) || "PD1829".equals(MinScreenUtil.getProductModel()) || "PD1836".equals(MinScreenUtil.getProductModel())) {
            int paddingBottom = windowView.getPaddingBottom();
            int paddingTop = windowView.getPaddingTop();
            int paddingRight = windowView.getPaddingRight();
            int paddingLeft = windowView.getPaddingLeft();
            windowView.setBackground(mContext.getResources().getDrawable(R.drawable.background_710_752));
            windowView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        if ("PD1932".equals(MinScreenUtil.getProductModel()) || "PD1932F_EX".equals(MinScreenUtil.getProductModel()) || "PD1938".equals(MinScreenUtil.getProductModel()) || "PD1938F_EX".equals(MinScreenUtil.getProductModel())) {
            int paddingBottom = windowView.getPaddingBottom();
            int paddingTop = windowView.getPaddingTop();
            int paddingRight = windowView.getPaddingRight();
            int paddingLeft = windowView.getPaddingLeft();
            windowView.setBackground(mContext.getResources().getDrawable(R.drawable.background_720_752));
            windowView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        if (MinScreenUtil.isProductModel("PD1965")) {
            int paddingBottom = windowView.getPaddingBottom();
            int paddingTop = windowView.getPaddingTop();
            int paddingRight = windowView.getPaddingRight();
            int paddingLeft = windowView.getPaddingLeft();
            windowView.setBackground(mContext.getResources().getDrawable(R.drawable.background_720_752_common));
            windowView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        if (MinScreenUtil.isROrLater() && (MinScreenUtil.isProductModel("PD1948F_EX") || MinScreenUtil.isProductModel("PD2130") || MinScreenUtil.isProductModel("PD1968F_EX"))) {
            int paddingBottom = windowView.getPaddingBottom();
            int paddingTop = windowView.getPaddingTop();
            int paddingRight = windowView.getPaddingRight();
            int paddingLeft = windowView.getPaddingLeft();
            windowView.setBackground(mContext.getResources().getDrawable(R.drawable.background_728_770));
            windowView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        if (MinScreenUtil.isProductModel("PD2055") || MinScreenUtil.isProductModel("PD2141") || MinScreenUtil.isProductModel("PD2172") || MinScreenUtil.isProductModel("PD2171") || MinScreenUtil.isProductModel("PD2145")) {
            int paddingBottom = windowView.getPaddingBottom();
            int paddingTop = windowView.getPaddingTop();
            int paddingRight = windowView.getPaddingRight();
            int paddingLeft = windowView.getPaddingLeft();
            windowView.setBackground(mContext.getResources().getDrawable(R.drawable.background_730_772));
            windowView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        if (MinScreenUtil.isProductModel("PD2170")) {
            int paddingBottom = windowView.getPaddingBottom();
            int paddingTop = windowView.getPaddingTop();
            int paddingRight = windowView.getPaddingRight();
            int paddingLeft = windowView.getPaddingLeft();
            windowView.setBackground(mContext.getResources().getDrawable(R.drawable.background_734_743));
            windowView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        if (MinScreenUtil.isProductModel("PD2102")) {
            int paddingBottom = windowView.getPaddingBottom();
            int paddingTop = windowView.getPaddingTop();
            int paddingRight = windowView.getPaddingRight();
            int paddingLeft = windowView.getPaddingLeft();
            windowView.setBackground(mContext.getResources().getDrawable(R.drawable.background_720_762));
            windowView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        if (MinScreenUtil.isProductModel("PD2156")) {
            int paddingBottom = windowView.getPaddingBottom();
            int paddingTop = windowView.getPaddingTop();
            int paddingRight = windowView.getPaddingRight();
            int paddingLeft = windowView.getPaddingLeft();
            windowView.setBackground(mContext.getResources().getDrawable(R.drawable.background_732_774));
            windowView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        if (MinScreenUtil.isProductModel("PD2148") || MinScreenUtil.isProductModel("PD2157")) {
            int paddingBottom = windowView.getPaddingBottom();
            int paddingTop = windowView.getPaddingTop();
            int paddingRight = windowView.getPaddingRight();
            int paddingLeft = windowView.getPaddingLeft();
            windowView.setBackground(mContext.getResources().getDrawable(R.drawable.background_726_768));
            windowView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        if (MinScreenUtil.isProductModel("PD2166")) {
            int paddingBottom = windowView.getPaddingBottom();
            int paddingTop = windowView.getPaddingTop();
            int paddingRight = windowView.getPaddingRight();
            int paddingLeft = windowView.getPaddingLeft();
            windowView.setBackground(mContext.getResources().getDrawable(R.drawable.background_725_767));
            windowView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        if (MinScreenUtil.isProductModel("PD2178")) {
            int paddingBottom = windowView.getPaddingBottom();
            int paddingTop = windowView.getPaddingTop();
            int paddingRight = windowView.getPaddingRight();
            int paddingLeft = windowView.getPaddingLeft();
            windowView.setBackground(mContext.getResources().getDrawable(R.drawable.background_765));
            windowView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        // Titie_ll is used as it stands in the layout ids.
        titleLayout = findViewById(R.id.titie_ll);
        screenshotView = findViewById(R.id.backImage);
        titleButton = titleLayout.findViewById(R.id.btn_minish);
        // The stub is inflated only when the bar is shown. Otherwise bottomStub and the menu, home
        // and back buttons stay null, and every use of them is guarded by isNavigationBarShown.
        if (!service.isNavigationBarShown()) {
            bottomStub = findViewById(R.id.viewstub_bottom_ll);
            bottomStub.inflate();
            menuButton = findViewById(R.id.btn_bottom_menu);
            homeButton = findViewById(R.id.btn_home);
            backButton = findViewById(R.id.btn_back);
            bottomStub.getLayoutParams().height = service.getBottomBarHeight();
        }
        titleLayout.getLayoutParams().height = service.getTitleBarHeight();
        scaleButton = findViewById(R.id.btn_scale);
        // The layout must give this view a background. It starts fully transparent, and
        // setFrameAlpha fades it in.
        backgroundDrawable = getBackground();
        backgroundDrawable.setAlpha(0);
        VLog.d(TAG, "test min screen onFinishInflate");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        logD("------onLayout------");
        // Hit areas are recomputed after the children are placed, because layoutChildren reads
        // button widths and x offsets.
        super.onLayout(changed, left, top, right, bottom);
        updateTitleFromService();
        if (screenshotView != null) {
            // The screenshot sits inside the frame, offset by the side padding and the title
            // height.
            screenshotView.setX((int)service.getLeftPadding());
            screenshotView.setY((int)service.getTitleHeight());
        }
    }

    public void setClose(boolean isClosed)
    {
        this.isClosed = isClosed;
    }

    /**
     * Called by the service's tearDown once the view is detached. isClosed makes draw skip the
     * corners; the animator is stopped and the bitmaps this view made are recycled. The wallpaper
     * drawable belongs to the service, so it is only dropped.
     */
    public void release()
    {
        isClosed = true;
        if (scaleAnimator != null) {
            scaleAnimator.cancel();
            scaleAnimator = null;
        }
        if (wallpaperBitmap != null) {
            wallpaperBitmap.recycle();
            wallpaperBitmap = null;
        }
        wallpaperDrawable = null;
        // Checking only cornerTopLeft is enough because createCornerBitmaps always creates all
        // four together.
        if (cornerTopLeft != null) {
            cornerTopLeft.recycle();
            cornerTopRight.recycle();
            cornerBottomLeft.recycle();
            cornerBottomRight.recycle();
        }
        cornerTopLeft = null;
        cornerTopRight = null;
        cornerBottomLeft = null;
        cornerBottomRight = null;
        canvasTopLeft = null;
        canvasTopRight = null;
        canvasBottomLeft = null;
        canvasBottomRight = null;
        pixelBuffer = null;
    }

    /**
     * Alpha 0 to 1 maps to 0 to 255 for the background; 0.5 gives 127 because the cast truncates
     * 127.5. The buttons take the float value directly.
     */
    public void setFrameAlpha(float alpha)
    {
        backgroundDrawable.setAlpha((int)(ALPHA_DEFAULT * alpha));
        if (!service.isNavigationBarShown()) {
            bottomStub.setAlpha(alpha);
        }
        titleButton.setAlpha(alpha);
        scaleButton.setAlpha(alpha);
    }

    public void setScale(float scale)
    {
        // Scales about the view's pivot, which defaults to its centre.
        setScaleX(scale);
        setScaleY(scale);
    }

    public void setScreenShot(Bitmap screenshot)
    {
        // Both branches pass the argument on, so null clears the image.
        if (screenshot == null) {
            screenshotView.setImageBitmap(null);
        }
        else {
            screenshotView.setImageBitmap(screenshot);
        }
        invalidate();
    }

    /**
     * Only the two group nodes are switched; the button nodes' own flags are not changed here.
     */
    public void setTouchObjVisible(boolean enabled)
    {
        titleItem.enabled = enabled;
        bottomItem.enabled = enabled;
    }
}
