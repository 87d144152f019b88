package com.vivo.minscreen.service;

import android.util.DisplayMetrics;

class DisplayChangeChecker implements Runnable {
    final MinScreenService service;

    DisplayChangeChecker(MinScreenService minScreenService) {
        this.service = minScreenService;
    }

    @Override // java.lang.Runnable
    public void run() {
        int oldRotation = this.service.getRotation();
        int newRotation = this.service.getDisplayRotation();
        this.service.log("oldDisplayRotation=" + oldRotation);
        this.service.log("newDisplayRotation=" + newRotation);
        // A rotation change and a dpi change each call onChangeOrientation, so both changing at
        // once calls it twice. screenDensityDpi is not updated here.
        if (oldRotation != newRotation) {
            this.service.onChangeOrientation(newRotation);
        }
        DisplayMetrics displayMetrics = this.service.getResources().getDisplayMetrics();
        if (displayMetrics.densityDpi != this.service.screenDensityDpi) {
            this.service.log("dpi changed: oldDpi=" + this.service.screenDensityDpi + ",newDpi=" + displayMetrics.densityDpi);
            this.service.onChangeOrientation(newRotation);
        }
    }
}
