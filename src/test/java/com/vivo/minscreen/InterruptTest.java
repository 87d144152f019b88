/*
 * Checks that an incoming call ends editing mode and an alarm ends a window move, each returning
 * the window to its normal state.
 */
package com.vivo.minscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import app.display.StateFlags;

import com.vivo.minscreen.service.MinScreenService;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;

public class InterruptTest extends RunningTest {

    @Test
    public void anIncomingCallEndsEditing() {
        MinScreenService service = open();
        // Tapping Scale enters editing, which also hides the layer.
        tap(service, "Scale");
        idle(Duration.ofSeconds(1));
        assertTrue(StateFlags.getInstance().isEditing());
        assertTrue(service.isLayerHidden());
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // An off-hook call leaves editing on; only the ringing state ends it and shows the layer
        // again.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        idle(Duration.ofMillis(100));
        assertTrue(StateFlags.getInstance().isEditing());
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        idle(Duration.ofMillis(100));
        assertFalse(StateFlags.getInstance().isEditing());
        assertFalse(service.isLayerHidden());
    }

    @Test
    public void anAlarmEndsMoving() {
        MinScreenService service = open();
        PointF title = find(service, "Title");
        float top = service.getOuterRect().top;
        // Holding 600 ms before moving makes the touch a drag, so the move 200 up suspends touches
        // and moves the window 200 up.
        touch(MotionEvent.ACTION_DOWN, title);
        idle(Duration.ofMillis(600));
        touch(MotionEvent.ACTION_MOVE, new PointF(title.x, title.y - 200));
        assertTrue(StateFlags.getInstance().isSuspended());
        assertEquals(top - 200, service.getOuterRect().top, 0);

        app.sendBroadcast(new Intent("com.cn.google.AlertClock.ALARM_ALERT_begin"));
        idle(Duration.ofMillis(100));
        assertFalse(StateFlags.getInstance().isSuspended());
        // After the alarm, the rest of the gesture is ignored: the window keeps its top and stays
        // on the right.
        touch(MotionEvent.ACTION_MOVE, new PointF(title.x, title.y - 400));
        touch(MotionEvent.ACTION_UP, new PointF(title.x, title.y - 400));
        assertEquals(top - 200, service.getOuterRect().top, 0);
        assertTrue(service.isWindowOnRight());
    }
}
