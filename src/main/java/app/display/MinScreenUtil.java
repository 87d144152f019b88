/*
 * Static helpers that decide whether the mini-screen service may start, start it for the current
 * user, and manage accessibility services that conflict with it, plus reflection wrappers for
 * hidden platform APIs. startMinScreen runs the screen-off, keyguard and edge-gesture checks, then
 * clears the shared static state with resetState. It then has collectConflictingServices split the
 * enabled accessibility services into known conflicting ones and the rest, and either shows a
 * dialog or starts the service directly. The static fields conflictServices, buttonTargets,
 * talkBackHandled and needRestore carry state from that step through the add, remove and merge
 * methods to restoreSettings, which writes the saved lists back. Per-user settings go through
 * invokeStaticMethodForResult with the id from getCurrentUser, and the reflection helpers log
 * failures and return null or nothing instead of throwing.
 */
package app.display;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.FtDeviceInfo;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.vivo.minscreen.R;
import com.vivo.minscreen.service.MinScreenService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import vivo.util.VLog;

/**
 * Every member is static, so the fields below are process-wide state shared by all callers;
 * resetState is the one place that puts them back to their starting values.
 */
public class MinScreenUtil {
    private static final String TAG = "MinScreenUtil";
    /**
     * Read through isHolsterCovered and written through setHolsterCovered; resetState sets it back
     * to false.
     */
    private static boolean holsterCovered;          // 表示当前是否处于手机套覆盖状态，true：覆盖，false：未覆盖
    /**
     * A value of 0 means unset: getUpRoundRadius then asks FtDeviceInfo instead, and resetState
     * writes 0 here again.
     */
    private static int upRoundRadius;               // 上方圆角半径的长度
    /**
     * Same rule as the upper radius: 0 makes getDnRoundRadius fall back to FtDeviceInfo.
     */
    private static int dnRoundRadius;               // 下方圆角半径的长度
    /**
     * Captured in setMinScreenState only when the state is 1, so a later call with another state
     * writes under the user captured then, or under -1000 if none was captured since the last
     * reset.
     */
    private static int minScreenUser = -1000;       // 存储微屏切换的用户
    /**
     * Holds "package/class" names that restoreSettings joins with ':' and writes back as the whole
     * enabled-services setting. collectConflictingServices seeds it with every enabled service
     * only while it is null; the add, remove and merge methods edit it afterwards.
     */
    private static ArrayList<String> conflictServices; // 与微屏冲突的服务名称
    /**
     * Filled once by initKnownServices; a TreeSet so the membership tests in the collect and merge
     * steps are lookups rather than scans.
     */
    private static TreeSet<String> knownAccessibilityServices; // 已知的辅助功能服务名称
    /**
     * Fetched lazily by findAccessibilityServiceInfo and cached until resetState clears it.
     */
    private static AccessibilityManager accessibilityManager; //AccessibilityManager
    /**
     * Rebuilt in two steps: collectConflictingServices appends the button targets left after
     * filtering, and restoreSettings appends the re-added services through recordButtonTarget
     * before writing it out.
     */
    static StringBuilder buttonTargets = new StringBuilder(); //无障碍按钮
    /**
     * Set when collectConflictingServices removed one of the two specially matched services from
     * the button targets; restoreSettings restores the button targets only when this is true.
     */
    static boolean talkBackHandled = false; //无障碍TalkBack辅助菜单
    /**
     * Kept so showConflictDialog can dismiss the previous dialog before creating a new one,
     * leaving at most one on screen from this class.
     */
    private static AlertDialog conflictDialog; //关闭无障碍弹框
    /**
     * restoreSettings returns at once while this is false; resetState sets it back to false.
     */
    public static boolean needRestore = false;   //是否需要恢复无障碍服务

    /**
     * 是否是线性马达
     *
     * @return
     */
    public static boolean hasLinearMotor() {
        // Defaults to "0" so a failed property read counts as no linear motor.
        String isMotor = "0";
        try {
            isMotor = (String) ReflectUtils.invokeStaticMethod("android.os.SystemProperties",
                    "get", new Object[]{"persist.vivo.support.lra", "0"});
        } catch (Exception e) {
            VLog.e(TAG, "isLinearMotorProduct: " + e);
        }
        VLog.d(TAG, "isLinearMotorProduct : " + isMotor);
        // Only the exact string "1" counts as a linear motor; any other value, including an empty
        // one, gives false.
        return "1".equals(isMotor);
    }

    /**
     * 设置开启或者关闭标记
     */
    public static void setMinScreenState(Context context, int minState) {
        // Records the user at switch-on time so the matching switch-off write lands under the same
        // user even if the current user changed in between.
        if (minState == 1) {
            minScreenUser = MinScreenUtil.getCurrentUser();
        }
        // Writes the flag through the hidden Settings.System.putIntForUser; if the class or method
        // cannot be found, invokeStaticMethod logs it and the write is silently lost.
        invokeStaticMethod(Settings.System.class.getName(),
                "putIntForUser", new Class[]{ContentResolver.class,
                        String.class, int.class, int.class}, new Object[]{context.getContentResolver(),
                        "minscreen_state_switch", minState, minScreenUser});
        VLog.d(TAG, "setMinScreenState : minState=" + minState + ", user = " + minScreenUser);
    }

    /**
     * 手机套覆盖时通知微屏服务
     */
    public static void coverHolster() {
        // Nothing happens if the service singleton is null, that is, when the service is not
        // running.
        MinScreenService minScreenService = MinScreenService.getInstance();
        if (minScreenService != null) {
            // Passes true here, while uncoverHolster passes false and first calls
            // setRestartOnDestroy.
            minScreenService.startCloseAnimation(true);
        }
    }

