/*
 * Opens the service with framework logs printed to standard output, taps the content centre and a
 * point left of it, and prints what reached the input pipeline. It then closes the window with a
 * second show and prints whether the service stopped.
 */
package com.vivo.minscreen;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.vivo.minscreen.service.MinScreenService;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import vivo.util.FtInputFilterUtil;

/**
 * The README's start: runs the app in its host. Not part of the default test run.
 */
public class StartLauncher extends PhoneTest {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        MinScreenService service = open();
        System.out.println("== service created: " + (service != null));
        RectF content = service.getTouchRect();
        FtInputFilterUtil.InputFilterListener filter = FtInputFilterUtil.getInstalledFilter();
        // x 20 lies left of the default right-side content rect, so this tap falls outside it.
        tap(filter, content.centerX(), content.centerY());
        tap(filter, 20, 200);
        System.out.println("== dispatched to the input pipeline: " + FtInputFilterUtil.InputFilterListener.dispatched);
        sendShow(null);
        System.out.println("== service stopped itself and destroyed: " + destroyIfStopped());
    }

    /**
     * Down and up share the down time, with the up 50 ms later; the main looper runs after each so
     * the filter's work settles.
     */
    private static void tap(FtInputFilterUtil.InputFilterListener filter, float x, float y) {
        long now = SystemClock.uptimeMillis();
        filter.onInputEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0), 0);
        ShadowLooper.idleMainLooper();
        filter.onInputEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0), 0);
        ShadowLooper.idleMainLooper();
    }
}
