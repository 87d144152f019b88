/*
 * Shows a shrunken copy of the whole screen inside a movable floating panel and passes touches on
 * the panel to a touch processor. onCreate buckets the display density, loads per-product layout
 * constants and the saved left and right positions, builds the overlay views, switches
 * magnification and auto click off while watching those settings, installs an input filter and
 * registers receivers. onStartCommand then places the panel on its saved side and plays the expand
 * animation through the MinScreenSurfaceManager singleton. Geometry is shared state: screenSize
 * with scale and scaleInverse gives windowWidth and windowHeight, computeDragBounds gives the drag
 * range, and setWindowRect derives outerRect, touchRect and the hit areas that other classes read
 * through getters. A drag ends in onMoveUp and a resize goes through setEditorMode, and both
 * commit the chosen side; onDestroy saves the positions, puts back the settings it changed and
 * clears the singletons.
 */
package com.vivo.minscreen.service;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Service;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.multidisplay.MultiDisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.FtDeviceInfo;
import android.util.FtFeature;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.display.BezierInterpolator;
import app.display.DisplayUtils;
import app.display.FfpmReporter;
import app.display.MinScreenLog;
import app.display.MinScreenUtil;
import app.display.PrefsUtil;
import app.display.ReflectUtils;
import app.display.StateFlags;
import app.display.TouchProcessor;

import com.vivo.minscreen.R;
import com.vivo.minscreen.receive.DynamicReceiver;
import com.vivo.minscreen.view.FloatWindowView;
import com.vivo.minscreen.view.MinScreenSurfaceManager;
import com.vivo.minscreen.view.ScaleFrameView;
import com.vivo.minscreen.view.TouchNode;
import com.vivo.minscreen.view.UserGuiView;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import vivo.util.FtInputFilterUtil;
import vivo.util.VLog;

/**
 * Registered as a display listener in registerObservers; only onDisplayChanged reacts, by
 * scheduling a delayed check.
 */