    public static boolean isServiceRunning() {
        // Running is judged only by whether the service has published its singleton instance.
        return MinScreenService.getInstance() != null;
    }

    /**
     * 锁屏状态或息屏状态不再打开微屏，且上报打点
     *
     * @param context
     * @param content
     */
    public static void startMinScreen(Context context, Intent content) {
        // Each blocking check reports the same event code with its own sub-reason and returns
        // before any shared state is reset, so a refused start leaves the previous state in place.
        if (isScreenOff(context)) {
            FfpmReporter.reportWithSubReason("10085_1", 1, "10085_1_2");
            return;
        } else if (isKeyguardLocked(context)) {
            FfpmReporter.reportWithSubReason("10085_1", 1, "10085_1_3");
            return;
        } else if (isEdgeGestureEnabled(context)) {
            FfpmReporter.reportWithSubReason("10085_1", 1, "10085_1_4");
            return;
        }
        //先重置所有状态，再继续执行微屏的业务逻辑
        resetState();
        //检测是否有冲突的服务，有则弹窗，无则直接以当前位置启动微屏
        //定义一个变量传递冲突的列表
        ArrayList<ResolveInfo> conflictList = new ArrayList<>();
        // Receives the enabled-services string with the conflicting entries cut out; it is handed
        // on to the dialog's close button.
        StringBuilder sb = new StringBuilder();
        // resetState has just nulled conflictServices, so this call also re-seeds it with the full
        // list of enabled services.
        boolean isConflict = collectConflictingServices(context, conflictList, sb);
        if (isConflict) {
            VLog.d(TAG, "before settings:" + sb.toString());
            //展示对话框
            showConflictDialog(context, conflictList, sb.toString(), content);
        } else {
            // With no conflicts the caller's intent goes straight to the service start, keeping
            // its window position extra.
            startMinScreenService(context, content);
        }
    }

    /**
     * 以当前用户启动微屏服务，折叠屏仅在副屏上启动
     *
     * @param context
     * @param content
     */
    public static void startMinScreenService(Context context, Intent content) {
        // On a foldable device the service starts only when the default display reports the
        // secondary panel's id; otherwise a short toast is shown and nothing starts.
        if (MinScreenUtil.isFoldableDevice() && !isSecondaryDisplay(context)) {
            Toast toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
            toast.setText(context.getResources().getString(R.string.foldable_tips));
            toast.show();
            return;
        }
        VLog.d(TAG, "MinScreenService is going to be starting!");
        Intent startIntent = new Intent(context, MinScreenService.class);
        if (content != null) {
            // Defaults to -1 when the caller set no position; the value is forwarded as-is and the
            // service decides what -1 means.
            int windowPosValue = content.getIntExtra("windowPosValue", -1);
            VLog.d(TAG, "MinScreenConstant.KEY_WINDOW_POS = " + windowPosValue);
            startIntent.putExtra("windowPosValue", windowPosValue);
        }
        // Both UserHandle.of and startServiceAsUser are reached through reflection; if either
        // lookup fails, the error is logged and the service is not started.
        invokeMethodForUser(context, "startServiceAsUser", new Class[]{Intent.class, UserHandle.class}, new Object[]{startIntent, invokeStaticMethodForResult(
                "android.os.UserHandle", "of", new Class[]{int.class}, new Object[]{MinScreenUtil.getCurrentUser()})});
    }

