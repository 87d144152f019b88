/*
 * Checks the cases where a show request does not start the window: screen off, keyguard locked,
 * edge gestures enabled, a foldable on its primary display, and a service started while the
 * display is rotated. Each refusal is expected to record an event under subtype 10085_1 with its
 * own reason. The reasons are read back from ExceptionPolicyManager.recorded after the reporter's
 * worker thread has been drained.
 */
package com.vivo.minscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.display.DisplayManagerGlobal;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.FtDeviceInfo;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.Surface;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.eventreport.EventReporter;
import vivo.app.epm.ExceptionPolicyManager;

@Config(shadows = StartRefusalTest.NullTextToast.class)
public class StartRefusalTest extends PhoneTest {

    @Before
    public void clearReports() {
        // Records from earlier tests are drained and cleared, so reasons() sees only this test's.
        drainReporter();
        ExceptionPolicyManager.recorded.clear();
    }

    @After
    public void plainPhone() {
        // deviceType is static, so it is put back for later tests.
        FtDeviceInfo.deviceType = "phone";
    }

    @Test
    public void screenOffThenKeyguardThenEdgeGestureRefuseWithOwnReason() {
        Settings.Secure.putInt(app.getContentResolver(), "vivo_interaction_gesture_enabled", 1);
        sendShow(null);
        assertEquals(app.getString(R.string.edit_screen_edge_gesture), ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        sendShow(null);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // Each send adds one condition and reports that one. So when all three hold, screen-off
        // wins over keyguard, and keyguard over edge gesture.
        sendShow(null);

        assertNull(shadowOf(app).getNextStartedService());
        // Only one toast is counted across the three refusals.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(List.of("10085_1_4", "10085_1_3", "10085_1_2"), reasons());
    }

    @Test
    public void foldableStartsOnlyOnItsSecondaryDisplay() {
        FtDeviceInfo.deviceType = "foldable";
        sendShow(null);
        assertEquals(app.getString(R.string.foldable_tips), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Giving the default display a secondary unique id lets the next request start the
        // service.
        DisplayInfo info = new DisplayInfo();
        ShadowDisplay.getDefaultDisplay().getDisplayInfo(info);
        info.uniqueId = "local:secondary";
        // changeDisplay is reached by reflection on the DisplayManagerGlobal shadow, so the
        // display reports the new id.
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ReflectionHelpers.ClassParameter.from(int.class, Display.DEFAULT_DISPLAY),
                ReflectionHelpers.ClassParameter.from(DisplayInfo.class, info));
        sendShow(null);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceStartedOutsideRotation0StopsItself() {
        // Rotation 90 is set before the service is created, so it starts outside rotation 0 and
        // must remove its window and stop.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        open();
        assertTrue(destroyIfStopped());
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(wm.getViews().isEmpty());
        assertTrue(reasons().contains("10085_1_1"));
    }

    /** Host: Robolectric's Toast shadow throws on the null text that Android accepts (set later by setText). */
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Null text becomes an empty string before the stock shadow sees it.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    /** The reasons recorded by the FFPM stand-in, once the reporter's worker has run. */
    private static List<String> reasons() {
        // The reporter posts records on its worker thread, so they appear only after its looper
        // idles.
        drainReporter();
        List<String> reasons = new ArrayList<>();
        for (ExceptionPolicyManager.Record record : ExceptionPolicyManager.recorded) {
            assertEquals("10085_1", record.values.getAsString("subtype"));
            reasons.add(record.values.getAsString("reason"));
        }
        return reasons;
    }

    private static void drainReporter() {
        // Private static field read by reflection; while it is null the reporter has no worker and
        // there is nothing to drain.
        HandlerThread worker = ReflectionHelpers.getStaticField(EventReporter.class, "workerThread");
        if (worker != null) {
            shadowOf(worker.getLooper()).idle();
        }
    }
}
