/*
 * Adds a second small display with id 4096 and a MultiDisplayManager whose focused display the
 * test sets. Focus moving to the small display closes the mini screen without a restart. Focus
 * returning to display 0 starts it again on its saved side, but not while the keyguard is locked
 * or showing, and only once. DisplayUtils static state is reset before and after each test so
 * focus and close flags do not leak between tests.
 */
package com.vivo.minscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.SystemServiceRegistry;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.multidisplay.MultiDisplayManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;

import com.vivo.minscreen.service.MinScreenService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import app.display.DisplayUtils;
import vivo.util.FtInputFilterUtil;

public class MultiDisplayTest extends PhoneTest {
    private static final int SMALL = 4096;
    private final MultiDisplayManager multiDisplay = new MultiDisplayManager();

    /**
     * The registry map lets getSystemService(MultiDisplayManager.class) resolve to the name under
     * which the shadow application returns multiDisplay.
     */
    private static Map<Class<?>, String> serviceNames() {
        return ReflectionHelpers.getStaticField(SystemServiceRegistry.class, "SYSTEM_SERVICE_NAMES");
    }

    private static void resetDisplayUtils() {
        ReflectionHelpers.setStaticField(DisplayUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(DisplayUtils.class, "focusedDisplayId", 0);
        DisplayUtils.hasCloseForDisplay = false;
    }

    @Before
    public void twoDisplays() {
        resetDisplayUtils();
        serviceNames().put(MultiDisplayManager.class, "multidisplay");
        shadowOf(app).setSystemService("multidisplay", multiDisplay);
        addSmallDisplay();
    }

    private void addSmallDisplay() {
        // Sets the shadow display manager's next id so the added display gets SMALL, which the
        // assert confirms; the display starts in the off state.
        Object proxy = ReflectionHelpers.getField(Shadow.extract(DisplayManagerGlobal.getInstance()), "mDm");
        ReflectionHelpers.setField(proxy, "nextDisplayId", SMALL);
        assertEquals(SMALL, ShadowDisplayManager.addDisplay("w200dp-h200dp"));
        shadowOf(smallDisplay()).setState(Display.STATE_OFF);
    }

    @After
    public void oneDisplay() {
        serviceNames().remove(MultiDisplayManager.class);
        shadowOf(app).removeSystemService("multidisplay");
        resetDisplayUtils();
    }

    private Display smallDisplay() {
        return app.getSystemService(DisplayManager.class).getDisplay(SMALL);
    }

    private void focus(int displayId) {
        multiDisplay.setFocusedDisplayId(displayId);
        // The small display is on only while it holds focus, and the looper is idled so the app
        // handles the change.
        shadowOf(smallDisplay()).setState(displayId == SMALL ? Display.STATE_ON : Display.STATE_OFF);
        ShadowLooper.idleMainLooper();
    }

    private void openOnLeftThenFocusSmallDisplay() {
        sendShow(new Intent().putExtra("windowPosValue", 0));
        createStartedService();
        focus(SMALL);
        assertTrue(destroyIfStopped());
        // Closing because of the other display must not ask for a new start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void focusOnTheSmallDisplayClosesAndFocusBackReopensOnTheSavedSide() {
        openOnLeftThenFocusSmallDisplay();
        focus(0);
        // Peek leaves the intent in place for createStartedService to take; the saved left side
        // comes back as windowPosValue 0.
        Intent reopen = shadowOf(app).peekNextStartedService();
        assertEquals(0, reopen.getIntExtra("windowPosValue", -1));
        MinScreenService service = createStartedService();
        // The center is left of 540, half the 1080 width, so the window opened on the left.
        assertTrue(service.getTouchRect().centerX() < 540);
    }

    @Test
    public void whileTheSmallDisplayHasFocusAnotherFilterStaysEvenAfterThatDisplayCameBack() {
        open();
        ShadowDisplayManager.removeDisplay(SMALL);
        addSmallDisplay();
        ShadowLooper.idleMainLooper();
        // Focus moves to the re-added small display without the focus() helper, so no state change
        // or idle follows it.
        multiDisplay.setFocusedDisplayId(SMALL);
        FtInputFilterUtil.InputFilterListener other = new FtInputFilterUtil.InputFilterListener();
        new FtInputFilterUtil(app, Looper.getMainLooper()).setInputFilter(other);
        Settings.Global.putInt(app.getContentResolver(), "accessibility_input_filter_enabled", 1);
        ShadowLooper.idleMainLooper();
        // With the small display focused, the app does not put its own filter back over the other
        // one.
        assertSame(other, FtInputFilterUtil.getInstalledFilter());
    }

    @Test
    public void keyguardHiddenReopensOnce() {
        openOnLeftThenFocusSmallDisplay();
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        focus(0);
        assertNull("locked: no reopen", shadowOf(app).getNextStartedService());
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        Intent keyguard = new Intent("com.vivo.action.KEYGUARD_STATE_CHANGED");
        app.sendBroadcast(keyguard.putExtra("showing", true));
        ShadowLooper.idleMainLooper();
        assertNull("still showing: no reopen", shadowOf(app).getNextStartedService());
        // putExtra changes the same Intent, so both broadcasts below carry showing false, yet only
        // one start follows.
        app.sendBroadcast(keyguard.putExtra("showing", false));
        app.sendBroadcast(keyguard);
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("windowPosValue", -1));
        assertNull("only once", shadowOf(app).getNextStartedService());
    }
}