    /**
     * 恢复关闭的无障碍服务
     *
     * @param context 上下文
     */
    public static void restoreSettings(Context context) {
        // Restoring is a no-op until needRestore has been set and there is at least one saved
        // name.
        if (!needRestore) {
            return;
        }
        if (conflictServices.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Joins the saved names with ':', e.g. ["a/A", "b/B"] becomes "a/A:b/B", the same format
        // the setting is read in.
        sb.append(conflictServices.get(0));
        // On R and later, if button targets were filtered earlier, each saved name is offered to
        // recordButtonTarget so the two removed services return to the button list.
        if (isROrLater() && talkBackHandled) {
            recordButtonTarget(conflictServices.get(0));
        }
        for (int i = 1; i < conflictServices.size(); i++) {
            sb.append(":").append(conflictServices.get(i));
            VLog.d(TAG, "i = " + i);
            if (isROrLater() && talkBackHandled) {
                recordButtonTarget(conflictServices.get(i));
            }
        }
        VLog.d(TAG, "restore settings:" + sb.toString());

        // Overwrites the whole enabled list, not just adds to it; this works because
        // conflictServices was seeded with every service enabled before the conflicts were
        // switched off.
        MinScreenUtil.putStringSettingForUser("android.provider.Settings$Secure",
                context.getContentResolver(),
                "enabled_accessibility_services",
                sb.toString());
        // buttonTargets now holds the filtered targets from the collect step plus any re-added
        // services, and it replaces the stored value in full.
        if (isROrLater() && talkBackHandled) {
            VLog.d(TAG, "restore buttons:" + buttonTargets.toString());
            MinScreenUtil.putStringSettingForUser("android.provider.Settings$Secure",
                    context.getContentResolver(),
                    "accessibility_button_targets", buttonTargets.toString());
        }
    }

    /**
     * Matches on "packageName/name", the same form the enabled-services setting uses; returns null
     * when no installed service has that name.
     */
    public static ResolveInfo findAccessibilityServiceInfo(String s, Context context) {
        if (accessibilityManager == null) {
            accessibilityManager = (AccessibilityManager)
                    context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        }
        List<AccessibilityServiceInfo> serviceInfoList = accessibilityManager.getInstalledAccessibilityServiceList();
        for (AccessibilityServiceInfo serviceInfo : serviceInfoList) {
            ResolveInfo resolveInfo = serviceInfo.getResolveInfo();
            String serviceRawName = resolveInfo.serviceInfo.packageName + "/" + resolveInfo.serviceInfo.name;
            if (s.equals(serviceRawName)) {
                return resolveInfo;
            }
        }
        return null;
    }

    public static String getQuoteBefore(String strMessage) {
        // Precondition: the text must contain "%1$s" after at least one character, or substring
        // throws.
        String tempStr = strMessage.substring(0, strMessage.indexOf("%1$s"));
        // Takes the one character before the placeholder, or two when that one is a space, so a
        // spaced quote mark keeps its space: "Close « %1$s »" gives "« ".
        String doubleQuotesPre = tempStr.substring(tempStr.length() - 1);
        if (doubleQuotesPre != null && " ".equals(doubleQuotesPre)) {
            doubleQuotesPre = tempStr.substring(tempStr.length() - 2);
        }
        VLog.d(TAG, "doubleQuotesPre:  " + doubleQuotesPre);
        return doubleQuotesPre;
    }

    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius, float scale) {
        // Scales before blurring, rounding each side: a 1080x2340 bitmap at scale 0.1 becomes
        // 108x234, so the blur runs on far fewer pixels.
        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), false);
        RenderScript renderScript = RenderScript.create(context);
        Allocation allocationIn = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation allocationOut = Allocation.createTyped(renderScript, allocationIn.getType());
        // U8_4 is the four-bytes-per-pixel element that matches an ARGB_8888 bitmap.
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        //这里radius取值范围是(0,25]
        scriptIntrinsicBlur.setInput(allocationIn);
        scriptIntrinsicBlur.setRadius(radius);
        scriptIntrinsicBlur.forEach(allocationOut);
        // The result is copied back into the scaled bitmap, which is what is returned; the
        // caller's bitmap is not written to.
        allocationOut.copyTo(bitmap);
        // A RenderScript context is created and destroyed on every call, so nothing is held
        // between calls.
        renderScript.destroy();
        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // 取 drawable 的宽高
        Bitmap bitmap;
        // A BitmapDrawable with a bitmap returns that same bitmap object, not a copy, so changes
        // to the result affect the drawable.
        if (drawable instanceof BitmapDrawable) {
            if (((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        // Drawables without a size, such as plain colors that report -1, are drawn into a 1x1
        // bitmap instead.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888
            );
        } else {
            bitmap = Bitmap.createBitmap(
                    1,
                    1,
                    Bitmap.Config.ARGB_8888
            );
        }
        Canvas canvas = new Canvas(bitmap);
        // Sets the drawable's bounds to the bitmap size before drawing; this changes the bounds on
        // the caller's drawable as well.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 在非息屏、非锁屏状态下，按上次记录的位置重新打开微屏
     */
    public static void openMinScreenService(Context context) {
        if (context == null) {
            return;
        }
        // Reopening is skipped while the screen is off or the keyguard is locked.
        if (!isScreenOff(context) && !isKeyguardLocked(context)) {
            // Proceeds only if DisplayUtils.hasCloseForDisplay was set; it is cleared further
            // down, so a second call does nothing until the flag is set again.
            if (!DisplayUtils.hasCloseForDisplay) {
                return;
            }
            // A focused display id of 4096 is skipped outright.
            if (DisplayUtils.getFocusedDisplayId() == 4096) {
                VLog.d(TAG, "openMinScreenServiceForDisplay  FocusedDisplayId = 4096");
                return;
            }
            Intent intent = new Intent(context, MinScreenService.class);
            // Display 0 reads the first preference key and any other display the second; the
            // stored boolean maps true to 1 and false to 0, defaulting to 1 when nothing is
            // stored.
            int defWindowPosition = PrefsUtil.getBooleanPref(context, DisplayUtils.getFocusedDisplayId() == 0 ?
                    "last_min_window_postion" :
                    "last_min_window_postion_second_display", true) ? 1 : 0;
            // Cleared before startService so that repeated calls cannot start the service twice
            // for one close.
            DisplayUtils.hasCloseForDisplay = false;
            intent.putExtra("windowPosValue", defWindowPosition);
            context.startService(intent);
        }
    }

    /**
     * check边缘手势是否开启，开启时给出提示
     *
     * @param context
     * @return
     */
    private static boolean isEdgeGestureEnabled(Context context) {
        // Reads the setting for the current user; getIntForUser is asked for a default of 0, so a
        // missing value counts as off.
        int status = MinScreenUtil.getIntSettingForUser("android.provider.Settings$Secure",
                context.getContentResolver(), "vivo_interaction_gesture_enabled");
        if (status == 1) {
            // Uses the application context so the toast does not depend on the caller's lifetime.
            Toast.makeText(context.getApplicationContext(), R.string.edit_screen_edge_gesture, Toast.LENGTH_SHORT).show();
        }
        return status == 1;
    }

    /**
     * 是否为高版本的sdk及以上（含sdk=18）
     *
     * @return true 若为高版本的sdk及以上，false 若低于该版本
     */
    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * 是否为高版本的sdk及以上（含sdk=21）
     *
     * @return true 若为高版本的sdk及以上，false 若低于该版本
     */
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 是否为高版本的sdk及以上（含sdk=26）
     *
     * @return true 若为高版本的sdk及以上，false 若低于该版本
     */
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * 是否为高版本的sdk及以上（含sdk=29）
     *
     * @return true 若为高版本的sdk及以上，false 若低于该版本
     */
    public static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isROrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * The feature flags from here down each map to one API level check, so changing a threshold
     * moves every caller of that flag together.
     */
    public static boolean useCopiedSurface() {
        return isJellyBeanMr2OrLater();
    }

    public static boolean isTrustedOverlaySupported() {
        return isROrLater();
    }

    public static boolean isFullSizeImageSurface() {
        return isSOrLater();
    }

    public static boolean useAlternateSurfaceFlags() {
        return isSOrLater();
    }

    public static boolean useHighLayers() {
        return isOreoOrLater();
    }

    /**
     * 判断是否支持折叠屏设备
     *
     * @return true 若是支持折叠屏的设备，否则返回false
     */
    public static boolean isFoldableDevice() {
        try {
            // Any reflection failure, including a missing class or method, is caught and treated
            // as not foldable.
            Object deviceType = ReflectUtils.invokeStaticMethod("android.util.FtDeviceInfo", "getDeviceType", new Object[]{});
            return "foldable".equals(deviceType);
        } catch (Exception e) {
            VLog.d(TAG, "e : " + e);
            return false;
        }
    }

    /**
     * 是否为指定的机型
     */
    public static boolean isSpecialProduct() {
        // getProductModel can yield "unknown" or null; null returns false here and "unknown"
        // matches none of the listed codes.
        String model = getProductModel();
        if (model == null) {
            return false;
        }
        // Plain substring tests, so a model string that contains one of these codes anywhere also
        // matches.
        return model.contains("PD2141") || model.contains("PD2145") || model.contains("PD2172") || model.contains("PD2170");
    }

    /**
     * set the state to be holstered or not.
     *
     * @param covered true:holster is covered, false: uncovered
     */
    public static void setHolsterCovered(boolean covered) {
        VLog.d(TAG, "setHolsterCovered " + covered);
        holsterCovered = covered;
    }

    /**
     * Is current state set to be holstered?
     *
     * @return true:holster is covered, false: uncovered
     * @see #setHolsterCovered(boolean)
     */
    public static boolean isHolsterCovered() {
        VLog.d(TAG, "isHolsterCovered " + holsterCovered);
        return holsterCovered;
    }

    /**
     * 解除手机套覆盖时通知微屏服务
     */
    public static void uncoverHolster() {
        MinScreenService minScreenService = MinScreenService.getInstance();
        if (minScreenService != null) {
            // Marks the service to restart on destroy before closing, and passes false where
            // coverHolster passes true.
            minScreenService.setRestartOnDestroy();
            minScreenService.startCloseAnimation(false);
        }
    }

    /**
     * check is secondary display
     *
     * @param context
     * @return
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isSecondaryDisplay(Context context) {
        DisplayManager dm;
        Display display;
        dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Always inspects the default display, so the answer describes which panel is currently
        // acting as the default.
        display = dm.getDisplay(Display.DEFAULT_DISPLAY);
        Object displayInfo;
        try {
            // Reads the hidden mDisplayInfo field and then DisplayInfo.uniqueId via reflection; a
            // missing field or class lands in the catch and yields false.
            Field mDisplay = Display.class.getDeclaredField("mDisplayInfo");
            mDisplay.setAccessible(true);
            displayInfo = mDisplay.get(display);
            Field displayUniqueString = Class.forName("android.view.DisplayInfo").getDeclaredField("uniqueId");
            displayUniqueString.setAccessible(true);
            String uniqueId = (String) displayUniqueString.get(displayInfo);
            // Only the exact id "local:secondary" counts as the secondary display.
            if ("local:secondary".equals(uniqueId)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            VLog.d(TAG, "isFolderState Exception:" + e.getMessage());
            return false;
        }
    }

    /**
     * check屏幕状态
     *
     * @param context
     * @return
     */
    public static boolean isScreenOff(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //屏幕是否处于点亮状态
        boolean isOn = powerManager.isInteractive();
        VLog.d(TAG, " is  ScreenOn() = " + isOn);
        return !isOn;
    }

    /**
     * check锁屏状态
     */
    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        //锁屏是否处于激活状态
        boolean isLock = keyguardManager.isKeyguardLocked();
        VLog.d(TAG, " is  isKeyguardLocked = " + isLock);
        return isLock;
    }

    /**
     * 获取曲面屏长度
     *
     * @return
     */
    public static int getCurvedScreenEdge() {
        // The property defaults to 0 when unset; the cast unboxes the reflected Integer result.
        int curvedScreenEdge = (int) MinScreenUtil.invokeStaticMethodForResult("android.os.SystemProperties",
                "getInt", new Class[]{String.class, int.class}, new Object[]{"persist.vivo.phone.minscreen_slide_size", 0});
        VLog.d(TAG, "get CurvedScreen edge :" + curvedScreenEdge);
        return curvedScreenEdge;
    }

    /**
     * 获取上方圆角半径的长度，未设置时从FtDeviceInfo获取
     *
     * @return
     */
    public static int getUpRoundRadius(Context context) {
        // A cached non-zero value wins; 0 falls back to the device info lookup on each call.
        if (upRoundRadius != 0) {
            return upRoundRadius;
        } else {
            return FtDeviceInfo.getUpRoundRaidus(context);
        }
    }

    /**
     * 获取下方圆角半径的长度，未设置时从FtDeviceInfo获取
     *
     * @return
     */
    public static int getDnRoundRadius(Context context) {
        if (dnRoundRadius != 0) {
            return dnRoundRadius;
        } else {
            return FtDeviceInfo.getDnRoundRaidus(context);
        }
    }

    public static boolean isSpecialComma(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        VLog.d(TAG, "isSpecialComma:  " + language);
        // Matches the language code by suffix: "zh" and "ja" give true, which makes
        // showConflictDialog join labels with the ideographic comma.
        return language.endsWith("zh") || language.endsWith("ja");
    }

    public static String getQuoteAfter(String strMessage) {
        String tempStr = strMessage.substring(strMessage.indexOf("%1$s"));
        // Precondition: at least one character must follow the placeholder. Index 4 is the first
        // character after the four-character "%1$s"; if it is a space the next one is kept too, so
        // "%1$s »" gives " »".
        String doubleQuotesAfter = tempStr.substring(4, 5);
        if (doubleQuotesAfter != null && " ".equals(doubleQuotesAfter)) {
            doubleQuotesAfter = tempStr.substring(4, 6);
        }
        VLog.d(TAG, "doubleQuotesBef:  " + doubleQuotesAfter);
        return doubleQuotesAfter;
    }

    //按当前用户注册Global设置项的监听
    public static void registerGlobalObserver(ContentResolver contentResolver, ContentObserver contentObserver, String name) {
        // Registers for descendant URIs too (the true argument) under the current user, using the
        // hidden four-argument registerContentObserver.
        invokeMethodForUser(contentResolver, "registerContentObserver", new Class[]{Uri.class, boolean.class, ContentObserver.class, int.class}, new Object[]{Settings.Global.getUriFor(name), true, contentObserver, MinScreenUtil.getCurrentUser()});
    }

    //按当前用户注册Secure设置项的监听
    public static void registerSecureObserver(ContentResolver contentResolver, ContentObserver contentObserver, String name) {
        // Same as the Global variant but for a Secure setting URI.
        invokeMethodForUser(contentResolver, "registerContentObserver", new Class[]{Uri.class, boolean.class, ContentObserver.class, int.class}, new Object[]{Settings.Secure.getUriFor(name), true, contentObserver, MinScreenUtil.getCurrentUser()});
    }

    public static Object getFieldValue(Object receiverObject, String fieldName) {
        Object fieldValue = null;
        if (receiverObject == null) {
            VLog.e(TAG, "getFileValue error: receiver is null", new Exception());
            return fieldValue;
        }
        Class<?> clazz = receiverObject.getClass();
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses, so
            // inherited fields end in the catch and yield null.
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            fieldValue = field.get(receiverObject);
        } catch (Exception e) {
            VLog.e(TAG, "getFileValue: " + e);
        }
        return fieldValue;
    }

    public static void invokeMethod(Object receiverObject, String methodName, Class<?>[] argsClass, Object[] args) {
        if (receiverObject == null) {
            VLog.e(TAG, "invokeMethod error: receiver is null", new Exception());
            return;
        }
        Class<?> clazz = receiverObject.getClass();
        Method method;
        try {
            // getMethod finds public methods, inherited ones included, and the types in argsClass
            // must match exactly, e.g. int.class rather than Integer.class.
            method = clazz.getMethod(methodName, argsClass);
        } catch (NoSuchMethodException e) {
            VLog.e(TAG, "invokeMethod: " + e);
            return;
        }
        try {
            method.invoke(receiverObject, args);
        } catch (Exception e) {
            VLog.e(TAG, "invokeMethod: " + e);
        }
    }

    public static void invokeStaticMethod(String className, String methodName, Class<?>[] argsClass, Object[] args) {
        Class<?> clazz = loadClass(className);
        if (clazz == null) {
            return;
        }
        Method method;
        try {
            method = clazz.getMethod(methodName, argsClass);
        } catch (NoSuchMethodException e) {
            VLog.e(TAG, "invokeStaticMethod: " + e);
            return;
        }
        try {
            // For a static method the receiver passed to invoke is ignored, so passing the Class
            // object is harmless.
            method.invoke(clazz, args);
        } catch (Exception e) {
            VLog.e(TAG, "invokeStaticMethod: " + e);
        }
    }

    /**
     * Returns null on any failure, so a null result cannot be told apart from a method that itself
     * returned null.
     */
    public static Object invokeMethodForResult(Object receiverObject, String methodName, Class<?>[] argsClass, Object[] args) {
        if (receiverObject == null) {
            VLog.e(TAG, "invokeMethodForResult error: receiver is null", new Exception());
            return null;
        }
        Class<?> clazz = receiverObject.getClass();
        Method method;
        try {
            method = clazz.getMethod(methodName, argsClass);
        } catch (NoSuchMethodException e) {
            VLog.e(TAG, "invokeMethodForResult: " + e);
            return null;
        }
        try {
            return method.invoke(receiverObject, args);
        } catch (Exception e) {
            VLog.e(TAG, "invokeMethodForResult: " + e);
            return null;
        }
    }

    /**
     * Same contract as invokeMethodForResult, but for static methods looked up by class name.
     */
    public static Object invokeStaticMethodForResult(String className, String methodName, Class<?>[] argsClass, Object[] args) {
        Class<?> clazz = loadClass(className);
        if (clazz == null) {
            return null;
        }
        Method method;
        try {
            method = clazz.getMethod(methodName, argsClass);
        } catch (NoSuchMethodException e) {
            VLog.e(TAG, "invokeStaticMethodForResult: " + e);
            return null;
        }
        try {
            return method.invoke(clazz, args);
        } catch (Exception e) {
            VLog.e(TAG, "invokeStaticMethodForResult: " + e);
            return null;
        }
    }

    public static Object createObject(String className, Class<?>[] argsClass, Object[] args) {
        Object object = null;
        Class<?> clazz = loadClass(className);
        if (clazz == null) {
            return object;
        }

        try {
            // getConstructor sees public constructors only; createPrivateObject below is the
            // variant for non-public ones.
            Constructor<?> constructor = clazz.getConstructor(argsClass);
            object = constructor.newInstance(args);
        } catch (Exception e) {
            VLog.e(TAG, "createObject: " + e);
        }
        return object;
    }

    public static Object createPrivateObject(String className, Class<?>[] argsClass, Object[] args) {
        Object object = null;
        Class<?> clazz = loadClass(className);
        if (clazz == null) {
            return object;
        }
        // for above q
        try {
            // getDeclaredConstructor plus setAccessible also reaches private and package-private
            // constructors.
            Constructor<?> constructor = clazz.getDeclaredConstructor(argsClass);
            constructor.setAccessible(true);
            object = constructor.newInstance(args);
        } catch (Exception e) {
            VLog.e(TAG, "createObjectForAboveQ: " + e);
        }
        return object;
    }

    public static String getAppLabel(Context context, ResolveInfo info) {
        // Resolves the label through the package manager, falling back as ResolveInfo does when no
        // label is set.
        return info.loadLabel(context.getPackageManager()).toString();
    }

    public static String getProductModel() {
        String model = null;
        try {
            model = (String) ReflectUtils.invokeStaticMethod("android.os.SystemProperties",
                    "get", new Object[]{"ro.vivo.product.model", "unknown"});
        } catch (Exception e) {
            VLog.e(TAG, "getProduct: " + e);
            model = "unknown";
        }
        // Falls back to the second property when the first is "unknown", in any letter case, or
        // when reading it threw.
        if ("unknown".equalsIgnoreCase(model)) {
            try {
                model = (String) ReflectUtils.invokeStaticMethod("android.os.SystemProperties", "get", new Object[]{"ro.product.model.bbk", "unknown"});
            } catch (Exception e) {
                VLog.e(TAG, "getProduct: " + e);
            }

        }
        return model;
    }

    /**
     * return true if this is product contains given model
     */
    public static boolean isProductModel(String model) {
        String productModel = getProductModel();
        // Substring match, so "PD21" matches any model containing it; a null model gives false.
        return productModel != null && productModel.contains(model);
    }

    public static int getCurrentUser() {
        // Defaults to user 0 if the reflected call fails.
        int currentUser = 0;
        try {
            currentUser = (int) ReflectUtils.invokeStaticMethod("android.app.ActivityManager",
                    "getCurrentUser", new Object[]{});
        } catch (Exception e) {
            VLog.e(TAG, "error: " + e);
        }
        return currentUser;

    }

    public static Class<?> loadClass(String className) {
        Class<?> clazz = null;
        try {
            // Returns null instead of throwing, and each caller checks for null before use.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            VLog.e(TAG, "getClass: " + e);
        }

        return clazz;
    }

    public static int getIntSettingForUser(String className, ContentResolver resolver, String name) {
        // Asks getIntForUser for a default of 0 under the current user; the cast unboxes the
        // reflected result.
        return (int) invokeStaticMethodForResult(
                className, "getIntForUser",
                new Class[]{ContentResolver.class, String.class, int.class, int.class},
                new Object[]{resolver, name, 0, MinScreenUtil.getCurrentUser()});
    }

    public static void putIntSettingForUser(String className, ContentResolver resolver, String name, int value) {
        // The returned value is discarded, so callers cannot tell whether the write succeeded.
        invokeStaticMethodForResult(
                className, "putIntForUser",
                new Class[]{ContentResolver.class, String.class, int.class, int.class},
                new Object[]{resolver, name, value, MinScreenUtil.getCurrentUser()});
    }

    public static String getStringSettingForUser(String className, ContentResolver resolver, String name) {
        // Returns null when the setting is unset or when the reflected call fails.
        return (String) invokeStaticMethodForResult(
                className, "getStringForUser",
                new Class[]{ContentResolver.class, String.class, int.class},
                new Object[]{resolver, name, MinScreenUtil.getCurrentUser()});
    }

    public static void putStringSettingForUser(String className, ContentResolver resolver, String name, String value) {
        invokeStaticMethodForResult(
                className, "putStringForUser",
                new Class[]{ContentResolver.class, String.class, String.class, int.class},
                new Object[]{resolver, name, value, MinScreenUtil.getCurrentUser()});
    }

    /**
     * Same as invokeMethod() but logs through MinScreenLog. Nothing is returned and failures are
     * swallowed.
     */
    public static void invokeMethodForUser(Object receiverObject, String methodName, Class<?>[] argsClass, Object[] args) {
        if (receiverObject == null) {
            VLog.e(TAG, "invokeMethodforUser error: receiver is null", new Exception());
            return;
        }
        Class<?> clazz = receiverObject.getClass();
        Method method;
        try {
            method = clazz.getMethod(methodName, argsClass);
        } catch (NoSuchMethodException e) {
            MinScreenLog.error(TAG, "invokeMethod() error");
            return;
        }
        try {
            method.invoke(receiverObject, args);
        } catch (Exception e) {
            MinScreenLog.error(TAG, "invokeMethod() error" + e);
        }
    }

    /**
     * 收集冲突服务列表
     *
     * @param context
     * @param resultList
     * @return
     */
    public static boolean collectConflictingServices(Context context, ArrayList<ResolveInfo> resultList, StringBuilder noConflictBuilder) {
        //辅助功能列表初始化
        initKnownServices();
        // This setting is a ':'-separated list of "package/class" entries.
        String str = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES;
        ContentResolver contentResolver = context.getContentResolver();

        String services = getStringSettingForUser("android.provider.Settings$Secure",
                contentResolver, str);
        String buttons = "";
        // Button targets exist as a setting only from R on; before that buttons stays empty.
        if (isROrLater()) {
            buttons = getStringSettingForUser("android.provider.Settings$Secure", contentResolver,
                    "accessibility_button_targets");
            VLog.d(TAG, str + "/buttons:" + buttons);
            // Null and the literal "null" are both turned into "" so the replace calls below work
            // on a real string.
            if (buttons == null || "null".equals(buttons)) {
                buttons = "";
            }
        }
        VLog.d(TAG, str + "/settings:" + services);
        if (!TextUtils.isEmpty(services)) {
            String[] servicesStr = services.split(":");
            // Seeds the restore snapshot with every enabled service, conflicting or not, but only
            // if no list exists yet; after resetState it is always null here.
            if (conflictServices == null) conflictServices = new ArrayList<>(Arrays.asList(servicesStr));
            for (String s : servicesStr) {
                // Only names in the known set are candidates; a known name whose service is not
                // installed gives a null lookup and stays in services.
                if (knownAccessibilityServices.contains(s)) {
                    ResolveInfo resolveInfo = null;

                    //找到冲突的服务，加入到冲突的列表中
                    resolveInfo = findAccessibilityServiceInfo(s, context);
                    if (resolveInfo != null) {
                        resultList.add(resolveInfo);
                        //当找到冲突服务，将冲突服务从原始服务中去除。
                        services = services.replace(":" + s, "").replace(s + ":", "")
                                .replace(s, "");
                        VLog.d(TAG, "isconflict:" + services);
                    }
                    // This button filtering sits outside the null check, so it applies even when
                    // the service's info could not be found.
                    if (isROrLater()) {//R及以上，将这两个TalkBack服务从无障碍按钮中去除
                        if (s.equals("com.google.android.marvin.talkback/com.google.android" + ".accessibility.selecttospeak.SelectToSpeakService")
                                || s.equals("com.google.android.marvin.talkback/com" + ".google.android.accessibility" + ".accessibilitymenu.AccessibilityMenuService")) {
                            talkBackHandled = true;
                            buttons = buttons.replace(":" + s, "").replace(s + ":", "").replace(s, "");
                        }
                    }
                }
            }
            // The builder gets the enabled list minus the conflicts, which the dialog's close
            // action later uses.
            noConflictBuilder.append(services);
            if (isROrLater()) {
                // Appends rather than replaces; the caller relies on resetState having emptied
                // buttonTargets first.
                buttonTargets.append(buttons);
                VLog.d(TAG, "after setting:" + buttonTargets.toString());
            }

        }
        VLog.d(TAG, "after setting:" + noConflictBuilder.toString());
        // True only if at least one installed known service was found.
        return resultList.size() > 0;
    }

    /**
     * reset all the values
     */
    private static void resetState() {
        // Returns every shared field to its initial value so the collect step rebuilds the lists
        // from the current settings.
        needRestore = false;
        holsterCovered = false;
        upRoundRadius = 0;
        dnRoundRadius = 0;
        minScreenUser = -1000;       // 存储微屏切换的用户
        conflictServices = null; // 与微屏冲突的服务名称
        knownAccessibilityServices = null; // 已知的辅助功能服务名称
        accessibilityManager = null; //AccessibilityManager
        buttonTargets = new StringBuilder(); //无障碍按钮
        talkBackHandled = false; //无障碍TalkBack辅助菜单
    }

    /**
     * record the TalkBack menu services into the accessibility button targets
     *
     * @param s
     */
    private static void recordButtonTarget(String s) {
        // Only the two specially matched services are put back; any other name is ignored.
        if ("com.google.android.marvin.talkback/com.google.android.accessibility.accessibilitymenu.AccessibilityMenuService".equals(s) ||
                "com.google.android.marvin.talkback/com.google.android.accessibility.selecttospeak.SelectToSpeakService".equals(s)) {
            // The first entry is written bare and later ones after ':', giving "x:y" with no
            // leading separator.
            if (buttonTargets.length() == 0) {
                buttonTargets.append(s);
            } else {
                buttonTargets.append(":").append(s);
            }
        }
    }

    /**
     * 初始化已知服务
     */
    private static void initKnownServices() {

        // Built on first use and kept until resetState nulls it; mergeConflictServices reads it,
        // so the collect step must have run first.
        if (knownAccessibilityServices == null) {
            String services[] = {
                    //google based
                    "com.google.android.marvin.talkback/com.google.android" +
                            ".marvin.talkback.TalkBackService"
                    , "com.google.android.marvin.talkback/com.google" +
                    ".android.accessibility.accessibilitymenu.AccessibilityMenuService"
                    , "com.google.android.marvin.talkback/com.google" +
                    ".android.accessibility.selecttospeak.SelectToSpeakService"
                    , "com.google.android.marvin.talkback/com.android" +
                    ".switchaccess.SwitchAccessService"
                    //内置
                    , "com.vivo.agent" +
                    "/com.vivo.agent.executor.actor.ActorAccessibilityService"
                    , "com.vivo.vtouch" +
                    "/com.vivo.camerascan.service" +
                    ".AutoWechatService"
                    , "com.vivo" +
                    ".vhome/com.vivo.agentsdk.executor" +
                    ".actor.ActorAccessibilityService"
                    //跳过类应用
                    , "com.ksxkq.floating/com" +
                    ".ksxkq.floating.service" +
                    ".FloatMenuAdvancedAccessibilityService"
                    , "com.ksxkq" +
                    ".floating/com.ksxkq.floating.service" +
                    ".FloatMenuKeyEventAccessibilityService"
                    , "com.android.auto.skip/com.android" +
                    ".auto" +
                    ".skip.service.AutoSkipAccessibilityService"
                    , "com.self.skip/com.auto.skip.service" +
                    ".NewTiaoGuoService"
                    , "me.angeldevil.autoskip" +
                    "/me.angeldevil" +
                    ".autoskip.service" +
                    ".AutoSkipServiceWithGesture"
                    , "com.zidongdianji/com.autoclicker.clicker.accesibility.MyAccessibility"
            };
            // A TreeSet sorts the names and drops duplicates.
            knownAccessibilityServices = new TreeSet<String>(Arrays.asList(services));
        }

    }

    public static void clearConflictServices() {
        // After this, the next collect call seeds the list again from the enabled setting.
        conflictServices = null;
    }

    /**
     * 移除冲突的服务
     *
     * @param resolveInfo 当前要移除的服务
     */
    public static void removeConflictService(ResolveInfo resolveInfo) {
        if (conflictServices == null)
            conflictServices = new ArrayList<>();
        // Builds the name in the same "package/class" form the settings use, so it can match
        // entries from the collect step.
        String rawName = resolveInfo.serviceInfo.packageName + "/" + resolveInfo.serviceInfo.name;
        TreeSet<String> treeSet = new TreeSet<String>(conflictServices);
        if (treeSet.contains(rawName)) {
            VLog.d(TAG, "remove conflict service:" + rawName);
            // ArrayList.remove(Object) drops only the first matching entry.
            conflictServices.remove(rawName);
        }

    }

    /**
     * 增加冲突的服务
     *
     * @param resolveInfo 当前要增加的服务
     */
    public static void addConflictService(ResolveInfo resolveInfo) {
        if (conflictServices == null)
            conflictServices = new ArrayList<>();
        String rawName = resolveInfo.serviceInfo.packageName + "/" + resolveInfo.serviceInfo.name;
        TreeSet<String> treeSet = new TreeSet<String>(conflictServices);
        // Appends only when absent, so existing entries keep their order ahead of new ones.
        if (!treeSet.contains(rawName)) {
            VLog.d(TAG, "add conflict service:" + rawName);
            conflictServices.add(rawName);
        }

    }

    /**
     * 根据当前开启的无障碍服务更新冲突服务列表：
     * 列表未初始化时直接取当前服务；
     * 当前服务中有列表里没有的，则添加到列表中；
     * 否则列表只保留当前服务或已知服务中包含的项；
     * 当前服务为空时，列表只保留已知服务中包含的项。
     */
    public static void mergeConflictServices(String currServices) {


        if (conflictServices == null) {

            // With no list yet, the current setting's entries become the list as given.
            conflictServices = new ArrayList<>(Arrays.asList(currServices.split(":")));

        } else {

            ArrayList<String> inputList;

            if (!TextUtils.isEmpty(currServices)) {
                //若不为空，则计算交并集
                String[] list = currServices.split(":");

                inputList = new ArrayList<>(Arrays.asList(list));

                // New entries are those in the current setting but not in the list: list [a, b]
                // with "a:b:c" gives {c}, so the list becomes [a, b, c].
                TreeSet<String> diff = new TreeSet<>();
                diff.addAll(inputList);
                diff.removeAll(conflictServices);
                if (diff.size() > 0) {
                    conflictServices.addAll(diff);
                } else {
                    //只保留当前服务或已知服务中包含的项
                    TreeSet<String> intersect = new TreeSet<String>();
                    intersect.addAll(inputList);
                    intersect.addAll(knownAccessibilityServices);
                    diff.clear();
                    diff.addAll(conflictServices);
                    diff.retainAll(intersect);
                    conflictServices.clear();
                    // The list is rebuilt from a TreeSet, so its previous order is replaced by
                    // sorted order.
                    conflictServices = new ArrayList<>(diff);

                }
            } else {
                //若无障碍服务为空，则只保留已知服务
                TreeSet<String> intersect = new TreeSet<>(conflictServices);
                intersect.retainAll(knownAccessibilityServices);
                conflictServices.clear();
                conflictServices = new ArrayList<String>(intersect);
            }
        }
    }

    /**
     * 构建、并显示对话框
     *
     * @param context
     * @param list
     * @param services
     */
    private static void showConflictDialog(Context context, ArrayList<ResolveInfo> list, String services, Intent content) {
        int size = list.size();
        String strMessage = "";
        // With one conflict, its label fills both format slots of the single-service message.
        if (size == 1) {
            strMessage = context.getResources().
                    getString(R.string.dialog_message3, getAppLabel(context, list.get(0)), getAppLabel(context, list.get(0)));
        } else if (size > 1) {
            // Takes the quote marks around "%1$s" in the single-service text so the multi-service
            // list quotes each label the same way.
            String doubleQuotesBef = getQuoteBefore(context.getResources().getString(R.string.dialog_message3));
            String doubleQuotesAfter = getQuoteAfter(context.getResources().getString(R.string.dialog_message3));
            StringBuilder labels = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                // Example with quotes “ and ” and labels A and B: “A”、“B” for Chinese or Japanese,
                // otherwise “A”, “B”.
                labels.append(doubleQuotesBef).append(getAppLabel(context, list.get(i))).append(doubleQuotesAfter);
                if (i < list.size() - 1) {
                    labels.append(isSpecialComma(context) ? "\u3001" : ", ");
                }
            }
            strMessage = context
                    .getResources()
                    .getString(R.string.dialog_message4, labels.toString(), list.size());
        }
        final ContentResolver contentResolver = context.getContentResolver();
        // Dismisses and drops any earlier dialog so two conflict dialogs never stack.
        if(conflictDialog!=null){
            if(conflictDialog.isShowing()){
                conflictDialog.dismiss();
            }
            conflictDialog = null;
        }
        // The close button gets the filtered services string, resolver, context and the original
        // intent; keep-on only dismisses.
        conflictDialog = new AlertDialog.Builder(context, 51314692).setTitle(R.string.function_conflict).
                setMessage(strMessage).
                setPositiveButton(R.string.close, new EnableAccessibilityClickListener(services, contentResolver, context, content)).
                setNegativeButton(R.string.keep_on, new DismissClickListener()).create();
        // This window type lets the dialog appear from a non-activity context; it requires the
        // system alert window permission.
        conflictDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        conflictDialog.setCanceledOnTouchOutside(true);
        conflictDialog.show();
        // Dialog buttons exist only after show(), so setAllCaps has to come after it.
        conflictDialog.getButton(
                DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        conflictDialog.getButton(
                DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
    }

}
