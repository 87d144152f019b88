/*
 * Checks how touches in and around the window map to full-screen points in the pipeline.
 */
package com.vivo.minscreen;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;

public class TouchMappingTest extends TouchTest {

    @Test
    public void tapsInTheWindowReachThePipelineAtFullScreenPoints() {
        RectF content = show().getTouchRect();
        tap(content.left, content.top);
        tap(content.centerX(), content.centerY());
        tap(content.centerX(), content.top - 2);
        tap(content.centerX(), content.bottom + 2);
        tap(service.getOuterRect().right - 1, content.centerY());
        // All five taps pass both their down and up, the border band taps included.
        assertEquals(10, out.size());
        // The content's top-left corner maps to the screen origin, and its centre to (540,1170).
        assertSent(0, ACTION_DOWN, 0, 0);
        assertSent(1, ACTION_UP, 0, 0);
        assertSent(2, ACTION_DOWN, 540, 1170);
        // the bands beyond the content reach the screen's edges
        assertTrue(sent(4).getY() < 10);
        assertTrue(sent(6).getY() > 2330);
        assertEquals(1079, sent(8).getX(), 1);
    }

    @Test
    public void touchesOutsideAreTracedAndOnlyTheirPartInsideIsPassedOn() {
        RectF content = show().getTouchRect();
        // A tap wholly outside the content sends nothing.
        tap(100, 1500);
        assertEquals(0, out.size());
        touch(ACTION_DOWN, 100, 1500);
        // A gesture starting outside is sent only from its first point inside, which becomes the
        // down. Leaving again sends an up pinned at x 0, and the final up outside adds nothing. At
        // the default 18/11 scale, 100 px in the window is about 164 screen px.
        touch(ACTION_MOVE, content.left + 100, content.top + 100);
        touch(ACTION_MOVE, content.left + 200, content.top + 100);
        touch(ACTION_MOVE, 100, content.top + 100);
        touch(ACTION_UP, 100, content.top + 100);
        assertEquals(3, out.size());
        float scale = service.getScale();
        assertSent(0, ACTION_DOWN, 100 * scale, 100 * scale);
        assertSent(1, ACTION_MOVE, 200 * scale, 100 * scale);
        assertSent(2, ACTION_UP, 0, 100 * scale);
    }
}
