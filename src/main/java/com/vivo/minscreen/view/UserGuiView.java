/*
 * Layout that keeps a service reference set from outside and, on each configuration change, reads
 * the default display's real size into displaySize.
 */
package com.vivo.minscreen.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.util.AttributeSet;
import android.view.Display;
import android.widget.RelativeLayout;

import com.vivo.minscreen.service.MinScreenService;

import vivo.util.VLog;

public class UserGuiView extends RelativeLayout {
    private Display display;
    private DisplayManager displayManager;
    private Point displaySize = new Point();
    private MinScreenService service;

    public UserGuiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The display manager is fetched once here; onConfigurationChanged relies on it being
        // non-null.
        displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public MinScreenService getMinScreenService() {
        return this.service;
    }

    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        VLog.d("UserGuiView", " onConfigurationChanged ");
        // The display is looked up again on every configuration change rather than once, and
        // getRealSize overwrites the same Point in place.
        display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        display.getRealSize(displaySize);
    }

    public void setMinScreenService(MinScreenService service) {
        this.service = service;
    }
}
