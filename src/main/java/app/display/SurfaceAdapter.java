/*
 * Wraps an android.view.Surface built reflectively, but only when MinScreenUtil reports Jelly Bean
 * MR2 or later. On older releases each method does nothing and getSurface returns null. copyFrom
 * calls Surface.copyFrom with a SurfaceControl parameter, and release frees the surface and drops
 * the reference.
 */
package app.display;

import android.view.Surface;

import vivo.util.VLog;

public class SurfaceAdapter {

    private Object surface;
    private boolean supported;

    public SurfaceAdapter() {
        surface = null;
        supported = false;

        supported = MinScreenUtil.isJellyBeanMr2OrLater();
        if (supported) {
            surface = MinScreenUtil.createObject("android.view.Surface", new Class[0], new Object[0]);
        }
    }

    public Surface getSurface() {
        if (supported) {
            return (Surface) surface;
        }
        return null;
    }

    public void copyFrom(Object obj) {
        if (supported) {
            Class surfaceControlClass = 
                   MinScreenUtil.loadClass("android.view.SurfaceControl");
            // SurfaceControl is loaded by name so its class can serve as the copyFrom parameter
            // type; if loading fails, the copy is skipped with an error log.
            if (surfaceControlClass == null) {
                VLog.e("SurfaceAdapter", "copyForm fail");
                return;
            }

            MinScreenUtil.invokeMethod(surface, "copyFrom", new Class[]{surfaceControlClass}, 
                                        new Object[]{obj});
        }
    }

    public void release() {
        if (supported) {
            MinScreenUtil.invokeMethod(surface, "release", new Class[0], new Object[0]);
            surface = null;
        }
    }
}