public class MinScreenService extends Service
        implements DisplayManager.DisplayListener {
    private static final String TAG = "MinScreenService";

    /**
     * Set in initService and cleared at the end of tearDown, so getInstance returns null before
     * onCreate and after onDestroy.
     */
    private static MinScreenService instance;
    private static final int virtualKeyMask = FtFeature.FEATURE_VIRTUAL_KEY_MASK;
    /**
     * Zero-length array used only as the monitor in onChangeOrientation.
     */
    private static byte[] lock = new byte[0x0];
    /**
     * Window type read by reflection in addMinScreenView; if that read throws, the previous value,
     * initially -1, goes into the layout params.
     */
    public static int windowType = -1;

    private Animator animator;
    private DynamicReceiver receiver;
    private TouchInputFilter mInputFilter;
    private DisplayManager displayManager;
    private WallpaperManager wallpaperManager;
    private Drawable wallpaperDrawable;
    StateFlags stateFlags;
    private ScaleProcess scaleProcess;
    private TouchProcessor touchProcessor;
    private ContentObserver settingsObserver;
    /**
     * Drag range for the panel's outer top-left corner, set by computeDragBounds and used to clamp
     * leftPoint, rightPoint and currentPos.
     */
    private float minLeft;
    /**
     * Magnification setting seen at start; restoreMagnificationSettings turns magnification back
     * on only when this is nonzero, and the observer zeroes it when the user changes the setting.
     */
    private int magnificationState;
    private float maxLeft;
    private String enabledServices;
    /**
     * Navbar magnification setting seen at start, turned back on at teardown if it was nonzero and
     * is now off.
     */
    private int navbarMagnificationState;
    float minTop;
    private float maxTop;
    /**
     * Intent extra read in onStartCommand: 1 docks the panel right, 0 left, and any other value
     * keeps the saved side; reportUsage sends trig_src "2" when it is -1 and "1" otherwise.
     */
    private int windowPosition;
    /**
     * Size of the scaled screen content inside the panel, screenSize times scaleInverse,
     * truncated; a 1080x2400 screen at scaleInverse 0.5 gives 540x1200.
     */
    private int windowWidth;
    private int windowHeight;
    /**
     * Ratio of full screen to panel content, so a larger scale gives a smaller panel; scaleInverse
     * is reassigned as 1/scale wherever this changes.
     */
    private float scale;
    private AlertDialog conflictDialog;
    /**
     * screenSizeIndex divided by the last win_size entry; used as the scale when no scale is
     * saved.
     */
    private float defaultScale;
    private int screenSizeIndex;
    private int[] winSizes;
    WindowManager.LayoutParams layoutParams;
    private int guiPaddingLeft;
    MinScreenSurfaceManager surfaceManager;
    private int guiLandscapePaddingTop;
    private int guiPortraitPaddingTop;
    private TelephonyManager telephonyManager;
    FloatWindowView floatWindowView;
    private ImageView backImageView;
    private TextView tipsText;
    private View maskView;
    private UserGuiView guiView;
    private int statusBarHeight;
    ViewGroup rootContainer;
    private long startTime;
    WindowManager windowManager;
    private Display defaultDisplay;

    /**
     * Whole panel in screen pixels: the content plus leftPadding on each side, titleHeight above
     * and bottomHeight below.
     */
    public RectF outerRect = new RectF();

    /**
     * Content area inside outerRect where the shrunken screen is drawn; passed to the surface
     * manager when it is created.
     */
    public RectF touchRect = new RectF();

    /**
     * Width of a curved screen edge from MinScreenUtil; when it exceeds leftPadding,
     * computeDragBounds and getMinScale keep the panel content inside it.
     */
    public int curvedEdge = -1;
    DisplayUtils displayUtils = null;
    private RectF leftPanelRect = new RectF();
    private RectF rightPanelRect = new RectF();
    private RectF expandTopArea = new RectF();
    private RectF expandBottomArea = new RectF();
    /**
     * Pixels the expand hit areas reach beyond touchRect, above and below.
     */
    private int expandTopPadding = 20;
    private int expandBottomPadding = 20;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private Bitmap screenshotBitmap = null;
    private ScreenshotTask screenshotTask = null;
    /**
     * True between hideMinScreen and showMinScreen; showMinScreen refuses to run unless it is set.
     */
    private boolean hidden = false;
    /**
     * Cleared when a snapshot task starts and set again when it completes or when a drag or edit
     * is committed; moveBy moves the panel view only while it is true.
     */
    boolean movingUp = false;
    /**
     * Side the panel is docked to; picks rightPoint or leftPoint.
     */
    private boolean windowOnRight = true;
    /**
     * Side computed by setScaleAndPosition without touching windowOnRight.
     */
    private boolean moveWindowRight = true;
    /**
     * Side before the last commit in applyScale or onMoveUp.
     */
    private boolean lastWindowOnRight = windowOnRight;
    /**
     * Loaded from the first-load preference; while true the guide view is inflated and the first
     * touch removes it.
     */
    boolean showGui = false;
    /**
     * Set at the start of onDestroy; touch, editor and orientation entry points check it and do
     * nothing afterwards.
     */
    private boolean serverStopped = false;
    private boolean pendingHide = false;
    /**
     * These defaults are replaced by loadResources before any geometry is computed.
     */
    float leftPadding = 13.0f;
    private float bottomHeight = 110.0f;
    private int bottomBarHeight = 95;
    private float bottomPadding = 15.0f;
    float titleHeight = 120.0f;
    private int titleBarHeight = 90;
    /**
     * Default until initService sets it to 1/scale.
     */
    private float scaleInverse = 0.6111f;
    private int backgroundColorLight = 153;
    private int guiPadding = 23;
    private int lastRotation = -1;
    /**
     * Cached display rotation written by updateRotation; getRotation returns this cache, not the
     * live value.
     */
    private int rotation = 0;
    /**
     * Guards showMinLayer and hideMinLayer so each acts once per state change.
     */
    private boolean layerShown = false;
    /**
     * Delay in milliseconds before a finished snapshot's callback message is sent.
     */
    private int screenRefreshDelay = 0;
    private boolean hasNavigationBar = false;
    private SmartKeyObserver smartKeyObserver = null;
    private boolean threePointerEnabled = false;
    private Handler handler = new Handler();
    /**
     * Selects the preference keys for the primary display or the second display.
     */
    private boolean primaryDisplay = true;
    private int upSlideHeight = 0;
    /**
     * Notch height returned by getTopInset, getEarHeight and getHoleHeight for one product model.
     */
    int notchHeight = 0;
    private boolean hapticEnabled = false;
    private HapticObserver hapticObserver = null;
    private Point screenSize = new Point();
    /**
     * True while leftPoint and rightPoint are in portrait coordinates; updateWindowLayout and
     * setScaleAndPosition map them across on an orientation change and flip this flag, so each
     * change maps them once.
     */
    private boolean pointsNormal = true;
    private PointF editorPos = new PointF();
    /**
     * Last placement of the panel's outer top-left corner; during a drag moveBy stores the
     * unclamped finger position here.
     */
    private PointF currentPos = new PointF();
    /**
     * Saved panel positions for the left and the right side, kept apart so switching sides returns
     * to the last place used on that side.
     */
    private Point leftPoint = new Point();
    private Point rightPoint = new Point();
    /**
     * Checked in onDestroy to start the service again once it has stopped.
     */
    private boolean restartOnDestroy = false;
    private boolean talkBackEnabled = false;
    /**
     * Cleared by the observer when another feature turns on magnification or navbar magnification
     * or puts magnification back in a target list; tearDown then leaves the input filter
     * installed.
     */
    private boolean inputFilterEnabled = true;
    private FtInputFilterUtil inputFilterUtil = null;
    /**
     * Set when stripMagnificationTargets removed the magnification entry from a list, so
     * restoreMagnificationSettings appends it again; cleared when the user changes that list,
     * turns magnification on, or magnification returns to either list.
     */
    private boolean buttonTargetsHandled = false;
    private boolean shortcutTargetHandled = false;
    /**
     * One-shot markers that let the observer recognise the change event caused by the service's
     * own strip write.
     */
    private boolean buttonTargetsRestore = false;
    private boolean shortcutTargetRestore = false;
    /**
     * Set when magnification was on at start, so the observer keeps magnificationState through the
     * change event caused by switching it off.
     */
    private boolean magnificationRestore = false;
    /**
     * Auto click delay saved by disableAutoClick; nonzero means auto click must be switched back
     * on at teardown.
     */
    private int autoClickDelay = 0;
    /**
     * Density bucket chosen by adjustDisplayMetrics and read by loadResources.
     */
    public int screenDensityDpi = 0;
    /**
     * Receives the delayed messages 256, 260, 262 and 263 and the display checks.
     */
    private Handler minScreenHandler = new MinScreenHandler(this);
    private PhoneStateListener phoneStateListener = new PhoneStateWatcher(this);

    /**
     * Writes state 0, the counterpart of the 1 written by notifyAppEntered.
     */
    private void notifyAppClosed() {
        log("notify other app minscreen closed isAboveAndroidO="
                + MinScreenUtil.isOreoOrLater());
        MinScreenUtil
                .setMinScreenState(getApplicationContext(), 0);
    }

    /**
     * Recycles the last snapshot bitmap once; the null and isRecycled checks make repeated calls
     * harmless.
     */
    private void recycleScreenshot() {
        if (screenshotBitmap != null && !screenshotBitmap.isRecycled()) {
            screenshotBitmap.recycle();
            screenshotBitmap = null;
        }
    }

    /**
     * Does nothing if the observer already exists. Otherwise reads the per-user haptic setting
     * through the hidden getIntForUser, with default 0 and the current user, so hapticEnabled is
     * right before the first change arrives, then registers the observer for that user. Only
     * SQLException is caught, and only around the registration.
     */
    private void registerHapticObserver() {
        if (hapticObserver != null) {
            return;
        }

        int isHapticFeedbackEnable = (int) MinScreenUtil.invokeStaticMethodForResult(
                "android.provider.Settings$System",
                "getIntForUser",
                new Class[] {
                        ContentResolver.class, String.class, int.class,
                        int.class
                },
                new Object[] {
                        getApplicationContext().getContentResolver(),
                        "haptic_feedback_enabled", 0,
                        MinScreenUtil.getCurrentUser()
                });

        ContentResolver cr = getApplicationContext().getContentResolver();
        hapticEnabled = isHapticFeedbackEnable == 1;
        try {
            VLog.d(TAG, "registerShotSettingObserver isHapticFeedbackEnable = "
                    + hapticEnabled);
            hapticObserver = new HapticObserver(handler);
            MinScreenUtil.invokeMethodForUser(cr, "registerContentObserver", new Class[] {
                            Uri.class, boolean.class, ContentObserver.class,
                            int.class
                    },
                    new Object[] {
                            Settings.System.getUriFor("haptic_feedback_enabled"),
                            false, hapticObserver,
                            MinScreenUtil.getCurrentUser()
                    });
        } catch (SQLException e) {
            VLog.e(TAG, "registerHapticFeedback: " + e);
        }
    }

    /**
     * Same flow as registerHapticObserver for the smart key shot switch, caching the result in
     * threePointerEnabled.
     */
    private void registerSmartKeyObserver() {
        if (smartKeyObserver != null) {
            return;
        }
        int isThreePointerEnable = (int) MinScreenUtil.invokeStaticMethodForResult(
                "android.provider.Settings$System",
                "getIntForUser",
                new Class[] {
                        ContentResolver.class, String.class, int.class,
                        int.class
                },
                new Object[] {
                        getApplicationContext().getContentResolver(),
                        "smartkey_shot_switch", 0,
                        MinScreenUtil.getCurrentUser()
                });

        ContentResolver cr = getApplicationContext().getContentResolver();
        boolean enabled = isThreePointerEnable == 1;
        try {
            threePointerEnabled = enabled;
            VLog.d(TAG, "registerShotSettingObserver threePointerEnable = "
                    + threePointerEnabled);
            smartKeyObserver = new SmartKeyObserver(handler);
            MinScreenUtil.invokeMethodForUser(cr, "registerContentObserver", new Class[] {
                            Uri.class, boolean.class, ContentObserver.class,
                            int.class
                    },
                    new Object[] {
                            Settings.System.getUriFor("smartkey_shot_switch"),
                            false, smartKeyObserver,
                            MinScreenUtil.getCurrentUser()
                    });
        } catch (SQLException e) {
            VLog.e(TAG, "registerShotSetting: " + e);
        }
    }

    /**
     * Gets the surface manager singleton for touchRect. The full image size is always given short
     * side first, so a 2400x1080 landscape screenSize still passes 1080, 2400; the min size is
     * given as is for rotations 0 and 180 and swapped for 90 and 270. Rotation and position are
     * then set to touchRect's corner.
     */
    private MinScreenSurfaceManager createLargeLayer() {
        MinScreenSurfaceManager manager = MinScreenSurfaceManager.getInstance(
                touchRect, null, getApplicationContext());

        if (screenSize.x > screenSize.y) {
            manager.setImageSize(screenSize.y, screenSize.x, true);
        } else {
            manager.setImageSize(screenSize.x, screenSize.y, true);
        }
        int rotation = getRotation();
        log("rotation:" + rotation + " mTouchRect:" + touchRect);
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            manager.setMinSize((int) touchRect.width(), (int) touchRect.height(), false);
        } else {
            manager.setMinSize((int) touchRect.height(), (int) touchRect.width(), false);
        }

        manager.setRotation(rotation, touchRect.left, touchRect.top, false);

        manager.setPosition(touchRect.left, touchRect.top, false);
        return manager;
    }

    /**
     * Hides the guide view and drops it; clearing showGui makes the later calls from onTouchEvent
     * and tearDown skip it.
     */
    private void removeGuiView() {
        if (guiView != null) {
            log(" removeGuiView() ");
            guiView.setVisibility(View.GONE);
            guiView = null;
        }
        showGui = false;
    }

    /**
     * Acts only when disableAutoClick saved a nonzero delay: re-enables auto click with that delay
     * and resets the saved value, so it runs once.
     */
    private void restoreAutoClick() {
        if (autoClickDelay != 0) {
            MinScreenUtil.putIntSettingForUser(
                    "android.provider.Settings$Secure",
                    getContentResolver(),
                    "accessibility_autoclick_enabled", 1);
            MinScreenUtil.putIntSettingForUser(
                    "android.provider.Settings$Secure",
                    getContentResolver(),
                    "accessibility_autoclick_delay", autoClickDelay);
            autoClickDelay = 0;
        }
    }

    /**
     * Turns each magnification mode back on only when it was on at start and is off now, so a mode
     * the user already re-enabled is left alone. On R and later a list the service stripped gets
     * the controller entry back: an empty list receives it alone, a list without it gets ":" and
     * the entry appended, and a list already holding it is not written; "a/b" becomes "a/b:"
     * followed by the controller name.
     */
    private void restoreMagnificationSettings() {
        if (magnificationState != 0
                && getMagnificationState() == 0) {
            setMagnification(true);
        }

        if (navbarMagnificationState != 0
                && getNavbarMagnificationState() == 0) {
            setNavbarMagnification(true);
        }

        if (MinScreenUtil.isROrLater()) {
            if (shortcutTargetHandled) {
                String targets = MinScreenUtil.getStringSettingForUser(
                        "android.provider.Settings$Secure",
                        getContentResolver(),
                        "accessibility_shortcut_target_service");

                if (TextUtils.isEmpty(targets))
                    MinScreenUtil.putStringSettingForUser(
                            "android.provider.Settings$Secure",
                            getContentResolver(),
                            "accessibility_shortcut_target_service",
                            "com.android.server.accessibility.MagnificationController");
                else if (targets != null
                        && !targets
                        .contains("com.android.server.accessibility.MagnificationController")) {
                    StringBuilder builder = new StringBuilder(targets);
                    builder.append(":");
                    builder.append("com.android.server.accessibility.MagnificationController");
                    MinScreenUtil.putStringSettingForUser(
                            "android.provider.Settings$Secure",
                            getContentResolver(),
                            "accessibility_shortcut_target_service",
                            builder.toString());
                }
            }

            // Same rule for the accessibility button target list.
            if (buttonTargetsHandled) {
                String targets = MinScreenUtil.getStringSettingForUser(
                        "android.provider.Settings$Secure",
                        getContentResolver(),
                        "accessibility_button_targets");

                if (TextUtils.isEmpty(targets)) {
                    MinScreenUtil.putStringSettingForUser(
                            "android.provider.Settings$Secure",
                            getContentResolver(),
                            "accessibility_button_targets",
                            "com.android.server.accessibility.MagnificationController");
                } else if (targets != null
                        && !targets
                        .contains("com.android.server.accessibility.MagnificationController")) {
                    StringBuilder builder = new StringBuilder(targets);
                    builder.append(":");
                    builder.append("com.android.server.accessibility.MagnificationController");
                    MinScreenUtil.putStringSettingForUser(
                            "android.provider.Settings$Secure",
                            getContentResolver(),
                            "accessibility_button_targets",
                            builder.toString());
                }
            }
        }
    }

    /**
     * Writes nothing when enabledServices is empty; otherwise writes, for the current user, either
     * one fixed service component when talkBackEnabled is set or the saved list.
     */
    private void restoreEnabledServices()
    {
        if (!TextUtils.isEmpty(enabledServices)) {
            if (talkBackEnabled) {
                MinScreenUtil
                        .invokeStaticMethod(
                                "android.provider.Settings$Secure",
                                "putStringForUser",
                                new Class[]{
                                        ContentResolver.class, String.class,
                                        String.class, int.class
                                },
                                new Object[]{
                                        getContentResolver(),
                                        "enabled_accessibility_services",
                                        "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService",
                                        MinScreenUtil.getCurrentUser()
                                });
            } else {
                MinScreenUtil
                        .invokeStaticMethod(
                                "android.provider.Settings$Secure",
                                "putStringForUser",
                                new Class[]{
                                        ContentResolver.class, String.class,
                                        String.class, int.class
                                },
                                new Object[]{
                                        getContentResolver(),
                                        "enabled_accessibility_services",
                                        enabledServices,
                                        MinScreenUtil.getCurrentUser()
                                });
            }
        }
    }

    /**
     * Called only from tearDown. In landscape with points already mapped, each point is mapped
     * back first (swapAxes false maps from the current orientation to the other), so stored values
     * are portrait; the points are not mapped again afterwards. Values go to the primary or
     * second-display keys, and writing false to the first-load key stops the guide from showing on
     * the next run.
     */
    private void saveWindowPositions() {
        Context context = getApplicationContext();
        int rotation = getRotation();
        if ((rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) && !pointsNormal) {
            adjustPointForSide(leftPoint, false);
            adjustPointForSide(rightPoint, false);
        }
        // Resets a point lying on the wrong half for its side before it is stored.
        clampTouchPoints();
        if (primaryDisplay) {
            PrefsUtil.putBooleanPref(context,
                    "last_min_window_postion", windowOnRight);
            PrefsUtil.putIntPref(context,
                    "left_history_position_x", leftPoint.x);
            PrefsUtil.putIntPref(context,
                    "left_history_position_y", leftPoint.y);
            PrefsUtil.putIntPref(context, "right_history_position_x",
                    rightPoint.x);
            PrefsUtil.putIntPref(context, "right_history_position_y",
                    rightPoint.y);
            PrefsUtil.putBooleanPref(context,
                    "first_load_min_screen", false);
            // store scale
            PrefsUtil.putFloatPref(context, "min_screen_scale", scale);
            // For these products positions are also stored as offsets from the largest allowed x
            // and y. Example: a 1440x3200 screen at scale 1.8 with leftPadding 24, titleHeight 120
            // and bottomHeight 54 gives maxX (int)(1440-800-48)=592 and maxY
            // (int)(3200-1777.8-174)=1248, so a right point at x 592 stores 0. Negative offsets
            // are clamped to 0.
            if (MinScreenUtil.isSpecialProduct()) {
                // store the positions as distances from the bottom right corner
                int maxX = (int) (screenSize.x - screenSize.x / scale - leftPadding * 2);
                int maxY = (int) (screenSize.y - screenSize.y / scale
                        - titleHeight - bottomHeight);
                // The left x is stored as it is; only its y and both right coordinates become
                // offsets.
                int leftX = leftPoint.x;
                int leftBottomY = Math.max(maxY - leftPoint.y, 0);
                int rightX = Math.max(maxX - rightPoint.x, 0);
                int rightBottomY = Math.max(maxY - rightPoint.y, 0);
                log("2k product, size:" + screenSize + ",position:(" + leftX
                        + "," + leftBottomY + "),(" + rightX + "," + rightBottomY + ")");
                PrefsUtil.putIntPref(context,
                        "left_history_bottom_position_x", leftX);
                PrefsUtil.putIntPref(context,
                        "left_history_bottom_position_y", leftBottomY);
                PrefsUtil.putIntPref(context,
                        "right_history_bottom_position_x", rightX);
                PrefsUtil.putIntPref(context,
                        "right_history_bottom_position_y", rightBottomY);
            }
        } else {
            PrefsUtil.putBooleanPref(context,
                    "last_min_window_postion_second_display",
                    windowOnRight);
            PrefsUtil.putIntPref(context,
                    "left_history_position_x_second_display",
                    leftPoint.x);
            PrefsUtil.putIntPref(context,
                    "left_history_position_y_second_display",
                    leftPoint.y);
            PrefsUtil.putIntPref(context,
                    "right_history_position_x_second_display",
                    rightPoint.x);
            PrefsUtil.putIntPref(context,
                    "right_history_position_y_second_display",
                    rightPoint.y);
            PrefsUtil.putBooleanPref(context,
                    "first_load_min_screen_second_display", false);
            // store scale
            PrefsUtil.putFloatPref(context,
                    "min_screen_scale_second_display", scale);
        }
    }

    /**
     * Sends one usage event with the time since onStartCommand set startTime and the trigger
     * source taken from windowPosition.
     */
    private void reportUsage() {
        HashMap<String, String> eventMap = new HashMap<String, String>(2);
        eventMap.put("duration",
                String.valueOf(System.currentTimeMillis() - startTime));
        eventMap.put("trig_src", windowPosition == -1 ? "2" : "1");
        EventTransferProxy.singleEvent("A430",
                "A430|10002",
                System.currentTimeMillis(), 0L, eventMap);
    }

    /**
     * Started-only service; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The min screen runs only from rotation 0. getRotation returns the rotation cached by
     * updateWindowLayout in onCreate, so a non-zero value here reports and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        log("onStartCommand");
        startTime = System.currentTimeMillis();
        if (getRotation() != Surface.ROTATION_0) {
            FfpmReporter.reportWithSubReason("10085_1", 1, "10085_1_1");
            log("onStartCommand  current screen rotation is:"
                    + getRotation() + "  neeed do nothing!");
            stopService();
            return START_NOT_STICKY;
        }
        // A missing extra gives -1, which keeps the side loaded from preferences.
        windowPosition = intent.getIntExtra("windowPosValue", -1);
        log(" winPos = " + windowPosition + " mWindow Right = " + windowOnRight);
        if (windowPosition == 1) {
            windowOnRight = true;
        } else if (windowPosition == 0) {
            windowOnRight = false;
        }
        // Order matters: title, view translation and rects must reflect the chosen side before the
        // layers are shown, because showMinLayer takes its scale pivot from touchRect.
        Point point = windowOnRight ? rightPoint : leftPoint;
        setTitleState(windowOnRight);
        translateFloatView(point.x, point.y);
        setWindowRect(point.x, point.y, windowWidth, windowHeight);

        // The large layer shows the wallpaper drawable behind the panel.
        showLargeLayer();

        // The min layer starts at the panel's scale; the start animator then drives a value from
        // scale down to 1.
        showMinLayer(scale);

        playStartAnimation();

        return START_NOT_STICKY;
    }

    /**
     * Sets up geometry, views, observers, the input filter and receivers, unless the screen is
     * rotated.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        log("onCreate: Pid = " + android.os.Process.myPid() + ", user = "
                + MinScreenUtil.getCurrentUser()
                + ", Configuration = " + getResources().getConfiguration());

        // Order matters: adjustDisplayMetrics sets screenDensityDpi, which loadResources reads
        // inside initService; initService loads screenSize, scale and the saved points;
        // updateWindowLayout caches the rotation and builds outerRect, which the rotation check
        // and addMinScreenView use.
        adjustDisplayMetrics();

        initService();

        updateWindowLayout();

        // With a non-zero rotation nothing else is set up: no views, observers, receivers or input
        // filter; onStartCommand then stops the service.
        if (getRotation() != Surface.ROTATION_0) {
            FfpmReporter.reportWithSubReason("10085_1", 1, "10085_1_1");
            log("onCreate  current screen rotation is:" + getRotation()
                    + "  neeed do nothing!");
            return;
        }
        addMinScreenView();

        // registerObservers switches magnification and auto click off and records their prior
        // state, which tearDown restores.
        registerObservers();
        VLog.d(TAG, " onCreate  setInputFilter");
        setInputFilter();

        registerReceivers();

        // Display-state hook; does no work.
        onDisplayState(true);

        // Publishes state 1 through MinScreenUtil; notifyAppClosed writes 0 on destroy.
        notifyAppEntered();

        registerSmartKeyObserver();

        registerHapticObserver();
    }

    /**
     * Acts only when auto click is on: switches it off, saves the delay and sets the stored delay
     * to 0. If the saved delay was itself 0, restoreAutoClick does nothing and auto click stays
     * off after exit.
     */
    private void disableAutoClick() {
        if (MinScreenUtil.getIntSettingForUser(
                "android.provider.Settings$Secure", getContentResolver(),
                "accessibility_autoclick_enabled") == 1) {
            MinScreenUtil.putIntSettingForUser(
                    "android.provider.Settings$Secure", getContentResolver(),
                    "accessibility_autoclick_enabled", 0);
            autoClickDelay = MinScreenUtil.getIntSettingForUser(
                    "android.provider.Settings$Secure", getContentResolver(),
                    "accessibility_autoclick_delay");
            MinScreenUtil.putIntSettingForUser(
                    "android.provider.Settings$Secure", getContentResolver(),
                    "accessibility_autoclick_delay", 0);
        }
    }

    /**
     * Removes the magnification controller from the colon-separated button and shortcut target
     * lists. The three replaces cover the entry in the middle or at the end, at the start, and
     * alone: with C for the controller name, "x:C:y" becomes "x:y", "C:y" becomes "y" and "C"
     * becomes empty. Lists without the entry are not written and their flags stay as they were.
     */
    private void stripMagnificationTargets() {
        String buttonTargets = MinScreenUtil.getStringSettingForUser(
                "android.provider.Settings$Secure", getContentResolver(),
                "accessibility_button_targets");
        String shortcutTargets = MinScreenUtil.getStringSettingForUser(
                "android.provider.Settings$Secure", getContentResolver(),
                "accessibility_shortcut_target_service");

        if (buttonTargets != null
                && buttonTargets
                .contains("com.android.server.accessibility.MagnificationController")) {
            String newButtonTargets = buttonTargets.replace(
                    ":com.android.server.accessibility.MagnificationController",
                    "")
                    .replace("com.android.server.accessibility.MagnificationController:", "")
                    .replace("com.android.server.accessibility.MagnificationController", "");

            MinScreenUtil.putStringSettingForUser(
                    "android.provider.Settings$Secure", getContentResolver(),
                    "accessibility_button_targets", newButtonTargets);
            // buttonTargetsHandled marks that the entry must be appended again on exit.
            // buttonTargetsRestore lets the observer recognise the change event caused by this
            // write and not clear buttonTargetsHandled for it.
            buttonTargetsHandled = true;
            buttonTargetsRestore = true;
        }

        if (shortcutTargets != null
                && shortcutTargets
                .contains("com.android.server.accessibility.MagnificationController")) {
            String newShortcutTargets = shortcutTargets.replace(
                    ":com.android.server.accessibility.MagnificationController",
                    "")
                    .replace("com.android.server.accessibility.MagnificationController:", "")
                    .replace("com.android.server.accessibility.MagnificationController", "");

            MinScreenUtil.putStringSettingForUser(
                    "android.provider.Settings$Secure", getContentResolver(),
                    "accessibility_shortcut_target_service", newShortcutTargets);

            shortcutTargetHandled = true;
            shortcutTargetRestore = true;
        }
    }

    /**
     * One MagnificationObserver instance watches every key registered here, created once and
     * reused on repeated calls. The display and call-state listeners come first; tearDown removes
     * both.
     */
    private void registerObservers() {
        displayManager.registerDisplayListener(this, null);
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);

        if (settingsObserver == null)
            settingsObserver = new MagnificationObserver(minScreenHandler);

        MinScreenUtil.registerGlobalObserver(getContentResolver(),
                settingsObserver, "accessibility_input_filter_enabled");

        MinScreenUtil.registerSecureObserver(getContentResolver(),
                settingsObserver,
                "accessibility_display_magnification_enabled");
        // The state is recorded before 0 is written; that write raises an observer event, and
        // magnificationRestore marks this first 0 as the service's own.
        magnificationState = getMagnificationState();
        if (magnificationState == 1)
            magnificationRestore = true;

        setMagnification(false);

        MinScreenUtil.registerSecureObserver(getContentResolver(),
                settingsObserver,
                "accessibility_display_magnification_navbar_enabled");
        // Recorded before switching off; the observer returns early on a 0 value, so this state
        // survives the service's own write.
        navbarMagnificationState = getNavbarMagnificationState();

        setNavbarMagnification(false);

        MinScreenUtil.registerSecureObserver(getContentResolver(),
                settingsObserver, "accessibility_autoclick_enabled");
        // The observer is registered first, so this write raises an event; the observer returns
        // early when it reads 0.
        disableAutoClick();

        MinScreenUtil.registerSecureObserver(getContentResolver(),
                settingsObserver, "enabled_accessibility_services");

        if (MinScreenUtil.isROrLater()) {
            MinScreenUtil.registerSecureObserver(getContentResolver(),
                    settingsObserver, "accessibility_button_targets");

            MinScreenUtil.registerSecureObserver(getContentResolver(),
                    settingsObserver,
                    "accessibility_shortcut_target_service");
            stripMagnificationTargets();
        }
    }

    /**
     * A zero delay reinstalls the input filter and shows at once; any other delay posts message
     * 260, and setInputFilter is not called on that path here.
     */
    public void showMinScreenWithDelay(int delay) {
        log("showMinScreenWithDelayTime delay=" + delay);

        if (delay == 0) {
            setInputFilter();
            showMinScreen();
        } else {
            minScreenHandler.sendEmptyMessageDelayed(260, delay);
        }
    }

    /**
     * Valid only while hidden; logs and returns otherwise. Restores both layers at the current
     * scale and replays the start animation.
     */
    final void showMinScreen() {
        if (!hidden) {
            log("Exception:now the showMinScreen method shouldn't be called!");
            return;
        }
        log("showMinScreen");
        hidden = false;
        showLargeLayer();
        showMinLayer(scale);
        playStartAnimation();
    }

    /**
     * Marks the state busy before starting and keeps the animator in the field, so isAnimatorIdle,
     * end and cancel can reach it.
     */
    private void playStartAnimation() {
        stateFlags.markBusy();
        animator = createStartAnimator();
        animator.start();
    }

    /**
     * Creates the surface manager if needed, so the hide always has a target.
     */
    private void hideLargeLayer() {
        log("hideLargeLayer");
        if (surfaceManager == null) {
            surfaceManager = createLargeLayer();
        }
        surfaceManager.hideLargeSurface(true);
    }

    /**
     * Removes the whole overlay tree from the window manager and drops the view references;
     * floatWindowView itself is kept so tearDown can release it. Does nothing when either
     * reference is null.
     */
    public void removeFloatView() {
        if (floatWindowView != null && windowManager != null) {
            windowManager.removeView(rootContainer);
            rootContainer = null;
            backImageView = null;
            wallpaperDrawable = null;
            tipsText = null;
        }
    }

    /**
     * Lazily creates the surface manager, then shows the large layer with the cached or freshly
     * built wallpaper drawable.
     */
    private void showLargeLayer() {
        log("showLargeLayer");
        if (surfaceManager == null)
            surfaceManager = createLargeLayer();
        surfaceManager.showLargeSurface(getWallpaperDrawable(), false);
    }

    /**
     * Nulling the field lets registerHapticObserver register again later and makes a second call
     * return at once.
     */
    private void unregisterHapticObserver() {
        if (hapticObserver == null) {
            return;
        }
        getApplicationContext().getContentResolver().unregisterContentObserver(
                hapticObserver);
        hapticObserver = null;
    }

    private void unregisterSmartKeyObserver() {
        if (smartKeyObserver == null) {
            return;
        }
        getApplicationContext().getContentResolver().unregisterContentObserver(
                smartKeyObserver);
        smartKeyObserver = null;
    }

    /**
     * Resizes the panel view to its outer size: content width plus two leftPadding, content height
     * plus title and bottom heights; 540x1200 content with 24, 120 and 54 gives 588x1374. Skipped
     * when the view has no layout params yet. useCurvedLayout is false, so without a navigation
     * bar the bottom margins are restored.
     */
    private void updateWindowSize() {
        ViewGroup.LayoutParams layoutParams = floatWindowView
                .getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = (int) (windowWidth + leftPadding * 2);
            layoutParams.height = (int) (windowHeight + titleHeight + bottomHeight);

            backImageView.getLayoutParams().width = windowWidth;
            backImageView.getLayoutParams().height = windowHeight;

            if (!hasNavigationBar) {
                if (this.useCurvedLayout()) {
                    floatWindowView.clearBottomMargins();
                } else {
                    floatWindowView.restoreBottomMargins();
                }
            }
            floatWindowView.requestLayout();
        }
    }

    private void updateDisplayMetrics() {
        displayMetrics.setTo(getResources().getDisplayMetrics());
    }

    private void updateRotation() {
        rotation = getDisplayRotation();
    }

    /**
     * With the min layer hidden, showMinLayer(1.0f) shows it at a full-size transform; otherwise
     * the visible layer is only moved to touchRect's corner.
     */
    private void updateLayerPosition() {
        if (this.isLayerHidden()) {
            showMinLayer(1.0f);
        } else {
            log("update layer position!");
            if (surfaceManager != null) {
                surfaceManager.setPosition(touchRect.left, touchRect.top, true);
            }
        }
    }

    /**
     * Rebuilds the layout for the current rotation and scale: refreshes metrics and rotation,
     * swaps screenSize so x is the width in this orientation (1080x2400 at rotation 90 becomes
     * 2400x1080), recomputes content size and drag range, maps saved points across an orientation
     * change once, clamps both points, and moves the panel and its rects to the chosen side.
     */
    private void updateWindowLayout() {
        updateDisplayMetrics();
        touchProcessor = TouchProcessor.getInstance();
        updateRotation();

        int rotation = getRotation();
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && screenSize.x > screenSize.y)
                || ((rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180)
                && screenSize.x < screenSize.y)) {
            // adjust height and width
            log("ajust screen width and height");
            int x = screenSize.x;
            screenSize.x = screenSize.y;
            screenSize.y = x;
        }
        windowWidth = (int) (screenSize.x * scaleInverse);
        windowHeight = (int) (screenSize.y * scaleInverse);

        // floatWindowView is still null during onCreate's call, which runs before
        // addMinScreenView.
        if (floatWindowView != null)
            updateWindowSize();

        computeDragBounds(windowWidth, windowHeight);

        log("mWindowRight:" + windowOnRight);

        // pointsNormal makes each orientation change map the points exactly once, portrait to
        // landscape or back.
        if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && pointsNormal) {
            adjustPoint(leftPoint);
            adjustPoint(rightPoint);
            pointsNormal = false;
        } else if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && !pointsNormal) {
            adjustPointForSide(leftPoint, true);
            adjustPointForSide(rightPoint, true);
            pointsNormal = true;
        }

        // check for left and right.
        if (leftPoint.x > maxLeft) {
            leftPoint.x = (int) maxLeft;
        } else if (leftPoint.x < minLeft) {
            leftPoint.x = (int) minLeft;
        }

        if (leftPoint.y > maxTop) {
            leftPoint.y = (int) maxTop;
        } else if (leftPoint.y < minTop) {
            leftPoint.y = (int) minTop;
        }

        // A right point outside the range in either direction snaps to maxLeft, the right edge,
        // while the left point clamps to the nearer bound.
        if (rightPoint.x > maxLeft || rightPoint.x < minLeft) {
            rightPoint.x = (int) maxLeft;
        }
        if (rightPoint.y < minTop) {
            rightPoint.y = (int) minTop;
        } else if (rightPoint.y > maxTop) {
            rightPoint.y = (int) maxTop;
        }

        // After clamping, a point on the wrong half for its side is reset to that side's default
        // corner.
        clampTouchPoints();

        Point rightOrLeft = windowOnRight ? rightPoint : leftPoint;
        if (floatWindowView != null) {
            this.translateFloatView(rightOrLeft.x, rightOrLeft.y);
        }

        // Rects are rebuilt even before the view exists, so addMinScreenView can size the panel
        // from outerRect.
        setWindowRect(rightOrLeft.x, rightOrLeft.y, windowWidth, windowHeight);
    }

    /**
     * Sets the range for the panel's outer top-left corner. Without a wide curved edge x runs from
     * 0 to width minus content minus both paddings; with one, both ends move in by curvedEdge
     * minus leftPadding. Example: width 1080, content 540, leftPadding 24 and curvedEdge 40 give
     * minLeft 16 and maxLeft 1080-540-48-16=476. y runs from the top inset to height minus
     * content, bottom and title heights.
     */
    private void computeDragBounds(int panelWidth, int panelHeight) {
        if (curvedEdge > leftPadding) {
            minLeft = curvedEdge - leftPadding;
            maxLeft = screenSize.x
                    - panelWidth
                    - leftPadding * 2 - minLeft;
        } else {
            minLeft = 0;
            maxLeft = screenSize.x - panelWidth
                    - leftPadding * 2;
        }
        minTop = this.getTopInset(true);
        maxTop = screenSize.y - panelHeight
                - bottomHeight - titleHeight;
        MinScreenLog.debug(TAG, "max top:" + maxTop + " min top:" + minTop
                + "  max left:" + maxLeft + "  min left:" + minLeft);
    }

    /**
     * Posts a DisplayChangeChecker on minScreenHandler; each call posts a separate check.
     */
    private void postDisplayCheck(long delayMillis) {
        minScreenHandler.postDelayed(new DisplayChangeChecker(this), delayMillis);
    }

    /**
     * Same mapping as adjustPointForSide with swapAxes true, used when leaving portrait.
     */
    private void adjustPoint(Point point) {
        adjustPointForSide(point, true);
    }

    // Maps a window position proportionally between the portrait and landscape drag ranges.
    private void adjustPointForSide(Point point, boolean swapAxes) {
        // Free travel (screen minus content and paddings, and vertically minus the top inset) is
        // computed for both orientations; the point becomes a 0..1 fraction of the source range
        // and is scaled into the target range. Without swapAxes the source is the current
        // screenSize orientation; with it the source uses the swapped axes, matching a point saved
        // before screenSize was swapped.
        int topInset = this.getTopInset(true);
        float screenScaleWidth = screenSize.y - screenSize.y
                * scaleInverse - leftPadding * 2;
        float screenScaleHeight = screenSize.x - screenSize.x * scaleInverse
                - bottomHeight - titleHeight - topInset;
        float portraitScaleWidth = screenSize.x - screenSize.x * scaleInverse
                - leftPadding * 2;
        float portraitScaleHeight = screenSize.y - screenSize.y
                * scaleInverse - bottomHeight
                - titleHeight - topInset;

        // Example: portrait 1080x2400 now landscape 2400x1080, scaleInverse 0.5, leftPadding 24,
        // title 120, bottom 54, inset 80. Source ranges are 492 by 946 and target ranges 1152 by
        // 286, so the point (492, 553) has fractions 1 and 0.5 and becomes (1152, 223).
        if (swapAxes) {
            float temp = screenScaleWidth;
            screenScaleWidth = portraitScaleWidth;
            portraitScaleWidth = temp;
            temp = screenScaleHeight;
            screenScaleHeight = portraitScaleHeight;
            portraitScaleHeight = temp;
        }
        float x = point.x / portraitScaleWidth;
        float y = 0;
        x = Math.min(Math.max(0, x), 1);
        y = Math.min(Math.max(0, (point.y - topInset) / portraitScaleHeight), 1);
        x = screenScaleWidth * x;
        // Results within 1 pixel of either end snap to it, so a point docked at an edge stays
        // docked after truncation.
        if ((screenScaleWidth - x) <= 1) {
            x = screenScaleWidth;
        } else if (x <= 1) {
            x = 0;
        }

        y = screenScaleHeight * y + topInset;
        // The bottom snap compares against screenScaleHeight plus the inset, the largest y the
        // range allows.
        if ((screenScaleHeight - y) + topInset <= 1) {
            y = screenScaleHeight + topInset;
        } else if (y <= 1) {
            y = 0;
        }

        point.x = (int) x;
        point.y = (int) y;
    }

    void log(String msg) {
        VLog.d(TAG, msg);
    }

    /**
     * Names the first conflicting service in the message, for both placeholders, and records it
     * with MinScreenUtil. The system alert type lets a service show the dialog; the close button
     * uses CloseClickListener and the keep-on button passes the whole list to
     * ResolveClickListener. Touching outside cancels it, and onDestroy dismisses it if it is still
     * showing.
     */
    void showConflictDialog(ArrayList<ResolveInfo> s) {
        Resources res = getApplicationContext().getResources();

        String message = res.getString(R.string.dialog_message2,
                MinScreenUtil.getAppLabel(getApplicationContext(), s.get(0)),
                MinScreenUtil.getAppLabel(getApplicationContext(), s.get(0)));

        MinScreenUtil.addConflictService(s.get(0));

        conflictDialog = new AlertDialog.Builder(this, 51314692)
                .setTitle(R.string.function_conflict).setMessage(message)
                .setPositiveButton(R.string.close, new CloseClickListener(this))
                .setNegativeButton(R.string.keep_on,
                        new ResolveClickListener(this, s)).create();

        conflictDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        conflictDialog.setCanceledOnTouchOutside(true);
        conflictDialog.show();

        // Buttons are fetched only after show, since AlertDialog creates its button views then.
        conflictDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        conflictDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
    }

    /**
     * Commits a scale from the editor. The side is chosen by comparing x with what is left of the
     * free width: at width 1080, scaleInverse 0.5 and leftPadding 24 the free width is 492, so x
     * 200 (200 <= 292) docks left and x 300 (300 > 192) docks right. updateWindowLayout then
     * clamps and places the panel, and the surface is resized with its transform reset to 1 around
     * the new pivot. surfaceManager must exist.
     */
    private void applyScale(float scale) {
        this.scale = scale;
        scaleInverse = 1.0f / scale;
        lastWindowOnRight = windowOnRight;
        if ((int) currentPos.x <= (int) (screenSize.x - (screenSize.x * scaleInverse)
                - leftPadding * 2 - currentPos.x)) {
            leftPoint.x = (int) currentPos.x;
            leftPoint.y = (int) currentPos.y;
            windowOnRight = false;
        } else {
            rightPoint.x = (int) currentPos.x;
            rightPoint.y = (int) currentPos.y;
            windowOnRight = true;
        }
        updateWindowLayout();
        surfaceManager.setMinSize((int) touchRect.width(),
                (int) touchRect.height(), false);
        surfaceManager.setMinSurfaceTransform(1.0f, 1.0f, getScaleCenterX()
                        - leftPadding, getScaleCenterY() - titleHeight, true, touchRect.left,
                touchRect.top);
    }

    /**
     * Stores the position in currentPos as well as moving the view, so later commits start from
     * where the view is drawn.
     */
    private void translateFloatView(float x, float y) {
        currentPos.x = x;
        currentPos.y = y;
        floatWindowView.setTranslationX(x);
        floatWindowView.setTranslationY(y);
    }

    /**
     * Display-state hook; does no work.
     */
    final void onDisplayState(boolean connected) {
    }

    // Hook for message 261; no setting needs work here.
    void updateSettings(boolean changed) {
    }

    /**
     * Writes the navbar magnification value for the current user through the hidden putIntForUser.
     */
    private void setNavbarMagnification(boolean enabled) {
        MinScreenUtil.invokeStaticMethod(
                "android.provider.Settings$Secure",
                "putIntForUser",
                new Class[] {
                        ContentResolver.class, String.class, int.class,
                        int.class
                },
                new Object[] {
                        getContentResolver(),
                        "accessibility_display_magnification_navbar_enabled",
                        enabled ? 1 : 0, MinScreenUtil.getCurrentUser()
                });
    }

    /**
     * Builds the overlay tree. The window is full screen and takes no touches or focus. Views are
     * added back to front: the wallpaper mask, the panel sized from outerRect, then the guide view
     * on first load, so outerRect must already be set by updateWindowLayout.
     */
    private void addMinScreenView() {
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        layoutParams.setTitle("@@__MinScreen__@@");
        try {
            // The type constant is read by reflection from the params object.
            windowType = (int) ReflectUtils.getFieldValue(layoutParams, "TYPE_SECURE_SYSTEM_OVERLAY");
        } catch (Exception e) {
            VLog.e(TAG, "addMinScreenView: " + e);
        }
        layoutParams.type = windowType;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // The flag field name differs on R and later; the value read is then written over
        // privateFlags as a whole, replacing any private flags set before.
        int showForAllUsersFlag = -1;

        try {
            if (MinScreenUtil.isROrLater()) {
                showForAllUsersFlag = (int) ReflectUtils.getFieldValue(layoutParams, "SYSTEM_FLAG_SHOW_FOR_ALL_USERS");
            } else {
                showForAllUsersFlag = (int) ReflectUtils.getFieldValue(layoutParams, "PRIVATE_FLAG_SHOW_FOR_ALL_USERS");
            }
        } catch (Exception e) {
            VLog.e(TAG, "addMinScreenView: " + e);
        }

        try {
            Field privateFlagsField = layoutParams.getClass().getDeclaredField("privateFlags");
            privateFlagsField.setAccessible(true);// for all users
            privateFlagsField.set(layoutParams, showForAllUsersFlag);
        } catch (NoSuchFieldException | IllegalArgumentException
                | IllegalAccessException e) {
            MinScreenLog.error(TAG, "addView e:" + e);
        } catch (Exception e) {
            VLog.e(TAG, "addMinScreenView: " + e);
        }

        // The hardware acceleration flags come after that write and are ORed in, so they sit
        // alongside the show-for-all-users flag.
        boolean isHighEndGfx = false;
        try {
            isHighEndGfx = (boolean) ReflectUtils.invokeStaticMethod("android.app.ActivityManager", "isHighEndGfx",
                    new Object[0]);
        } catch (Exception e) {
            VLog.e(TAG, "addMinScreenView: " + e);
        }

        // Lets the window extend into a short-edge display cutout.
        layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        if (isHighEndGfx) {
            layoutParams.flags = layoutParams.flags
                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            try {
                int forceHardwareAcceleratedFlag = (int) ReflectUtils.getFieldValue(layoutParams,
                        "PRIVATE_FLAG_FORCE_HARDWARE_ACCELERATED");
                int privateFlags = (int) ReflectUtils.getFieldValue(layoutParams, "privateFlags");
                ReflectUtils.setFieldValue(layoutParams, "privateFlags", privateFlags | forceHardwareAcceleratedFlag);
            } catch (Exception e) {
                VLog.e(TAG, "addMinScreenView: " + e);
            }
        }

        rootContainer = new ScaleFrameView(getApplicationContext());

        floatWindowView = (FloatWindowView) LayoutInflater.from(
                getApplicationContext()).inflate(
                R.layout.mouse_panel, null);

        // For one product model on P and later a NotchInsetsListener is installed on the root
        // view.
        if (MinScreenUtil.isProductModel("PD1730")
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (floatWindowView.getRootView() != null) {
                floatWindowView.getRootView().setOnApplyWindowInsetsListener(
                        new NotchInsetsListener(this));
            } else {
                VLog.e(TAG, "getRootView() null");
            }
        }

        // Night mode is switched off on the panel, by reflection, when that feature exists.
        if (FtFeature
                .isFeatureSupport("vivo.software.nightmode")) {
            MinScreenUtil.invokeMethod(floatWindowView, "setNightMode",
                    new Class[]{int.class}, new Object[]{0});
        }

        // The guide view exists only on first load, and showGuiView needs it.
        if (showGui)
            guiView = (UserGuiView) LayoutInflater.from(
                    getApplicationContext()).inflate(
                    R.layout.user_gui_layout, null);
        // The background image is sized to the content area, matching updateWindowSize.
        backImageView = floatWindowView.findViewById(R.id.backImage);
        backImageView.getLayoutParams().width = windowWidth;
        backImageView.getLayoutParams().height = windowHeight;
        if (useCurvedLayout())
            if (!hasNavigationBar)
                floatWindowView.clearBottomMargins();

        maskView = new MinScreenView(getApplicationContext());

        RelativeLayout.LayoutParams floatViewParams = new RelativeLayout.LayoutParams((int) outerRect.width(),
                (int) outerRect.height());
        // The mask fills the screen and starts invisible; a hardware layer caches its wallpaper
        // drawing.
        rootContainer.addView(maskView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        maskView.setVisibility(View.INVISIBLE);
        maskView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        rootContainer.addView(floatWindowView, floatViewParams);
        if (showGui) {
            guiView.setVisibility(View.INVISIBLE);
            rootContainer.addView(guiView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        Point rightOrLeft = windowOnRight ? rightPoint : leftPoint;
        if (floatWindowView != null) {
            this.translateFloatView(rightOrLeft.x, rightOrLeft.y);
        }
        // On R and later the window fits no inset types, so its layout is not inset by the system
        // bars.
        if (MinScreenUtil.isROrLater()) {
            VLog.d(TAG, "setFitInsetsTypes as 0");
            MinScreenUtil.invokeMethod(layoutParams, "setFitInsetsTypes",
                    new Class[]{int.class}, new Object[]{0});
        }
        // Gives the scale logic the panel and root views it works on.
        scaleProcess.bindViews(floatWindowView, rootContainer);
    }

    /**
     * Writes the magnification setting for the current user.
     */
    private void setMagnification(boolean enabled) {
        MinScreenUtil.putIntSettingForUser(
                "android.provider.Settings$Secure", getContentResolver(),
                "accessibility_display_magnification_enabled", enabled ? 1 : 0);
    }

    /**
     * Densities above 480 become 640, above 320 become 480 and above 240 become 320, and the
     * result is written with density = dpi/160 into the object returned by getDisplayMetrics; 240
     * and below stay. Example: 420 becomes 480 with density 3.0. screenDensityDpi takes the value
     * for loadResources.
     */
    private void adjustDisplayMetrics() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        log("adjustDisplayMetrics origin density = " + density + ", "
                + metrics.density);
        // round the density up to the next standard bucket
        if (density > 480) {
            density = 640;
        } else if (density > 320) {
            density = 480;
        } else if (density > 240) {
            density = 320;
        }
        if (density != metrics.densityDpi) {
            log("adjust display density from " + metrics.densityDpi + " to "
                    + density);
            metrics.densityDpi = density;
            metrics.density = density * 1.0f / 160.0f;
        }
        screenDensityDpi = density;
    }

    /**
     * A point on the wrong half of the drag range for its side goes to that side's default bottom
     * corner: a right point with x < maxLeft - x, i.e. below maxLeft/2, goes to the right end, and
     * a left point above maxLeft/2 goes to x 0. Example: maxLeft 492 and a right point at x 200
     * (200 < 292) is reset. maxLeft must already be computed.
     */
    private void clampTouchPoints() {
        if (rightPoint.x < (maxLeft - rightPoint.x)) {
            rightPoint.x = (int) (screenSize.x - (screenSize.x * scaleInverse) - leftPadding * 2);
            rightPoint.y = (int) (screenSize.y - (screenSize.y * scaleInverse) - titleHeight - bottomHeight);
        }

        if (leftPoint.x > (maxLeft - leftPoint.x)) {
            leftPoint.x = 0;
            leftPoint.y = (int) (screenSize.y - (screenSize.y * scaleInverse) - titleHeight - bottomHeight);
        }
    }

    /**
     * Reads the navbar magnification setting for the current user, default 0.
     */
    private int getNavbarMagnificationState() {
        return (int) MinScreenUtil.invokeStaticMethodForResult(
                "android.provider.Settings$Secure",
                "getIntForUser",
                new Class[] {
                        ContentResolver.class, String.class, int.class,
                        int.class
                },
                new Object[] {
                        getContentResolver(),
                        "accessibility_display_magnification_navbar_enabled",
                        0, MinScreenUtil.getCurrentUser()
                });
    }

    private int getMagnificationState() {
        return MinScreenUtil.getIntSettingForUser(
                "android.provider.Settings$Secure", getContentResolver(),
                "accessibility_display_magnification_enabled");
    }

    /**
     * Reads geometry and saved state. screenSize is the real display size, the scale comes from
     * preferences with defaultScale as fallback, and the default positions are the bottom-left
     * corner (0, defaultTop) and the bottom-right corner (defaultRight, defaultTop).
     */
    private void initService() {
        instance = this;
        Context context = getApplicationContext();
        displayUtils = DisplayUtils.getInstance(context);
        loadResources();
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        defaultDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        defaultDisplay.getRealSize(screenSize);
        if (defaultScale == 0.0f) {
            log("Excetpion:  the def scale is not right!");
        }
        String scaleKey = primaryDisplay ? "min_screen_scale" : "min_screen_scale_second_display";
        scale = PrefsUtil.getFloatPref(context, scaleKey, defaultScale);
        // These products keep the scale at least large enough for content, title and bottom bars
        // to fit below the top inset: H/(H - inset - title - bottom). Example: height 3200 with
        // inset 100, title 120 and bottom 54 gives 3200/2926 ≈ 1.094.
        if (MinScreenUtil.isSpecialProduct()) {
            int height = screenSize.y;
            float minScale = height / (height - getTopInset(true) * 1.0f - titleHeight - bottomHeight);
            log("2k product:" + minScale + "," + scale);
            scale = Math.max(scale, minScale);
        }
        curvedEdge = MinScreenUtil.getCurvedScreenEdge();
        scaleInverse = 1.0f / scale;
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        hasNavigationBar = FtFeature.isFeatureSupport(virtualKeyMask);
        log("show navigationbar = " + hasNavigationBar);
        // Largest y and x for the panel at this scale; 1080x2400 at scaleInverse 0.5 with
        // leftPadding 24, title 120 and bottom 54 gives defaultTop 1026 and defaultRight 492.
        int defaultTop = (int) (screenSize.y - screenSize.y * scaleInverse - titleHeight - bottomHeight);
        int defaultRight = (int) (screenSize.x - screenSize.x * scaleInverse - leftPadding * 2);
        String model;
        // The model comes from one system property, falling back to a second when the first reads
        // "unknown" or the read fails; one model shifts both defaults by a pixel.
        try {
            model = (String) ReflectUtils.invokeStaticMethod("android.os.SystemProperties", "get",
                    new Object[]{"ro.vivo.product.model", "unknown"});
        } catch (Exception e) {
            VLog.e(TAG, "init: " + e);
            model = "unknown";
        }
        if ("unknown".equalsIgnoreCase(model)) {
            try {
                model = (String) ReflectUtils.invokeStaticMethod("android.os.SystemProperties", "get",
                        new Object[]{"ro.product.model.bbk", "unknown"});
            } catch (Exception e) {
                VLog.e(TAG, "init: " + e);
            }
        }
        if ("PD1610".equals(model)) {
            defaultTop++;
            defaultRight++;
        }
        String firstLoadKey;
        if (primaryDisplay) {
            leftPoint.x = PrefsUtil.getIntPref(context, "left_history_position_x", 0);
            leftPoint.y = PrefsUtil.getIntPref(context, "left_history_position_y", defaultTop);
            rightPoint.x = PrefsUtil.getIntPref(context, "right_history_position_x", defaultRight);
            rightPoint.y = PrefsUtil.getIntPref(context, "right_history_position_y", defaultTop);
            windowOnRight = PrefsUtil.getBooleanPref(context, "last_min_window_postion", true);
            firstLoadKey = "first_load_min_screen";
        } else {
            leftPoint.x = PrefsUtil.getIntPref(context, "left_history_position_x_second_display", 0);
            leftPoint.y = PrefsUtil.getIntPref(context, "left_history_position_y_second_display", defaultTop);
            rightPoint.x = PrefsUtil.getIntPref(context, "right_history_position_x_second_display", defaultRight);
            rightPoint.y = PrefsUtil.getIntPref(context, "right_history_position_y_second_display", defaultTop);
            windowOnRight = PrefsUtil.getBooleanPref(context, "last_min_window_postion_second_display", true);
            firstLoadKey = "first_load_min_screen_second_display";
        }
        // Stays true until saveWindowPositions stores false, so the guide shows on each run until
        // a teardown has saved.
        showGui = PrefsUtil.getBooleanPref(context, firstLoadKey, true);
        // Offsets stored by saveWindowPositions become positions again relative to defaultTop and
        // defaultRight; the read defaults reproduce the plain positions, so absent offsets change
        // nothing. Example: defaultRight 592 and a stored right offset 0 put rightPoint.x at 592.
        if (MinScreenUtil.isSpecialProduct()) {
            // positions are stored as distances from the bottom right corner
            int leftX = PrefsUtil.getIntPref(this, "left_history_bottom_position_x", leftPoint.x);
            int leftBottomY = PrefsUtil.getIntPref(this, "left_history_bottom_position_y", defaultTop - leftPoint.y);
            int rightX = PrefsUtil.getIntPref(this, "right_history_bottom_position_x", defaultRight - rightPoint.x);
            int rightBottomY = PrefsUtil.getIntPref(this, "right_history_bottom_position_y", defaultTop - rightPoint.y);
            leftPoint.x = leftX;
            leftPoint.y = defaultTop - leftBottomY;
            rightPoint.x = defaultRight - rightX;
            rightPoint.y = defaultTop - rightBottomY;
            log("2k product, adjust position:(" + leftX + "," + leftBottomY + "),(" + rightX + "," + rightBottomY
                    + ")");
        }
        wallpaperManager = WallpaperManager.getInstance(context);
        stateFlags = StateFlags.getInstance();
        scaleProcess = new ScaleProcess(this);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Wraps installing and clearing the input filter.
        inputFilterUtil = new FtInputFilterUtil(context, getMainLooper());
    }

    /**
     * Loads integer and dimension resources, then applies per-model overrides in order, so a model
     * in several blocks ends with the last matching block's values. The density-keyed overrides
     * read screenDensityDpi, so adjustDisplayMetrics must run first. defaultScale is
     * screenSizeIndex over the last win_size entry.
     */
    private void loadResources() {
        Resources resources = getResources();
        screenSizeIndex = resources.getInteger(R.integer.screen_size);
        winSizes = resources.getIntArray(R.array.win_size);
        leftPadding = resources.getInteger(R.integer.left_padding);
        bottomPadding = resources.getInteger(R.integer.bottom_padding);
        titleHeight = resources.getInteger(R.integer.title_height);
        bottomHeight = resources.getInteger(R.integer.bottom_height);
        String product = MinScreenUtil.getProductModel();
        if ("PD1821".equals(product) || "PD1821F_EX".equals(product) || "PD1936".equals(product)
                || "PD1936F_EX".equals(product) || "PD1934".equals(product)
                || "PD1934F_EX".equals(product) || "PD1832F_EX".equals(product)
                || "PD1832".equals(product) || "PD1831F_EX".equals(product)
                || "PD1831".equals(product) || "PD1829".equals(product) || "PD1836".equals(product)) {
            leftPadding = 19.0f;
            bottomHeight = 72.0f;
        }
        if ("PD1836".equals(product) || "PD1911F_EX".equals(product)) {
            titleHeight = 120.0f;
        }
        if ("PD1932".equals(product) || "PD1932F_EX".equals(product) || "PD1938".equals(product)
                || "PD1938F_EX".equals(product)) {
            bottomHeight = 55.0f;
            leftPadding = 19.0f;
        }
        if (MinScreenUtil.isProductModel("PD1805") || MinScreenUtil.isProductModel("PD1806")) {
            bottomHeight = 65.0f;
            leftPadding = 13.0f;
        }
        if (MinScreenUtil.isProductModel("PD1965") || MinScreenUtil.isProductModel("PD1932")) {
            bottomHeight = 54.0f;
            leftPadding = 19.0f;
        }
        if (MinScreenUtil.isROrLater() && (MinScreenUtil.isProductModel("PD1948F_EX")
                || MinScreenUtil.isProductModel("PD2130") || MinScreenUtil.isProductModel("PD1968F_EX"))) {
            bottomHeight = 54.0f;
            leftPadding = 24.0f;
        }
        if (MinScreenUtil.isProductModel("PD2055")) {
            bottomHeight = 54.0f;
            leftPadding = 24.0f;
        }
        if (MinScreenUtil.isProductModel("PD2166")) {
            bottomHeight = 48.0f;
            leftPadding = 12.0f;
        }
        if (MinScreenUtil.isProductModel("PD2141") || MinScreenUtil.isProductModel("PD2172")
                || MinScreenUtil.isProductModel("PD2145")) {
            // Only buckets 480 and 640 have values here; other densities keep what earlier steps
            // set.
            int density = screenDensityDpi;
            if (density == 480) {
                bottomHeight = 54.0f;
                leftPadding = 24.0f;
                titleHeight = 120.0f;
            } else if (density == 640) {
                bottomHeight = 89.0f;
                leftPadding = 29.0f;
                titleHeight = 161.0f;
            }
        }
        if (MinScreenUtil.isProductModel("PD2170")) {
            int density = screenDensityDpi;
            if (density == 480) {
                bottomHeight = 54.0f;
                leftPadding = 24.0f;
                titleHeight = 120.0f;
            } else if (density == 640) {
                bottomHeight = 70.0f;
                leftPadding = 29.0f;
                titleHeight = 161.0f;
            }
        }
        if (MinScreenUtil.isProductModel("PD2156") || MinScreenUtil.isProductModel("PD2102")
                || MinScreenUtil.isProductModel("PD2171") || MinScreenUtil.isProductModel("PD2178")) {
            bottomHeight = 54.0f;
            leftPadding = 24.0f;
            titleHeight = 120.0f;
        }
        titleBarHeight = resources.getInteger(R.integer.title_bar_height);
        bottomBarHeight = resources.getInteger(R.integer.bottom_bar_height);
        screenRefreshDelay = resources.getInteger(R.integer.screen_refresh_delay);
        defaultScale = screenSizeIndex * 1.0f / winSizes[winSizes.length - 1];
        guiPadding = (int) resources.getDimension(R.dimen.gui_view_pading);
        guiPaddingLeft = (int) resources.getDimension(R.dimen.gui_view_pading_left);
        guiLandscapePaddingTop = (int) resources.getDimension(R.dimen.gui_view_landscape_pading_top);
        guiPortraitPaddingTop = (int) resources.getDimension(R.dimen.gui_view_portrait_pading_top);
        upSlideHeight = (int) resources.getDimension(R.dimen.upsplideview_height);
    }

    /**
     * Creates the filter once and reuses it. When the min screen is available and focus is on a
     * display other than 0, nothing is installed; otherwise the filter is installed through
     * FtInputFilterUtil.
     */
    public void setInputFilter() {
        VLog.d(TAG, "setInputFilter");
        if (mInputFilter == null) {
            mInputFilter = new TouchInputFilter(this);
        }
        if (displayUtils != null && displayUtils.isMinScreenAvailable()
                && getApplicationContext().getSystemService(MultiDisplayManager.class) != null) {
            int focusId = getApplicationContext().getSystemService(MultiDisplayManager.class).getFocusedDisplayId();
            if (focusId != 0) {
                VLog.d(TAG, "hookTouchEvent no setInputFilter");
                return;
            }
        }
        VLog.d(TAG, "setInputFilter mInputFilter=" + mInputFilter);
        inputFilterUtil.setInputFilter(mInputFilter);
    }

    public static MinScreenService getInstance() {
        return instance;
    }

    public boolean isServerStopped() {
        return serverStopped;
    }

    public TouchNode getTouchRootView() {
        return touchProcessor.getRootView();
    }

    /**
     * Inverse of layerShown.
     */
    public boolean isLayerHidden() {
        return !layerShown;
    }

    public float getLeftPadding() {
        return leftPadding;
    }

    public float getTitleHeight() {
        return titleHeight;
    }

    public int getBottomBarHeight() {
        return bottomBarHeight;
    }

    public void invalidateFloatView() {
        if (floatWindowView != null) {
            floatWindowView.invalidateView();
        }
    }

    public int getTitleBarHeight() {
        return titleBarHeight;
    }

    public int getTitleHeightInt() {
        return (int) titleHeight;
    }

    public int getBottomHeight() {
        return (int) bottomHeight;
    }

    public int getLeftPaddingInt() {
        return (int) leftPadding;
    }

    public boolean isWindowOnRight() {
        return windowOnRight;
    }

    public boolean isLastWindowOnRight() {
        return lastWindowOnRight;
    }

    public float getScale() {
        return scale;
    }

    public TouchNode.TouchListener getScaleTouchListener() {
        return scaleProcess.getScaleTouchListener();
    }

    public TouchNode.TouchListener getDotTouchListener() {
        return scaleProcess.getDotTouchListener();
    }

    /**
     * useCurvedLayout is false, so with includeExpand true this returns the notch height for one
     * model, else the ear height when that feature exists on O and later, else the hole height
     * when that feature exists, else 0; with includeExpand false it returns the status bar height.
     */
    public int getTopInset(boolean includeExpand) {
        if (includeExpand && !useCurvedLayout()) {
            MinScreenLog.debug(TAG,
                    "ear_phone_task:"
                            + FtFeature
                            .isFeatureSupport(FtFeature.FEATURE_EAR_PHONE_MASK)
                            + "holescreen:"
                            + FtFeature
                            .isFeatureSupport("vivo.hardware.holescreen"));

            if (MinScreenUtil.isProductModel("PD1730")) {
                return notchHeight;
            } else if (MinScreenUtil.isOreoOrLater()
                    && FtFeature
                    .isFeatureSupport(FtFeature.FEATURE_EAR_PHONE_MASK)) {
                return getEarHeight();
            } else if (FtFeature
                    .isFeatureSupport("vivo.hardware.holescreen")) {
                return getHoleHeight();
            }
        } else {
            return getStatusBarHeight();
        }
        return 0;
    }

    public boolean isNavigationBarShown() {
        return hasNavigationBar;
    }

    /**
     * Same clamping as updateWindowLayout, with a right point out of range in x going to maxLeft.
     */
    public void clampPoints() {
        if (leftPoint.x > maxLeft) {
            leftPoint.x = (int) maxLeft;
        } else if (leftPoint.x < minLeft) {
            leftPoint.x = (int) minLeft;
        }

        if (leftPoint.y > maxTop) {
            leftPoint.y = (int) maxTop;
        } else if (leftPoint.y < minTop) {
            leftPoint.y = (int) minTop;
        }

        if (rightPoint.x > maxLeft || rightPoint.x < minLeft) {
            rightPoint.x = (int) maxLeft;
        }

        if (rightPoint.y < minTop) {
            rightPoint.y = (int) minTop;
        } else if (rightPoint.y > maxTop) {
            rightPoint.y = (int) maxTop;
        }
    }

    /**
     * Clears layerShown before hiding, so a second call returns at once.
     */
    public void hideMinLayer() {
        if (!layerShown)
            return;
        log("hideMinLayer");
        layerShown = false;
        if (surfaceManager != null)
            surfaceManager.hideMinSurface(true);
    }

    /**
     * Runs once per hide. An editor or drag in progress is committed first so positions are kept,
     * the guide is removed, and the wallpaper cache is dropped so the next show rebuilds it.
     * During the close animation it only ends the animator and leaves window and layers alone;
     * otherwise it ends any animator, removes the overlay, hides both layers and resets the touch
     * processor.
     */
    public void hideMinScreen() {
        if (hidden)
            return;
        log("hideMinScreen");
        wallpaperDrawable = null;
        hidden = true;
        if (stateFlags.isEditing()) {
            log("hideMinScreen,  In editor mode,need change editor mode !");
            if (scaleProcess.isActive())
                scaleProcess.onVirtualTouchUp();
            setEditorMode();
        } else if (stateFlags.isSuspended()) {
            log("hideMinScreen,  In moving mode,need change moving up !");
            onMoveUp();
            stateFlags.setSuspended(false);
        }

        if (showGui)
            removeGuiView();

        if (stateFlags.isAnimating()) {
            log("hideMinScreen   will exit,end the animator!");
            if (!this.isAnimatorIdle())
                animator.end();
            return;
        }
        if (!this.isAnimatorIdle())
            animator.end();

        windowManager.removeView(rootContainer);
        hideMinLayer();
        hideLargeLayer();
        if (touchProcessor != null)
            touchProcessor.reset();
    }

    private boolean isAnimatorIdle() {
        return animator == null || !animator.isRunning();
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Needs guiView, which exists only when showGui was set at view creation. Some models move the
     * tips text by a bottom margin in dp converted with +0.5 rounding, so 580 dp at density 3.0
     * gives 1740 px; one model is in the first group and in the later block, so its 600 dp wins.
     * The guide fades in from alpha 0 with the default animator duration.
     */
    final void showGuiView() {
        guiView.setVisibility(View.VISIBLE);
        guiView.setMinScreenService(this);
        guiView.setAlpha(0.0f);
        tipsText = guiView.findViewById(R.id.tips_text);
        if (MinScreenUtil.isProductModel("PD2156")
                || MinScreenUtil.isProductModel("PD2170")
                || MinScreenUtil.isProductModel("PD2166")
                || MinScreenUtil.isProductModel("PD1987F_EX")
                || MinScreenUtil.isProductModel("PD2102")) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipsText
                    .getLayoutParams();
            params.bottomMargin = (int) (getResources().getDisplayMetrics().density * 580.0f + 0.5f);
            tipsText.setLayoutParams(params);
        } else if (MinScreenUtil.isProductModel("PD2178")) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipsText.getLayoutParams();
            params.bottomMargin = (int) (getResources().getDisplayMetrics().density * 620.0f + 0.5f);
            tipsText.setLayoutParams(params);
        }

        if (MinScreenUtil.isProductModel("PD2166")) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipsText
                    .getLayoutParams();
            params.bottomMargin = (int) (getResources().getDisplayMetrics().density * 600.0f + 0.5f);
            tipsText.setLayoutParams(params);
        }
        ObjectAnimator.ofFloat(guiView, "alpha", 0.0f, 1.0f).start();
    }

    /**
     * R and later use the cutout height; earlier releases use the notch height for one model or
     * the ear height from FtDeviceInfo.
     */
    public int getEarHeight() {
        if (MinScreenUtil.isROrLater()) {
            return getHoleHeight();
        } else {
            if (MinScreenUtil.isProductModel("PD1730")) {
                return notchHeight;
            } else {
                return FtDeviceInfo.getEarHeight(getApplicationContext());
            }
        }
    }

    /**
     * Cached after the first successful read; 0 means unread or failed, so a failing lookup is
     * retried on every call. The internal dimen id is found by reflection and converted to pixels.
     */
    public int getStatusBarHeight() {
        if (statusBarHeight != 0)
            return statusBarHeight;

        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            log("get status bar height fail" + e);
            statusBarHeight = 0;
        }
        return statusBarHeight;
    }

    /**
     * On R and later returns the first cutout rect's height, falling back to the status bar height
     * when there is no cutout or no rect, and for one model. Earlier releases read feature
     * attributes: hole_y plus twice hole_radius, or plus hole_height when the radius is 0; hole_y
     * 30 and radius 25 give 80.
     */
    public int getHoleHeight() {
        if (MinScreenUtil.isROrLater()) {
            DisplayCutout cutout = (DisplayCutout) MinScreenUtil.invokeMethodForResult(displayManager.getDisplay(Display.DEFAULT_DISPLAY),
                    "getCutout", null, null);
            if (cutout == null) {
                log("cutout==null, return status bar height");
                return getStatusBarHeight();
            }
            List<Rect> rects = cutout.getBoundingRects();
            log("rects:" + rects);
            if (rects == null || rects.size() == 0) {
                log("rects==null || rects.size()==0, return status bar height");
                return getStatusBarHeight();
            }

            if (MinScreenUtil.isProductModel("PD2178")) {
                return getStatusBarHeight();
            }

            return rects.get(0).height();
        } else {
            int hole_y, hole_radius;
            hole_y = Integer.parseInt(FtFeature.getFeatureAttribute(
                    "vivo.hardware.holescreen", "hole_y", "0"));
            hole_radius = Integer
                    .parseInt(FtFeature.getFeatureAttribute(
                            "vivo.hardware.holescreen", "hole_radius",
                            "0"));
            if (MinScreenUtil.isProductModel("PD1730")) {
                return notchHeight;
            } else {
                if (hole_radius == 0) {
                    int hole_height = Integer
                            .parseInt(FtFeature
                                    .getFeatureAttribute(
                                            "vivo.hardware.holescreen",
                                            "hole_height", "0"));
                    return hole_y + hole_height;
                }
                return hole_y + hole_radius * 2;
            }
        }
    }

    /**
     * Fills the cache if needed, then scales to panel size: 90 px at scaleInverse 0.5 gives 45.
     */
    public int getScaledStatusBarHeight() {
        if (statusBarHeight == 0)
            getStatusBarHeight();
        return (int) (statusBarHeight * scaleInverse);
    }

    /**
     * upSlideHeight scaled to panel size, used for the bottom expand area.
     */
    public int getScaledUpSlideHeight() {
        return (int) (upSlideHeight * scaleInverse);
    }

    public RectF getOuterRect() {
        return outerRect;
    }

    public RectF getTouchRect() {
        return touchRect;
    }

    public int getExpandBottomPadding() {
        return expandBottomPadding;
    }

    public RectF getExpandBottomArea() {
        return expandBottomArea;
    }

    public int getExpandTopPadding() {
        return expandTopPadding;
    }

    public RectF getExpandTopArea() {
        return expandTopArea;
    }

    public RectF getLeftPanelRect() {
        return leftPanelRect;
    }

    public RectF getRightPanelRect() {
        return rightPanelRect;
    }

    /**
     * Guarded by layerShown. The pivot from getScaleCenterX/Y minus the paddings is relative to
     * touchRect's corner; the min surface transform is set at the given scale, then the min
     * surface is shown.
     */
    public void showMinLayer(float scale) {
        if (layerShown)
            return;
        log("showMinLayer");
        layerShown = true;
        if (surfaceManager == null)
            surfaceManager = createLargeLayer();
        surfaceManager.setMinSurfaceTransform(scale, scale, getScaleCenterX()
                        - leftPadding, getScaleCenterY() - titleHeight, false,
                touchRect.left, touchRect.top);
        surfaceManager.showMinSurface(true);
    }

    /**
     * Makes onDestroy start the service again once.
     */
    public void setRestartOnDestroy() {
        restartOnDestroy = true;
    }

    /**
     * A close is under way: the service stopped, or the close animation runs.
     */
    public boolean isClosing() {
        return serverStopped || (stateFlags != null && stateFlags.isAnimating());
    }

    /**
     * No state of this service maps region touches per event; the tracers handle them.
     */
    public boolean isExpanded() {
        return false;
    }

    /**
     * After an edit gesture the corners follow the new scale; the edit is committed when
     * editor mode is left.
     */
    public void onTouchUp() {
        if (floatWindowView != null) {
            floatWindowView.updateCornerRadius();
        }
        invalidateFloatView();
    }

    /**
     * Touches that land on the root node: outside the window, or outside the frame while editing.
     * The outside tracer and the scale action listener already handle them, so nothing is done.
     */
    public void handleTouch(MotionEvent event) {
        log("handleTouch action=" + event.getActionMasked());
    }

    /**
     * Does nothing after stop. Commits an open editor, ending an active virtual touch first, and
     * resets the panel's dock state.
     */
    public void exitEditorMode() {
        if (this.isServerStopped())
            return;

        if (stateFlags.isEditing()) {
            log("exit from the editor mode");
            if (scaleProcess.isActive())
                scaleProcess.onVirtualTouchUp();
            setEditorMode();
        }

        if (floatWindowView != null) {
            floatWindowView.resetDockState();
        }
    }

    /**
     * Pivot for a scale that maps the full screen onto touchRect, in panel-view coordinates:
     * leftPadding + w*left/(W-w). Example: W 1080, w 540, touchRect.left 270 gives 24+270=294;
     * minus leftPadding that is 270 past touchRect.left, screen x 540, which stays fixed while
     * 0..1080 shrinks to 270..810.
     */
    final float getScaleCenterX() {
        return leftPadding + windowWidth * touchRect.left / (screenSize.x - windowWidth);
    }

    /**
     * Same for y, with titleHeight and touchRect.top.
     */
    final float getScaleCenterY() {
        return titleHeight + windowHeight * touchRect.top / (screenSize.y - windowHeight);
    }

    public void setTitleState(boolean right) {
        if (floatWindowView != null) {
            floatWindowView.updateTitleButton(right);
        }
    }

    /**
     * outerRect spans content plus paddings and bars; touchRect is the content inside it. Each
     * side panel is two leftPadding wide: the left one covers the padding and the first
     * leftPadding of content, and the right one ends at outerRect.right. Example: left 100 and
     * padding 24 give touchRect.left 124 and a left panel from 100 to 148. The expand areas reach
     * expandTopPadding above the content down to the scaled status bar, and from the scaled
     * up-slide height above the content bottom to expandBottomPadding below it.
     */
    public void setWindowRect(float left, float top, int windowWidth,
                              int windowHeight) {
        outerRect.left = left;
        outerRect.top = top;
        outerRect.right = left + windowWidth + leftPadding * 2;
        outerRect.bottom = top + windowHeight + bottomHeight + titleHeight;

        touchRect.set(outerRect);
        touchRect.left += leftPadding;
        touchRect.top += titleHeight;
        touchRect.right = touchRect.left + windowWidth;
        touchRect.bottom = touchRect.top + windowHeight;

        leftPanelRect.left = (int) (touchRect.left - leftPadding);
        leftPanelRect.right = (int) (leftPanelRect.left + leftPadding * 2);
        leftPanelRect.top = (int) touchRect.top;
        leftPanelRect.bottom = (int) touchRect.bottom;
        rightPanelRect.set(leftPanelRect);
        rightPanelRect.left = (int) (outerRect.right - leftPadding * 2);
        rightPanelRect.right = (int) outerRect.right;

        expandTopArea.set(touchRect);
        expandTopArea.top = touchRect.top - expandTopPadding;
        expandTopArea.bottom = touchRect.top + getScaledStatusBarHeight();

        expandBottomArea.set(touchRect);
        expandBottomArea.top = touchRect.bottom - getScaledUpSlideHeight();
        expandBottomArea.bottom += expandBottomPadding;

        log("setWindowRect : mTouchRect=" + touchRect
                + ";mExpandTouchBottomArea=" + expandBottomArea);
    }

    /**
     * Like applyScale but does not commit the side: the side goes to moveWindowRight, the chosen
     * point is overwritten without clamping and the rects follow it; the view is only invalidated,
     * not moved. Both branches at the top end with currentPos equal to position. floatWindowView
     * must exist.
     */
    public void setScaleAndPosition(float scale, PointF position) {
        if (scale == this.scale) {
            if (!position.equals(currentPos.x, currentPos.y)) {
                currentPos.set(position);
            }
        } else {
            currentPos.set(position);
        }
        this.scale = scale;
        scaleInverse = 1.0f / scale;
        moveWindowRight = windowOnRight;
        // Unlike onMoveUp, this test ignores minLeft and measures against the full free width.
        if (currentPos.x <= screenSize.x - screenSize.x * scaleInverse
                - leftPadding * 2 - currentPos.x) {
            leftPoint.x = (int) currentPos.x;
            leftPoint.y = (int) currentPos.y;
            moveWindowRight = false;
        } else {
            rightPoint.x = (int) currentPos.x;
            rightPoint.y = (int) currentPos.y;
            moveWindowRight = true;
        }
        updateDisplayMetrics();
        updateRotation();
        int rotation = getRotation();
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && screenSize.x > screenSize.y)
                || ((rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180)
                && screenSize.x < screenSize.y)) {
            MinScreenLog.debug(TAG, "ajust screen width and height");
            int x = screenSize.x;
            screenSize.x = screenSize.y;
            screenSize.y = x;
        }
        windowWidth = (int) (screenSize.x * scaleInverse);
        windowHeight = (int) (screenSize.y * scaleInverse);
        computeDragBounds(windowWidth, windowHeight);
        MinScreenLog.debug(TAG, "mMoveWindowRight:" + moveWindowRight);
        if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && pointsNormal) {
            adjustPoint(leftPoint);
            adjustPoint(rightPoint);
            pointsNormal = false;
        } else if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && !pointsNormal) {
            adjustPointForSide(leftPoint, true);
            adjustPointForSide(rightPoint, true);
            pointsNormal = true;
        }
        Point rightOrLeft = moveWindowRight ? rightPoint : leftPoint;
        setWindowRect(rightOrLeft.x, rightOrLeft.y, windowWidth, windowHeight);
        floatWindowView.invalidateView();
    }

    /**
     * Returns 0 before initService or after tearDown, when windowManager is null; otherwise reads
     * the live rotation, fetching the display manager if needed.
     */
    public int getDisplayRotation() {
        if (windowManager == null)
            return 0;

        if (displayManager == null) {
            displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        }
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRotation();
    }

    /**
     * Cached value; call updateRotation first for a fresh one.
     */
    final int getRotation() {
        return rotation;
    }

    /**
     * The new position is currentPos minus the delta, so a positive dx moves the panel left. The
     * rects use the clamped position while currentPos keeps the raw one: currentPos.x 400, dx -100
     * and maxLeft 476 give a rect at 476 and currentPos.x 500. The panel view moves only while
     * movingUp is true.
     */
    public void moveBy(float dx, float dy) {
        float offsetX = currentPos.x - dx;
        float offsetY = currentPos.y - dy;

        float left = offsetX;
        if (left > maxLeft)
            left = maxLeft;
        else if (left < minLeft)
            left = minLeft;
        float top = offsetY;
        if (top > maxTop)
            top = maxTop;
        else if (top < minTop)
            top = minTop;

        setWindowRect(left, top, windowWidth, windowHeight);
        floatWindowView.updateTitleFromService();

        if (movingUp)
            translateFloatView(left, top);

        // keep the unclamped position so the drag continues from the finger
        currentPos.x = offsetX;
        currentPos.y = offsetY;
    }

    public boolean isMovingUp() {
        return movingUp;
    }

    /**
     * True only when outerRect.left is exactly 0, as after clampTouchPoints resets a left point.
     */
    public boolean isLeftEdge() {
        return outerRect.left == 0;
    }

    public boolean isRightEdge() {
        return outerRect.right == screenSize.x;
    }

    /**
     * isCurvedScreen returns false, so every branch taken only for a curved layout is skipped.
     */
    public boolean useCurvedLayout() {
        return isCurvedScreen();
    }

    public boolean isCurvedScreen() {
        return false;
    }

    /**
     * Captures a snapshot off the main thread and hands it to the panel; the previous bitmap is
     * recycled and the new one kept for recycleScreenshot. A cancelled task never reaches
     * onPostExecute, so isDone stays false and neither the callback nor movingUp changes.
     */
    public class ScreenshotTask extends AsyncTask<Integer, Integer, Bitmap> {
        private boolean done = false;
        private Runnable callback;

        public ScreenshotTask(Runnable callback) {
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // 1 requests the full-screen capture used by the editor; any other value requests the
            // min screenshot.
            boolean editor = params[0].intValue() == 1;
            if (surfaceManager == null)
                surfaceManager = createLargeLayer();

            // The full capture is requested portrait, short side first.
            if (editor)
                return surfaceManager.captureScreenshot(
                        Math.min(screenSize.x, screenSize.y),
                        Math.max(screenSize.x, screenSize.y));
            else
                return surfaceManager.captureMinScreenshot();
        }

        @Override
        protected void onPostExecute(Bitmap screenshot) {
            super.onPostExecute(screenshot);
            log("onPostExecute  screenshot is null?" + (screenshot == null));
            floatWindowView.setScreenShot(screenshot);
            if (screenshotBitmap != null && !screenshotBitmap.isRecycled()) {
                screenshotBitmap.recycle();
            }
            screenshotBitmap = screenshot;
            // With the layer visible the callback goes out as message 256 after screenRefreshDelay
            // and the task drops its own reference; with it hidden the callback runs now and
            // movingUp is set here.
            if (!isLayerHidden()) {
                Message msg = minScreenHandler.obtainMessage();
                msg.obj = callback;
                callback = null;
                msg.what = 256;
                minScreenHandler.sendMessageDelayed(msg, screenRefreshDelay);
            } else {
                log("the layer is hiden,no need send hiden message");
                if (callback != null)
                    callback.run();
                movingUp = true;
            }
            done = true;
            log("Task done!");
        }

        public boolean isDone() {
            return done;
        }

        /**
         * Cleared before the capture so moveBy stops moving the view until the result arrives.
         */
        @Override
        protected void onPreExecute() {
            movingUp = false;
            super.onPreExecute();
        }
    }

    /**
     * Smallest allowed scale, i.e. the largest panel: content plus title and bottom bars must fit
     * in the height left under the ear or hole cutout, and with a wide curved edge the content
     * must also fit between both curves. Example: height 2400, inset 80, title 120 and bottom 54
     * give 2400/2146 ≈ 1.118; width 1080 with curvedEdge 40 gives 1080/1000 = 1.08, so 1.118 wins.
     */
    public float getMinScale() {
        if (curvedEdge > leftPadding) {
            float widthScale = screenSize.x * 1.0f / (screenSize.x - curvedEdge * 2);
            int height;
            if (MinScreenUtil.isOreoOrLater()
                    && FtFeature
                    .isFeatureSupport(FtFeature.FEATURE_EAR_PHONE_MASK)) {
                height = screenSize.y - getEarHeight();
            } else if (!FtFeature
                    .isFeatureSupport("vivo.hardware.holescreen")) {
                height = screenSize.y;
            } else {
                height = screenSize.y - getHoleHeight();
            }
            return Math.max(widthScale, screenSize.y * 1.0f
                    / (height - titleHeight - bottomHeight));
        }
        int height;
        if (MinScreenUtil.isOreoOrLater()
                && FtFeature
                .isFeatureSupport(FtFeature.FEATURE_EAR_PHONE_MASK)) {
            height = screenSize.y - getEarHeight();
        } else if (!FtFeature
                .isFeatureSupport("vivo.hardware.holescreen")) {
            height = screenSize.y;
        } else {
            height = screenSize.y - getHoleHeight();
        }
        return screenSize.y * 1.0f / (height - titleHeight - bottomHeight);
    }

    /**
     * screenSizeIndex over the first win_size entry.
     */
    public float getScaleFactor() {
        return (screenSizeIndex * 1.0f / winSizes[0]);
    }

    /**
     * Animates a value from scale down to 1 over 320 - (int)(75/scale) ms, replaced by 270 when
     * outside 245..320 or when scale is 0. Examples: 1.8 gives 320-41=279, 1.0 gives 245, and 0.9
     * gives 237 and so 270. The panel is told the scale is starting before the set is returned.
     */
    private Animator createStartAnimator() {
        AnimatorSet as = new AnimatorSet();

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(scale, 1f);

        VLog.d(TAG, "test min screen getStartAnimatorEx mScale: " + scale + ", getScaleCenterX: " + getScaleCenterX() + ", mLeftPadding: " + leftPadding + ", getScaleCenterY: " + getScaleCenterY()
                + ", mTitleHeight: " + titleHeight + ", mTouchRect: " + touchRect + ", mPanleWidth: " + windowWidth + ", mSize: " + screenSize);
        valueAnimator.setInterpolator(new BezierInterpolator(0.3, 0.7, 0.3, 1.0));
        long duration;
        if (scale != 0) {
            int animationTime = 320 - (int) (1 / scale * 75);
            if (animationTime > 320 || animationTime < 245) {
                animationTime = 270;
            }
            VLog.d(TAG, "getStartAnimatorEx  animationTime: " + animationTime);
            duration = animationTime;
        } else {
            duration = 270L;
        }
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ExpandAnimatorUpdater(this));
        valueAnimator.addListener(new ExpandAnimatorListener(this));
        floatWindowView.onScaleStart();
        as.play(valueAnimator);

        return as;
    }

    /**
     * Toggles editor mode. Leaving cancels a pending snapshot and its 256 message, takes the
     * anchor and scale from the scale logic and commits them through applyScale, then clears the
     * screenshot, shows the title views and redraws corners and wallpaper. Entering takes an
     * editor snapshot, lays the dots on outerRect and starts the scale from the current scale,
     * position and content size.
     */
    public void setEditorMode() {
        log("setEditorMode  " + stateFlags.isEditing());
        if (stateFlags.isEditing()) {
            if (screenshotTask != null && !screenshotTask.isDone())
                screenshotTask.cancel(true);
            if (minScreenHandler.hasMessages(256)) {
                minScreenHandler.removeMessages(256);
                log("setEditorMode false,now the layer is not hiden");
            }
            scaleProcess.endScale();
            scaleProcess.getAnchorPos(editorPos);
            float scale = scaleProcess.getScale();
            currentPos.set(editorPos);
            applyScale(scale);
            if (!isHidden())
                this.updateLayerPosition();
            if (floatWindowView != null)
                floatWindowView.setScreenShot(null);
            stateFlags.setEditing(false);
            ((ScaleFrameView) rootContainer).setScaleTouchObjVisible(false);
            setTitleState(windowOnRight);
            if (floatWindowView != null) {
                floatWindowView.showTitleViews();
                floatWindowView.setTouchObjVisible(true);
            }
            // Set here so moveBy moves the panel view again after the edit.
            movingUp = true;
            if (floatWindowView != null) {
                floatWindowView.updateCornerRadius();
                floatWindowView.drawWallpaperRect(touchRect, true);
            }
        } else {
            takeSnapshot(null, true);// get the bitmap of editor mode
            stateFlags.setEditing(true);
            ((ScaleFrameView) rootContainer).layoutDots(outerRect, true);
            ((ScaleFrameView) rootContainer).setScaleTouchObjVisible(true);
            scaleProcess.beginScale(scale, currentPos, windowWidth, windowHeight);
            floatWindowView.hideTitleViews();
            floatWindowView.setTouchObjVisible(false);
        }
    }

    /**
     * Cached after the first build; bounds are reset on each call to the current screenSize, so a
     * rotation updates them. With a live wallpaper a PNG under the data directory is decoded;
     * otherwise the static wallpaper is converted. Either is blurred with radius 25 at half scale,
     * and a failed decode falls back to the unblurred wallpaper drawable.
     */
    public Drawable getWallpaperDrawable() {
        if (wallpaperDrawable != null) {
            wallpaperDrawable.setBounds(0, 0, getScreenWidth(),
                    getScreenHeight());
            return wallpaperDrawable;
        }
        final String fileName = "livewallpaper";
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        final float scaleValue = 2.0f;
        final int radius = 25;
        log("set blur radius=" + radius + ",scale=" + scaleValue);
        if (wallpaperInfo != null) {
            String path = Environment.getDataDirectory() + "/bbkcore/background/"
                    + fileName + ".png";
            log("set live wall paper from file : " + path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory
                    .decodeFile(path, options);
            if (bitmap != null)
                wallpaperDrawable = new BitmapDrawable(MinScreenUtil.blurBitmap(
                        this, bitmap, radius, 1 / scaleValue));
        } else
            wallpaperDrawable = new BitmapDrawable(MinScreenUtil.blurBitmap(this,
                    MinScreenUtil
                            .drawableToBitmap(wallpaperManager
                                    .getDrawable()), radius, 1 / scaleValue));
        if (wallpaperDrawable == null) {
            log("Exception:  the wallpaper is null");
            wallpaperDrawable = wallpaperManager.getDrawable();
            wallpaperDrawable.setBounds(0, 0, getScreenWidth(),
                    getScreenHeight());
        } else {
            // The blurred drawable gets bounds only while windowManager exists.
            if (windowManager != null)
                wallpaperDrawable.setBounds(0, 0, getScreenWidth(),
                        getScreenHeight());
        }
        return wallpaperDrawable;
    }

    /**
     * Ignored before the first build or during the close animation. Rebuilds the drawable,
     * refreshes the panel and replaces any pending message 262 with one 32 ms later, so a burst of
     * changes sends a single message.
     */
    public void updateBackground() {
        if (wallpaperDrawable == null) {
            log("the min screen is not init,throw update background action!");
            return;
        }
        if (stateFlags.isAnimating()) {
            log("the min screen will exit,throw update background action!");
            return;
        }
        wallpaperDrawable = null;
        getWallpaperDrawable();
        if (floatWindowView != null) {
            floatWindowView.refreshWallpaper();
        }
        if (minScreenHandler.hasMessages(262)) {
            minScreenHandler.removeMessages(262);
        }
        Message message = minScreenHandler.obtainMessage();
        message.what = 262;
        minScreenHandler.sendMessageDelayed(message, 32L);
    }

    public int getScreenHeight() {
        return screenSize.y;
    }

    public int getScreenWidth() {
        return screenSize.x;
    }

    /**
     * Takes a min-screen snapshot rather than an editor one.
     */
    public void takeSnapshot(Runnable callback) {
        takeSnapshot(callback, false);
    }

    /**
     * Only one task runs at a time: an earlier one is cancelled before the new one starts.
     */
    public void takeSnapshot(Runnable callback, boolean isEditor) {
        log("takeSnapshot");
        movingUp = false;
        if (screenshotTask != null)
            screenshotTask.cancel(true);
        screenshotTask = new ScreenshotTask(callback);
        screenshotTask.execute(isEditor ? 1 : 0);
    }

    /**
     * Events are dropped after stop. The first touch removes the guide; with the panel view
     * present the touch processor decides the result, otherwise false.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (serverStopped) {
            log("server is stop,throw the event!");
            return false;
        }

        if (showGui)
            removeGuiView();

        if (floatWindowView != null) {
            return touchProcessor.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Dropped after stop.
     */
    public void onSeizedTouchEvent(MotionEvent event) {
        if (!isServerStopped()) {
            touchProcessor.onSeizedTouchEvent(event);
        }
    }

    /**
     * Later calls return while the animating flag stays set. A running start animation is
     * cancelled and an open editor or drag is committed. With immediatelyExit true the close
     * animation plays; with false the panel is hidden, the surface is put back to the panel's
     * scale at its position, busy is cleared and the service stops at once.
     */
    public void startCloseAnimation(boolean immediatelyExit) {
        if (stateFlags.isAnimating()) {
            log("have start :close animation");
            return;
        }
        stateFlags.markAnimating();
        stateFlags.markBusy();
        if (!this.isAnimatorIdle()) {
            log("cancel pre animation");
            animator.cancel();
        }
        if (stateFlags.isEditing()) {
            log("startCloseAnimation,  In editor mode,need change editor mode !");
            if (scaleProcess.isActive())
                scaleProcess.onVirtualTouchUp();
            setEditorMode();
        } else if (stateFlags.isSuspended()) {
            log("startCloseAnimation,  In moving mode,need change moving up !");
            onMoveUp();
            stateFlags.setSuspended(false);
        }
        if (immediatelyExit) {
            animator = createCloseAnimator();
            animator.start();
        } else {
            if (floatWindowView != null) {
                floatWindowView.setVisibility(View.INVISIBLE);
                surfaceManager.setMinSurfaceTransform(scale, scale, getScaleCenterX()
                                - leftPadding, getScaleCenterY() - titleHeight, true,
                        touchRect.left, touchRect.top);
            }
            stateFlags.clearBusy();
            stopService();
        }
    }

    /**
     * Animates a value from 1 up to scale over 250 - (int)(50/scale) ms, replaced by 225 when
     * outside 200..250 or when scale is 0; scale 1.8 gives 250-27=223.
     */
    private Animator createCloseAnimator() {
        AnimatorSet as = new AnimatorSet();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, scale);
        VLog.d(TAG, "test min screen getCloseAnimatorEx mScale: " + scale + ", getScaleCenterX: " + getScaleCenterX() + ", mLeftPadding: " + leftPadding + ", getScaleCenterY: " + getScaleCenterY() + ", mTitleHeight: " + titleHeight + ", mTouchRect: " + touchRect + ", mPanleWidth: " + windowWidth + ", mSize: " + screenSize);
        valueAnimator.setInterpolator(new BezierInterpolator(0.25, 0.1, 0.25, 1.0));
        long duration;
        if (scale != 0) {
            int animationTime = 250 - (int) (1 / scale * 50);

            if (animationTime > 250 || animationTime < 200) {
                animationTime = 225;
            }
            VLog.d(TAG, "getCloseAnimatorEx  animationTime: " + animationTime);
            duration = animationTime;
        } else {
            duration = 225L;
        }

        valueAnimator.setDuration(duration);

        valueAnimator.addUpdateListener(new ShrinkAnimatorUpdater(this));
        valueAnimator.addListener(new ShrinkAnimatorListener(this));

        // first scale the title buttons, then the window
        as.playSequentially(
                floatWindowView.createScaleAnimator(1.0f, 0.0f, 100),
                valueAnimator);
        return as;
    }

    /**
     * One receiver gets two registrations: shutdown and screen on/off at system high priority, and
     * the lock, wallpaper, power-save, user-switch and close broadcasts at default priority. One
     * unregisterReceiver in tearDown removes both.
     */
    private void registerReceivers()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("com.vivo.action.KEYGUARD_STATE_CHANGED");
        intentFilter.addAction("intent.action.super_power_save");
        intentFilter.addAction("intent.action.super_power_save_send");
        intentFilter.addAction("com.android.action.BBK_LOCK_SCREEN");
        intentFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
        intentFilter.addAction("com.android.service.hallobserver.lock");
        intentFilter.addAction("com.android.service.hallobserver.unlock");
        intentFilter.addAction("com.cn.google.AlertClock.ALARM_ALERT_begin");
        intentFilter.addAction("com.vivo.pem.setres");
        intentFilter.addAction("com.vivo.minscreen.action.CLOSE_MINSCREEN");
        intentFilter.addAction("com.vivo.action.livewallpaper.changed");
        intentFilter.addAction("android.intent.action.USER_SWITCHED");
        intentFilter
                .addAction("com.vivo.action.deformer.livewallpaper.changed");

        IntentFilter intentFilterScreenOn = new IntentFilter();
        intentFilterScreenOn.addAction(Intent.ACTION_SHUTDOWN);
        intentFilterScreenOn.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilterScreenOn.addAction(Intent.ACTION_SCREEN_ON);
        intentFilterScreenOn.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        receiver = new DynamicReceiver(this);
        registerReceiver(receiver, intentFilterScreenOn);
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Publishes state 1 through MinScreenUtil.
     */
    private void notifyAppEntered() {
        log("notify other app has entered minscreen isAboveAndroidO ="
                + MinScreenUtil.isOreoOrLater());
        MinScreenUtil
                .setMinScreenState(getApplicationContext(), 1);
    }

    /**
     * Ends a drag. currentPos is clamped, a pending snapshot and message 256 are dropped, and the
     * visible layer moves to touchRect. The side is chosen at the middle of the range: x <=
     * maxLeft + minLeft - x means x <= (minLeft+maxLeft)/2, so with 16 and 476 the midpoint is
     * 246. The view then moves to the clamped position and the title follows the side.
     */
    public void onMoveUp() {
        log("onMoveUp");
        if (currentPos.x > maxLeft) {
            currentPos.x = maxLeft;
        } else if (currentPos.x < minLeft) {
            currentPos.x = minLeft;
        }

        if (currentPos.y > maxTop) {
            currentPos.y = maxTop;
        } else if (currentPos.y < minTop) {
            currentPos.y = minTop;
        }

        if (screenshotTask != null && !screenshotTask.isDone())
            screenshotTask.cancel(true);
        if (minScreenHandler.hasMessages(256)) {
            minScreenHandler.removeMessages(256);
        }

        if (!isHidden())
            this.updateLayerPosition();
        if (floatWindowView != null)
            floatWindowView.setScreenShot(null);
        movingUp = true;
        lastWindowOnRight = windowOnRight;
        if (currentPos.x <= maxLeft + minLeft - currentPos.x) {
            leftPoint.x = (int) currentPos.x;
            leftPoint.y = (int) currentPos.y;
            windowOnRight = false;
        } else {
            rightPoint.x = (int) currentPos.x;
            rightPoint.y = (int) currentPos.y;
            windowOnRight = true;
        }
        if (floatWindowView != null) {
            floatWindowView.drawWallpaperRect(touchRect, true);
            this.translateFloatView(currentPos.x, currentPos.y);
        }
        setTitleState(windowOnRight);
    }

    /**
     * Stops through stopSelf; onDestroy does the cleanup.
     */
    public void stopService() {
        this.stopSelf();
    }

    public boolean isThreePointerEnabled() {
        return threePointerEnabled;
    }

    public boolean isHapticEnabled() {
        return hapticEnabled;
    }

    /**
     * Watches every setting registered in registerObservers, on minScreenHandler's thread, and
     * does nothing during the close animation. Magnification, navbar magnification or auto click
     * being turned on ends in coverHolster; a change to the enabled services looks for conflicts;
     * an input filter change reinstalls the filter; a target list gaining the magnification entry
     * zeroes magnificationState and sends message 263 after 5 ms.
     */
    final class MagnificationObserver extends ContentObserver {
        MagnificationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String name = uri.getLastPathSegment();
            log("mDisplayMagnificationOberser changed : name=" + name);

            if (stateFlags != null && stateFlags.isAnimating())
                return;

            // A 0 caused by the service's own write keeps magnificationState; a later 0 from the
            // user zeroes it, so teardown will not turn magnification back on.
            if ("accessibility_display_magnification_enabled".equals(name)) {
                if (getMagnificationState() == 0) {
                    if (!magnificationRestore)
                        magnificationState = 0;
                    magnificationRestore = false;
                    return;
                }

                // Someone turned magnification on: teardown keeps the input filter and will not
                // re-append target entries.
                inputFilterEnabled = false;
                buttonTargetsHandled = false;
                shortcutTargetHandled = false;
            } else if ("accessibility_autoclick_enabled".equals(name)) {
                if (MinScreenUtil
                        .getIntSettingForUser(
                                "android.provider.Settings$Secure",
                                getContentResolver(),
                                "accessibility_autoclick_enabled") == 0)
                    return;
            } else if ("accessibility_display_magnification_navbar_enabled".equals(name)) {
                // Navbar state 0 returns early, which also skips the service's own write.
                if (getNavbarMagnificationState() == 0)
                    return;
                inputFilterEnabled = false;
            } else {
                // Conflicting services are removed by writing the filtered list back, then
                // ResolveRunnable runs with them; without conflicts the current list is passed to
                // mergeConflictServices.
                if ("enabled_accessibility_services".equals(name)) {
                    MinScreenUtil.needRestore = true;
                    ArrayList<ResolveInfo> conflicts = new ArrayList<ResolveInfo>();
                    StringBuilder targets = new StringBuilder();
                    if (MinScreenUtil.collectConflictingServices(
                            getApplicationContext(), conflicts, targets)) {
                        MinScreenUtil.putStringSettingForUser(
                                "android.provider.Settings$Secure",
                                getContentResolver(),
                                "enabled_accessibility_services",
                                targets.toString());
                        new ResolveRunnable(MinScreenService.this, conflicts).run();
                        return;
                    }
                    MinScreenUtil.mergeConflictServices(MinScreenUtil.getStringSettingForUser(
                            "android.provider.Settings$Secure",
                            getContentResolver(),
                            "enabled_accessibility_services"));
                    return;
                }
                // Another input filter took over, so after a report the service's filter is
                // installed again.
                if ("accessibility_input_filter_enabled".equals(name)) {
                    MinScreenLog.error(TAG, "InputFilter conflict! need reset InputFilter");
                    FfpmReporter.reportWithData("10085_2", 1,
                            MinScreenUtil.getStringSettingForUser(
                                    "android.provider.Settings$Secure",
                                    getContentResolver(),
                                    "enabled_accessibility_services"));
                    setInputFilter();
                    return;
                }
                if (MinScreenUtil.isROrLater()
                        && "accessibility_button_targets".equals(name)) {
                    String targets = MinScreenUtil.getStringSettingForUser(
                            "android.provider.Settings$Secure",
                            getContentResolver(),
                            "accessibility_button_targets");

                    // The entry is absent: the first such event after stripMagnificationTargets is
                    // the service's own and only consumes buttonTargetsRestore; a later one means
                    // the user changed the list, so buttonTargetsHandled is cleared and nothing is
                    // re-appended on exit.
                    if (targets == null
                            || !targets
                            .contains("com.android.server.accessibility.MagnificationController")) {
                        if (!TextUtils.isEmpty(targets)
                                && targets
                                .contains("com.android.server.accessibility.MagnificationController")) {
                            return;
                        }
                        if (!buttonTargetsRestore)
                            buttonTargetsHandled = false;
                        buttonTargetsRestore = false;
                        return;
                    }
                    // The entry came back from elsewhere: both lists stop being tracked and the
                    // input filter is kept at teardown.
                    inputFilterEnabled = false;
                    buttonTargetsHandled = false;
                    shortcutTargetHandled = false;
                } else {
                    // Any other key is ignored.
                    if (!MinScreenUtil.isROrLater()
                            || !"accessibility_shortcut_target_service".equals(name)) {
                        return;
                    }
                    String targets = MinScreenUtil
                            .getStringSettingForUser(
                                    "android.provider.Settings$Secure",
                                    getContentResolver(),
                                    "accessibility_shortcut_target_service");

                    // Same handling for the shortcut target list.
                    if (targets == null
                            || !targets
                            .contains("com.android.server.accessibility.MagnificationController")) {
                        if (!TextUtils.isEmpty(targets)
                                && targets
                                .contains("com.android.server.accessibility.MagnificationController")) {
                            return;
                        }
                        if (!shortcutTargetRestore)
                            shortcutTargetHandled = false;
                        shortcutTargetRestore = false;
                        return;
                    }
                    inputFilterEnabled = false;
                    shortcutTargetHandled = false;
                    buttonTargetsHandled = false;
                }
                magnificationState = 0;
                minScreenHandler.sendEmptyMessageDelayed(263, 5L);
                return;
            }
            MinScreenUtil.coverHolster();
        }
    }

    /**
     * Keeps hapticEnabled in step with the per-user setting.
     */
    final class HapticObserver extends ContentObserver {

        HapticObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                int hapticFeedbackEnabled = (int) MinScreenUtil.invokeStaticMethodForResult(
                        "android.provider.Settings$System",
                        "getIntForUser",
                        new Class[] {
                                ContentResolver.class, String.class, int.class,
                                int.class
                        },
                        new Object[] {
                                getApplicationContext().getContentResolver(),
                                "haptic_feedback_enabled", 0,
                                MinScreenUtil.getCurrentUser()
                        });

                hapticEnabled = hapticFeedbackEnabled == 1;

                log("onChange HapticFeedbackObserver = " + hapticEnabled);
            } catch (SQLException e) {
                VLog.e(TAG, "onChange: " + e);
            }
        }
    }

    /**
     * Keeps threePointerEnabled in step with the smart key shot switch.
     */
    final class SmartKeyObserver extends ContentObserver {
        SmartKeyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                int smartKeyShotSwitch = (int) MinScreenUtil.invokeStaticMethodForResult(
                        "android.provider.Settings$System",
                        "getIntForUser",
                        new Class[] {
                                ContentResolver.class, String.class, int.class,
                                int.class
                        },
                        new Object[] {
                                getApplicationContext().getContentResolver(),
                                "smartkey_shot_switch", 0,
                                MinScreenUtil.getCurrentUser()
                        });

                threePointerEnabled = smartKeyShotSwitch == 1;

                log("onChange threePointerEnable = "
                        + threePointerEnabled);
            } catch (SQLException e) {
                VLog.e(TAG, "onChange: " + e);
            }
        }
    }

    /**
     * Any rotation change ends the min screen. Under the lock it does nothing after stop, ends a
     * running animator, returns if the close animation is running, and otherwise drops the
     * snapshot task and message 256 before stopping.
     */
    public void onChangeOrientation(int rotation) {
        synchronized (lock) {
            log("onChangeOrientation   rotation:" + rotation);
            if (this.isServerStopped())
                return;
            if (!this.isAnimatorIdle())
                animator.end();
            if (stateFlags.isAnimating())
                return;
            if (screenshotTask != null)
                screenshotTask.cancel(true);
            if (minScreenHandler.hasMessages(256)) {
                log("the message quue has hiden layer message,directly remove the message when onChangeOrientation");
                minScreenHandler.removeMessages(256);
            }
            stopService();
        }
    }

    /**
     * serverStopped is set first so touches, editor exits and rotation callbacks stop acting
     * during teardown. The restart flag is read after cleanup and then cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
        serverStopped = true;
        tearDown();
        reportUsage();
        notifyAppClosed();
        unregisterSmartKeyObserver();
        unregisterHapticObserver();
        if ((conflictDialog != null) && conflictDialog.isShowing()) {
            conflictDialog.dismiss();
            conflictDialog = null;
        }
        if (restartOnDestroy) {
            VLog.d(TAG, "openMinScreenServiceForDisplay");
            MinScreenUtil.openMinScreenService(getApplicationContext());
        }
        restartOnDestroy = false;
    }

    /**
     * Positions are saved first, while geometry is still valid. The surface singleton is
     * destroyed, the input filter cleared unless magnification was turned on, views removed unless
     * already hidden, and receivers and listeners unregistered. The settings observer is removed
     * before settings are restored, so the restore writes raise no events here; the shared
     * singletons are cleared last.
     */
    private void tearDown() {
        saveWindowPositions();

        if (!isAnimatorIdle())
            animator.cancel();

        minScreenHandler.removeMessages(256);

        if (instance != null) {
            MinScreenSurfaceManager.destroy();
            surfaceManager = null;
        }

        // Skipped when the observer saw magnification turned on, leaving the filter in place.
        if (inputFilterEnabled)
            clearInputFilter();
        // When hidden, hideMinScreen already removed the overlay.
        if (!isHidden()) {
            removeFloatView();
        }
        if (floatWindowView != null) {
            floatWindowView.setScreenShot(null);
            floatWindowView.release();
        }
        if (showGui)
            removeGuiView();

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (displayManager != null)
            displayManager.unregisterDisplayListener(this);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        if (settingsObserver != null)
            getContentResolver().unregisterContentObserver(settingsObserver);

        restoreMagnificationSettings();
        restoreEnabledServices();
        restoreAutoClick();
        MinScreenUtil.restoreSettings(getApplicationContext());
        MinScreenUtil.clearConflictServices();
        recycleScreenshot();
        windowManager = null;
        onDisplayState(false);
        instance = null;
        stateFlags = null;
        touchProcessor = null;
        displayUtils = null;
        StateFlags.clearInstance();
        TouchProcessor.destroyInstance();
    }

    /**
     * Passing null removes the installed filter.
     */
    public void clearInputFilter() {
        inputFilterUtil.setInputFilter(null);
    }

    @Override
    public void onDisplayAdded(int displayId) {

    }

    /**
     * Each change schedules a check 200 ms later; the checks are not merged.
     */
    @Override
    public void onDisplayChanged(int displayId) {
        postDisplayCheck(200L);
    }

    @Override
    public void onDisplayRemoved(int displayId) {

    }

    /**
     * Full-screen mask that draws the wallpaper drawable. For rotation 90 it translates down by
     * the short side and turns -90 degrees; for 270 it translates right by the drawable's bounds
     * height and turns 90 degrees; save and restore keep the canvas transform local to this draw.
     */
    private class MinScreenView extends View {
        private Rect rect = new Rect();

        MinScreenView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Drawable drawable = getWallpaperDrawable();
            if (drawable != null) {
                canvas.save();
                int rotation = MinScreenService.this.getRotation();
                if (rotation == Surface.ROTATION_90) {
                    rotation = -90;
                    canvas.translate(0, Math.min(screenSize.x, screenSize.y));
                } else if (rotation == Surface.ROTATION_270) {
                    rotation = 90;
                    canvas.translate(drawable.getBounds().height(), 0);
                }
                canvas.rotate(rotation);
                drawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}
