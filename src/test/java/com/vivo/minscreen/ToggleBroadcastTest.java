/*
 * Checks the show broadcast as a toggle. The first starts the service with the requested side, the
 * next closes it, and a repeat too soon after the last accepted one is ignored.
 */
package com.vivo.minscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.vivo.minscreen.service.MinScreenService;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

public class ToggleBroadcastTest extends PhoneTest {

    @Test
    public void broadcastStartsWithTheGivenSideThenCloses() {
        sendShow(new Intent().putExtra("windowPosValue", 0));
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(MinScreenService.class.getName(), started.getComponent().getClassName());
        // 9 is only a fallback; the extra is passed on as sent, and 0 puts the window on the left.
        assertEquals(0, started.getIntExtra("windowPosValue", 9));
        MinScreenService service = createStartedService();
        assertSame(service, MinScreenService.getInstance());
        assertFalse(service.isWindowOnRight());

        sendShow(null);
        assertTrue(destroyIfStopped());
        assertNull(MinScreenService.getInstance());
    }

    @Test
    public void repeatWithin300msOfTheLastAcceptedIsDropped() {
        sendShow(null);
        // With no extra, the started intent carries -1.
        assertEquals(-1, shadowOf(app).getNextStartedService().getIntExtra("windowPosValue", 9));
        idle(Duration.ofMillis(200));
        app.sendBroadcast(new Intent(SHOW));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        idle(Duration.ofMillis(200));
        // This send is 400 ms after the accepted one but 200 ms after the dropped one, so the 300
        // ms window counts from the last accepted broadcast.
        app.sendBroadcast(new Intent(SHOW));
        ShadowLooper.idleMainLooper();
        assertEquals(-1, shadowOf(app).getNextStartedService().getIntExtra("windowPosValue", 9));
    }
}
