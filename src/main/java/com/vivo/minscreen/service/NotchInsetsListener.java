package com.vivo.minscreen.service;

import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

import vivo.util.VLog;

class NotchInsetsListener implements View.OnApplyWindowInsetsListener {

    final MinScreenService service;

    NotchInsetsListener(MinScreenService minScreenService) {
        this.service = minScreenService;
    }


    /**
     * Insets are always returned unchanged so dispatch continues. Without a cutout or its bounding
     * rects, notchHeight keeps its earlier value. Otherwise notchHeight is the cutout's safe top
     * inset, so an 80 px inset gives notchHeight 80.
     */
    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        DisplayCutout cutout = windowInsets.getDisplayCutout();
        if (cutout == null) {
            VLog.e("MinScreenService", "cutout==null, is not notch screen");
            return windowInsets;
        }

        List<Rect> rects = cutout.getBoundingRects();
        if (rects == null || rects.size() == 0) {
            VLog.e("MinScreenService", "rects==null || rects.size()==0, is not notch screen");
            return windowInsets;
        }

        VLog.e("MinScreenService", "rect size:" + rects.size());
        service.notchHeight = cutout.getSafeInsetTop();
        VLog.d("MinScreenService", "---SafeInsetTop : " + service.notchHeight);
        return windowInsets;
    }
}
