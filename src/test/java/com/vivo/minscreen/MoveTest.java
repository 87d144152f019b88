/*
 * Checks dragging the window by its title on a 1080x2340 screen: a drag needs a long press, is
 * clamped to the screen, picks the side from the window's center, and saves the left position on
 * close.
 */
package com.vivo.minscreen;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Vibrator;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

public class MoveTest extends TouchTest {

    /**
     * Presses at the frame's center, 50 px below its top, optionally holds 600 ms, then moves in
     * steps of at most 50 px; dx -250 and dy -200 give 5 moves of -50 and -40.
     */
    private void drag(float dx, float dy, boolean longPress) {
        RectF frame = service.getOuterRect();
        float x = frame.centerX();
        float y = frame.top + 50;
        touch(ACTION_DOWN, x, y);
        if (longPress) {
            idle(Duration.ofMillis(600));
        }
        // The cast applies before the integer division, so a drag under 50 px gives no moves, only
        // the up.
        int steps = (int) Math.max(Math.abs(dx), Math.abs(dy)) / 50;
        for (int i = 1; i <= steps; i++) {
            touch(ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
        }
        touch(ACTION_UP, x + dx, y + dy);
    }

    private boolean vibrated() {
        // True only when the vibration lasted 60 ms.
        return shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds() == 60;
    }

    @Test
    public void longPressOnTheTitleDragsTheWindowToTheNearerSideSavedOnClose() {
        show();
        drag(-250, -200, true);
        assertTrue(vibrated());
        // From the start frame 394, 680, 1080, 2340, the drag moves the window by -250 and -200;
        // its center x of 487 is below 540, so it goes to the left side.
        assertEquals(new RectF(144, 480, 830, 2140), service.getOuterRect());
        assertFalse(service.isWindowOnRight());
        assertEquals(0, out.size());
        tapTitleButton(false);
        assertTrue(destroyIfStopped());
        SharedPreferences prefs = app.getSharedPreferences("min_screen", 0);
        assertFalse(prefs.getBoolean("last_min_window_postion", true));
        assertEquals(144, prefs.getInt("left_history_position_x", -1));
        assertEquals(480, prefs.getInt("left_history_position_y", -1));
    }

    @Test
    public void aDragIsClampedToTheScreenAndNeedsTheLongPress() {
        show();
        // Without the long press the window stays at left 394.
        drag(-300, -100, false);
        assertEquals(394, service.getOuterRect().left, 0);
        drag(-900, -1000, true);
        assertEquals(new RectF(0, 0, 686, 1660), service.getOuterRect());
        assertFalse(service.isWindowOnRight());
        // Clamped back to the bottom and right edges, which gives the start frame.
        drag(600, 1000, true);
        assertEquals(new RectF(394, 680, 1080, 2340), service.getOuterRect());
        assertTrue(service.isWindowOnRight());
    }

    @Test
    public void aLinearMotorVibratesOnlyWhenHapticFeedbackIsOn() {
        ShadowSystemProperties.override("persist.vivo.support.lra", "1");
        show();
        drag(0, -100, true);
        assertFalse(vibrated());
        // The window moved from 680 to 580, yet the linear motor stays still while haptic feedback
        // is off.
        assertEquals(580, service.getOuterRect().top, 0);
        Settings.System.putInt(app.getContentResolver(), "haptic_feedback_enabled", 1);
        idle(Duration.ofMillis(100));
        drag(0, -100, true);
        assertTrue(vibrated());
    }
}
