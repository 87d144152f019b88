/*
 * Checks the two ways of resizing the window: the title button's edit mode, where a dragged point
 * sets the scale and a tap outside applies it, and a two-finger pinch that back applies. Touches
 * spent on editing must not reach the pipeline.
 */
package com.vivo.minscreen;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;

import app.display.StateFlags;

import org.junit.Test;

public class ResizeTest extends TouchTest {

    /**
     * Bounds of the touch node with this tag, used to find the points the edit mode draws on the
     * frame.
     */
    private Rect dot(int tag) {
        return service.getTouchRootView().findByTag(tag).bounds;
    }

    private static boolean editing() {
        return StateFlags.getInstance().isEditing();
    }

    @Test
    public void theScaleButtonEditsAndATapOutsideAppliesTheDraggedScale() {
        show();
        tapTitleButton(false);
        assertTrue(editing());
        RectF frame = service.getOuterRect();
        assertEquals(frame.centerX(), dot(10).centerX(), 1);
        assertEquals(frame.top, dot(10).centerY(), 1);
        assertEquals(frame.bottom, dot(13).centerY(), 1);
        // Dragging to y 2180 reads as scale 2; ending at 480 applies 2340/1630, about 1.436, with
        // the frame top at 480.
        touch(ACTION_DOWN, 737, 680);
        touch(ACTION_MOVE, 737, 2180);
        assertEquals(2.0, service.getScale(), 0.001);
        touch(ACTION_MOVE, 737, 480);
        touch(ACTION_UP, 737, 480);
        tap(100, 200);
        assertFalse(editing());
        assertEquals(2340 / 1630f, service.getScale(), 0.001);
        assertEquals(302, service.getOuterRect().left, 1);
        assertEquals(480, service.getOuterRect().top, 1);
        assertEquals(0, out.size());
        tap(service.getTouchRect().centerX(), service.getTouchRect().centerY());
        assertSent(0, ACTION_DOWN, 540, 1170);
        tapTitleButton(false);
        assertTrue(editing());
    }

    @Test
    public void aPinchStopsAtTheMinimumScaleAndBackAppliesIt() {
        show();
        back();
        assertEquals(KeyEvent.KEYCODE_BACK, ((KeyEvent) out.get(0)).getKeyCode());
        tapTitleButton(false);
        touch(ACTION_DOWN, 600, 1400);
        // 1 << 8 marks pointer index 1; the fingers then spread from 300 to 600 px apart, and the
        // scale is expected to stop at its minimum.
        touch(ACTION_POINTER_DOWN | (1 << 8), 600, 1400, 900, 1400);
        touch(ACTION_MOVE, 450, 1400, 1050, 1400);
        touch(ACTION_POINTER_UP | (1 << 8), 450, 1400, 1050, 1400);
        touch(ACTION_UP, 450, 1400);
        // Back applies the edit and is consumed, so out still holds only the earlier back.
        back();
        assertFalse(editing());
        assertEquals(1, out.size());
        assertEquals(service.getMinScale(), service.getScale(), 0.001);
        assertEquals(2340, service.getOuterRect().height(), 1);
    }
}
