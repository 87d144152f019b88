package com.vivo.minscreen;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import app.display.PrefsUtil;

import com.vivo.minscreen.receive.MinScreenActionReceiver;
import com.vivo.minscreen.service.MinScreenService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as on a 1080x2340 phone, and plays the host's part: broadcasts, creating the
 * service that the receiver started, destroying it once it stopped itself. The app's receivers,
 * service and views are instrumented so their wall-clock reads (debounce, move throttle, usage
 * duration) follow the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi", shadows = ShadowWallpaper.class,
        instrumentedPackages = {"com.vivo.minscreen.receive", "com.vivo.minscreen.service",
                "com.vivo.minscreen.view"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PhoneTest {
    public static final String SHOW = "android.action.multifloatingtask.showsmallwindow";
    public static final String TALKBACK =
            "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceController<MinScreenService> controller;

    /** Sends the show-small-window broadcast as the system gesture does, past the debounce. */
    protected void sendShow(Intent extras) {
        idle(Duration.ofMillis(400));
        Intent intent = extras == null ? new Intent(SHOW) : extras.setAction(SHOW);
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** Creates and starts the service that the receiver asked for, as Android would. */
    protected MinScreenService createStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return null;
        }
        controller = Robolectric.buildService(MinScreenService.class, started).create().startCommand(0, 1);
        idle(Duration.ofSeconds(2));
        return controller.get();
    }

    protected MinScreenService open() {
        sendShow(null);
        return createStartedService();
    }

    /** Destroys the service once it has stopped itself, as Android would. */
    protected boolean destroyIfStopped() {
        idle(Duration.ofSeconds(2));
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
            return true;
        }
        return false;
    }

    public static final String MAGNIFIER = "com.android.server.accessibility.MagnificationController";

    /**
     * Turns on magnification, navbar magnification and autoclick (delay 600), with magnification
     * among the button targets after "a/A" and as the shortcut target.
     */
    protected void turnOnMagnifiers() {
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putInt(resolver, "accessibility_display_magnification_enabled", 1);
        Settings.Secure.putInt(resolver, "accessibility_display_magnification_navbar_enabled", 1);
        Settings.Secure.putInt(resolver, "accessibility_autoclick_enabled", 1);
        Settings.Secure.putInt(resolver, "accessibility_autoclick_delay", 600);
        Settings.Secure.putString(resolver, "accessibility_button_targets", "a/A:" + MAGNIFIER);
        Settings.Secure.putString(resolver, "accessibility_shortcut_target_service", MAGNIFIER);
    }

    /** Installs accessibility services, given as flattened component names and labels. */
    protected void install(String... namesAndLabels) {
        List<AccessibilityServiceInfo> installed = new ArrayList<>();
        for (int i = 0; i < namesAndLabels.length; i += 2) {
            ComponentName name = ComponentName.unflattenFromString(namesAndLabels[i]);
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.serviceInfo = new ServiceInfo();
            resolveInfo.serviceInfo.packageName = name.getPackageName();
            resolveInfo.serviceInfo.name = name.getClassName();
            resolveInfo.nonLocalizedLabel = namesAndLabels[i + 1];
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            ReflectionHelpers.setField(info, "mResolveInfo", resolveInfo);
            installed.add(info);
        }
        shadowOf(app.getSystemService(AccessibilityManager.class)).setInstalledAccessibilityServiceList(installed);
    }

    protected static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Before
    public void freshState() {
        // PrefsUtil would keep an earlier test's preferences; screenshots run on the main thread.
        ReflectionHelpers.setStaticField(PrefsUtil.class, "prefs", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void closeService() {
        if (controller != null && MinScreenService.getInstance() != null) {
            controller.destroy();
        }
        ReflectionHelpers.setStaticField(MinScreenActionReceiver.class, "mShowSmallWindowTime", 0L);
    }
}
