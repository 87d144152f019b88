/*
 * Drives the mini-screen service through its close paths and checks what each one leaves behind.
 * The close button animates before the service stops itself, then restores the accessibility
 * settings that showing changed, writes the state switch to 0, records one usage event and saves
 * the window side, scale and position for the next open. Broadcast closers and a second show stop
 * it with a different trigger source. A cancelled press, power-save broadcasts without entering,
 * and shutdown leave it running.
 */
package com.vivo.minscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.provider.Settings;
import android.view.MotionEvent;

import com.vivo.minscreen.service.MinScreenService;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;


import vivo.util.FtInputFilterUtil;

public class CloseTest extends RunningTest {
    /**
     * TALKBACK first, then a second component, colon-separated as enabled_accessibility_services
     * stores them; only TALKBACK is installed, so only it is removed on show.
     */
    static final String SERVICES = TALKBACK + ":x.y/x.y.Svc";

    @Test
    public void closeButtonAnimatesThenSavesAndPutsSettingsBack() {
        ContentResolver cr = app.getContentResolver();
        turnOnMagnifiers();
        Settings.Secure.putString(cr, "enabled_accessibility_services", SERVICES);
        install(TALKBACK, "TalkBack");
        sendShow(new Intent().putExtra("windowPosValue", 0));
        // The service is started only after the conflict dialog is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        MinScreenService service = createStartedService();
        // While shown, TALKBACK is gone from the enabled list, the autoclick delay is 0, the
        // magnifier is dropped from the button targets and the state switch reads 1.
        assertEquals("x.y/x.y.Svc", Settings.Secure.getString(cr, "enabled_accessibility_services"));
        assertEquals(0, Settings.Secure.getInt(cr, "accessibility_autoclick_delay", -1));
        assertEquals("a/A", Settings.Secure.getString(cr, "accessibility_button_targets"));
        assertEquals(1, Settings.System.getInt(cr, "minscreen_state_switch", -1));
        assertEquals(1, views().size());

        // Paused so the close animation advances only through the frames calls, which lets the
        // test see the service still running part way through.
        ShadowChoreographer.setPaused(true);
        tap(service, "Min");
        assertTrue(service.isClosing());
        frames(200);
        assertFalse(shadowOf(service).isStoppedBySelf());
        frames(400);
        assertTrue(destroyIfStopped());

        assertTrue(views().isEmpty());
        assertNull(FtInputFilterUtil.getInstalledFilter());
        assertEquals(1, Settings.Secure.getInt(cr, "accessibility_display_magnification_enabled", -1));
        assertEquals(1, Settings.Secure.getInt(cr, "accessibility_display_magnification_navbar_enabled", -1));
        assertEquals(1, Settings.Secure.getInt(cr, "accessibility_autoclick_enabled", -1));
        assertEquals(600, Settings.Secure.getInt(cr, "accessibility_autoclick_delay", -1));
        assertEquals("a/A:" + MAGNIFIER, Settings.Secure.getString(cr, "accessibility_button_targets"));
        assertEquals(MAGNIFIER, Settings.Secure.getString(cr, "accessibility_shortcut_target_service"));
        assertEquals(SERVICES, Settings.Secure.getString(cr, "enabled_accessibility_services"));
        assertEquals(0, Settings.System.getInt(cr, "minscreen_state_switch", -1));
        // Exactly one usage event; its duration is at least 2000 because createStartedService
        // advanced the looper clock 2 seconds after the start.
        assertEquals(1, EventTransferProxy.events.size());
        EventTransferProxy.Event event = EventTransferProxy.events.get(0);
        assertEquals("A430", event.moduleId);
        assertEquals("1", event.params.get("trig_src"));
        assertTrue(Long.parseLong(event.params.get("duration")) >= 2000);

        SharedPreferences prefs = app.getSharedPreferences("min_screen", 0);
        // The window was opened with windowPosValue 0, so the saved side is left (false), and the
        // saved scale must exceed 1.
        assertFalse(prefs.getBoolean("last_min_window_postion", true));
        assertFalse(prefs.getBoolean("first_load_min_screen", true));
        float scale = prefs.getFloat("min_screen_scale", 0);
        assertTrue(scale > 1);
        // With no services installed, the reopen raises no conflict dialog, so open() starts the
        // service directly.
        install();
        service = open();
        // The reopened window takes back the saved left side, the saved scale and the left y
        // position.
        assertFalse(service.isWindowOnRight());
        assertEquals(scale, service.getScale(), 0);
        assertEquals(prefs.getInt("left_history_position_y", -1), (int) service.getOuterRect().top);
    }

    @Test
    public void aCancelledPressOnTheCloseButtonKeepsTheWindow() {
        MinScreenService service = open();
        PointF p = find(service, "Min");
        // A cancel after the down must not count as a press on the close button.
        touch(MotionEvent.ACTION_DOWN, p);
        touch(MotionEvent.ACTION_CANCEL, p);
        assertFalse(service.isClosing());
        assertFalse(destroyIfStopped());
    }

    @Test
    public void systemEventsAndToggleClose() {
        // With the power-save property true, both power-save broadcasts below close the service.
        ShadowSystemProperties.override("sys.super_power_save", "true");
        Intent[] closers = {
                new Intent(SHOW), new Intent("com.vivo.minscreen.action.CLOSE_MINSCREEN"),
                new Intent(Intent.ACTION_USER_SWITCHED), new Intent("intent.action.super_power_save"),
                new Intent("intent.action.super_power_save_send").putExtra("sps_action", "entered"),
                new Intent("com.vivo.pem.setres")};
        for (Intent closer : closers) {
            assertNotNull(open());
            // A show while the service is already open closes it; sendShow idles 400 ms first so
            // the show gets past the receiver's debounce.
            if (SHOW.equals(closer.getAction())) {
                sendShow(null);
            } else {
                app.sendBroadcast(closer);
            }
            assertTrue(closer.getAction(), destroyIfStopped());
            assertNull(MinScreenService.getInstance());
            assertTrue(views().isEmpty());
            // Every closer here reports trigger source "2", unlike the "1" of the close button.
            assertEquals("2", EventTransferProxy.events.get(EventTransferProxy.events.size() - 1).params.get("trig_src"));
        }
        assertEquals(closers.length, EventTransferProxy.events.size());
    }

    @Test
    public void powerSaveNotEnteredKeepsRunningAndShutdownWritesStateZero() {
        // With the property false, no power-save broadcast may stop the service, whether
        // sps_action is missing or "exited".
        ShadowSystemProperties.override("sys.super_power_save", "false");
        MinScreenService service = open();
        app.sendBroadcast(new Intent("intent.action.super_power_save"));
        app.sendBroadcast(new Intent("intent.action.super_power_save_send"));
        app.sendBroadcast(new Intent("intent.action.super_power_save_send").putExtra("sps_action", "exited"));
        assertFalse(destroyIfStopped());
        assertFalse(service.isClosing());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "minscreen_state_switch", -1));

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // The main looper is idled so the queued shutdown broadcast is handled before the setting
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "minscreen_state_switch", -1));
    }
}
