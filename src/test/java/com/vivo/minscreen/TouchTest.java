/*
 * Helpers for input tests: show() opens the service and empties out. The touch, tap, back and
 * title-button helpers push events through the installed filter, then idle 20 ms. Whatever the
 * filter passes on collects in out, which assertSent checks within 1 px.
 */
package com.vivo.minscreen;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.vivo.minscreen.service.MinScreenService;

import java.time.Duration;
import java.util.List;

import vivo.util.FtInputFilterUtil;

/**
 * Feeds touches and keys to the installed input filter as Android's input system would.
 */
public abstract class TouchTest extends PhoneTest {
    /**
     * A static list shared by every test; show() clears it, so events from earlier tests or from
     * opening do not count.
     */
    protected static final List<InputEvent> out = FtInputFilterUtil.InputFilterListener.dispatched;
    protected MinScreenService service;
    /**
     * Set on each ACTION_DOWN and reused by every later event until the next one, pointer downs
     * included, so a gesture's events share one down time.
     */
    private long downTime;

    protected MinScreenService show() {
        service = open();
        out.clear();
        return service;
    }

    protected static void filter(InputEvent event) {
        FtInputFilterUtil.getInstalledFilter().onInputEvent(event, 0);
        idle(Duration.ofMillis(20));
    }

    /**
     * xy holds x,y pairs, one per pointer, with ids equal to their index; a trailing odd value is
     * dropped.
     */
    protected void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        filter(MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    protected void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Sends only a key down, no key up.
     */
    protected static void back() {
        filter(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Taps the title bar's button at the window's right (true) or left end, where it is drawn. */
    protected void tapTitleButton(boolean right) {
        // Needs show() first; the button is hit 60 px in from the chosen edge and 50 px below the
        // frame top.
        RectF frame = service.getOuterRect();
        tap(right ? frame.right - 60 : frame.left + 60, frame.top + 50);
    }

    /**
     * Throws ClassCastException if the event at that index is a key event.
     */
    protected static MotionEvent sent(int index) {
        return (MotionEvent) out.get(index);
    }

    protected static void assertSent(int index, int action, float x, float y) {
        MotionEvent e = sent(index);
        assertEquals(action, e.getActionMasked());
        assertEquals(x, e.getX(), 1);
        assertEquals(y, e.getY(), 1);
    }
}
