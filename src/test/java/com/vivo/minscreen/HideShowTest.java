/*
 * Checks that screen-off, lock and cover broadcasts hide the open window and remove its input
 * filter, and that it comes back only when the matching unlock arrives, with the same filter
 * object reinstalled. Hiding does not stop the service, and a close broadcast still stops it while
 * hidden.
 */
package com.vivo.minscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;

import com.vivo.minscreen.service.MinScreenService;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import vivo.util.FtInputFilterUtil;

public class HideShowTest extends RunningTest {
    private static final String KEYGUARD = "com.vivo.action.KEYGUARD_STATE_CHANGED";
    private MinScreenService service;
    private FtInputFilterUtil.InputFilterListener filter;

    @Before
    public void show() {
        service = open();
        filter = FtInputFilterUtil.getInstalledFilter();
    }

    /**
     * Idles a second after each broadcast so any work the broadcast queues has run before the
     * asserts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle(Duration.ofSeconds(1));
    }

    /**
     * Hidden means both service flags set, no window views and no installed input filter; the
     * message names the step that failed.
     */
    private void assertHidden(String after) {
        assertTrue(after, service.isHidden());
        assertTrue(after, service.isLayerHidden());
        assertTrue(after, views().isEmpty());
        assertNull(after, FtInputFilterUtil.getInstalledFilter());
    }

    private void assertShown(String after) {
        assertFalse(after, service.isHidden());
        assertFalse(after, service.isLayerHidden());
        assertEquals(after, 1, views().size());
        // The listener captured at open must be reinstalled, not replaced by a new one.
        assertSame(after, filter, FtInputFilterUtil.getInstalledFilter());
    }

    @Test
    public void screenOffHidesAndScreenOnShowsAgain() {
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertHidden("screen off");
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertShown("screen on");
        assertFalse(destroyIfStopped());
    }

    @Test
    public void lockAndHolsterWaitForUnlock() {
        send(new Intent("com.android.action.BBK_LOCK_SCREEN"));
        assertHidden("bbk lock");
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Screen on while the keyguard is locked keeps the window hidden until user present.
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertHidden("screen on, locked");
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertShown("user present");

        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // A keyguard change without the showing extra keeps it hidden; only showing false brings
        // it back.
        send(new Intent(KEYGUARD));
        assertHidden("keyguard change without showing");
        send(new Intent(KEYGUARD).putExtra("showing", false));
        assertShown("keyguard hidden");

        send(new Intent("com.android.service.hallobserver.lock"));
        assertHidden("hall lock");
        // While the hall lock holds, screen on does not show the window.
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertHidden("screen on, covered");
        send(new Intent("com.android.service.hallobserver.unlock"));
        assertShown("hall unlock");
    }

    @Test
    public void aHiddenMiniScreenStillCloses() {
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // A user switch closes the service even while it is hidden.
        send(new Intent(Intent.ACTION_USER_SWITCHED));
        assertTrue(destroyIfStopped());
        assertTrue(views().isEmpty());
    }
}
