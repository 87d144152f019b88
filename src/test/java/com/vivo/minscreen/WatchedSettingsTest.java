/*
 * Robolectric tests check that the running MinScreenService reacts to the system settings it
 * watches. Turning on magnification or autoclick closes it, and turning on TalkBack next to
 * another accessibility service brings up a conflict dialog. Another input filter taking over gets
 * ours reinstalled and one fault event recorded, and haptic and smart-key switches are followed
 * live. Each settings write is followed by idling the main looper, so the service's observers run
 * before anything is asserted.
 */
package com.vivo.minscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.vivo.minscreen.service.MinScreenService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.eventreport.EventReporter;
import vivo.app.epm.ExceptionPolicyManager;
import vivo.util.FtInputFilterUtil;

public class WatchedSettingsTest extends PhoneTest {
    private static final String OTHER = "com.example.reader/com.example.reader.ReaderService";
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Idles the main looper after the write so that settings observers posted there have run
     * before the caller asserts.
     */
    private void putSecure(String name, int value) {
        Settings.Secure.putInt(cr, name, value);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the conflict dialog shown after TalkBack is enabled next to OTHER, once the service
     * has already removed TalkBack and left only OTHER enabled.
     */
    private AlertDialog conflictDialogAfterTurningOnTalkBack() {
        install(TALKBACK, "TalkBack");
        open();
        // The enabled-services setting is a colon-separated list of component names.
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, TALKBACK + ":" + OTHER);
        ShadowLooper.idleMainLooper();
        assertEquals(OTHER, Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void magnificationTurnedOnCloses() {
        open();
        putSecure("accessibility_display_magnification_enabled", 1);
        assertTrue(destroyIfStopped());
    }

    @Test
    public void navbarMagnificationOrAutoclickTurnedOnCloses() {
        // The flag is already 1 before open(), so the change the service itself makes after
        // opening must not close it; writing 1 again afterwards must.
        putSecure("accessibility_display_magnification_navbar_enabled", 1);
        open();
        assertFalse("its own switch-off does not close", destroyIfStopped());
        putSecure("accessibility_display_magnification_navbar_enabled", 1);
        assertTrue(destroyIfStopped());
        // After closing for magnification the filter stays installed, whereas closing for
        // autoclick leaves none.
        assertNotNull("magnification keeps the filter", FtInputFilterUtil.getInstalledFilter());

        open();
        putSecure("accessibility_autoclick_enabled", 1);
        assertTrue(destroyIfStopped());
        assertNull(FtInputFilterUtil.getInstalledFilter());
    }

    @Test
    public void conflictingServiceKeptOnIsNotRestored() {
        AlertDialog dialog = conflictDialogAfterTurningOnTalkBack();
        // The negative button keeps the service open. The next show request then ends with it
        // stopped, and TalkBack is not put back into the enabled list.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(destroyIfStopped());
        sendShow(null);
        assertTrue(destroyIfStopped());
        assertEquals(OTHER, Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }

    @Test
    public void closeInTheConflictDialogClosesAndRestoresTheService() {
        AlertDialog dialog = conflictDialogAfterTurningOnTalkBack();
        // The positive button closes the service and writes TalkBack back, so the list holds both
        // components.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(destroyIfStopped());
        String restored = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        assertTrue(restored, restored.contains(TALKBACK) && restored.contains(OTHER));
    }

    @Test
    public void anotherInputFilterTakingOverReinstallsOursAndReports() {
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, OTHER);
        open();
        FtInputFilterUtil.InputFilterListener ours = FtInputFilterUtil.getInstalledFilter();
        // A second instance installs a new listener into the single shared filter slot, replacing
        // ours as another filter would.
        new FtInputFilterUtil(app, Looper.getMainLooper()).setInputFilter(new FtInputFilterUtil.InputFilterListener());
        // Cleared so that only the event caused by the takeover is counted.
        ExceptionPolicyManager.recorded.clear();
        // Writing this global flag is what prompts the service to check the filter and reinstall
        // its own.
        Settings.Global.putInt(cr, "accessibility_input_filter_enabled", 1);
        ShadowLooper.idleMainLooper();
        assertSame(ours, FtInputFilterUtil.getInstalledFilter());
        // The report is posted to EventReporter's worker thread, so that looper must be idled
        // before the record exists.
        Handler worker = ReflectionHelpers.getStaticField(EventReporter.class, "workerHandler");
        shadowOf(worker.getLooper()).idle();
        assertEquals(1, ExceptionPolicyManager.recorded.size());
        ExceptionPolicyManager.Record record = ExceptionPolicyManager.recorded.get(0);
        assertEquals(10085, record.eventId);
        assertEquals("10085_2", record.values.getAsString("subtype"));
        assertEquals(OTHER, record.values.getAsString("data1"));
    }

    @Test
    public void hapticAndSmartKeySettingsAreFollowed() {
        MinScreenService service = open();
        // With a fresh settings store, both switches start off.
        assertFalse(service.isHapticEnabled() || service.isThreePointerEnabled());
        // Both values are written before a single idle, so one drain delivers both changes.
        Settings.System.putInt(cr, "haptic_feedback_enabled", 1);
        Settings.System.putInt(cr, "smartkey_shot_switch", 1);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isHapticEnabled() && service.isThreePointerEnabled());
        Settings.System.putInt(cr, "smartkey_shot_switch", 0);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isHapticEnabled() && !service.isThreePointerEnabled());
    }
}
