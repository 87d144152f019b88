package com.vivo.minscreen;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.minscreen.service.MinScreenService;
import com.vivo.minscreen.view.TouchNode;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import vivo.util.FtInputFilterUtil;

/**
 * The running mini screen and the system events it follows.
 */
public abstract class RunningTest extends PhoneTest {

    @Before
    @After
    public void clearEvents() {
        EventTransferProxy.events.clear();
    }

    /** The views the app has added to the window manager. */
    List<View> views() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /** Runs animation frames for the given time; once paused, frames wait for the clock. */
    static void frames(int millis) {
        for (int t = 0; t < millis; t += 16) {
            idle(Duration.ofMillis(16));
        }
    }

    static void touch(int action, PointF p) {
        long now = SystemClock.uptimeMillis();
        FtInputFilterUtil.getInstalledFilter().onInputEvent(MotionEvent.obtain(now, now, action, p.x, p.y, 0), 0);
        idle(Duration.ofMillis(20));
    }

    /** Taps the frame's touch node with the given name through the installed input filter. */
    static void tap(MinScreenService service, String name) {
        PointF p = find(service, name);
        touch(MotionEvent.ACTION_DOWN, p);
        touch(MotionEvent.ACTION_UP, p);
    }

    static PointF find(MinScreenService service, String name) {
        RectF o = service.getOuterRect();
        for (float y = o.top + 2; y < o.bottom; y += 6) {
            for (float x = o.left + 2; x < o.right; x += 6) {
                TouchNode node = service.getTouchRootView().hitTest(x, y, false);
                if (node != null && name.equals(node.name)) {
                    return new PointF(x, y);
                }
            }
        }
        assertNotNull(name, null);
        return null;
    }
}
