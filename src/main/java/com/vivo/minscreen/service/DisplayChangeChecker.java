package com.vivo.minscreen.service;

import android.util.DisplayMetrics;

class DisplayChangeChecker implements Runnable {
    final MinScreenService service;

    DisplayChangeChecker(MinScreenService minScreenService) {
        this.service = minScreenService;
    }

    @Override // java.lang.Runnable
    public void run() {
        int oldRotation = this.service.getDisplayRotation();
        int newRotation = this.service.queryDisplayRotation();
        MinScreenService.access$800(this.service, "oldDisplayRotation=" + oldRotation);
        MinScreenService.access$800(this.service, "newDisplayRotation=" + newRotation);
        // A rotation change and a dpi change each call onDisplayChanged, so both changing at once
        // calls it twice. densityDpi is not updated here.
        if (oldRotation != newRotation) {
            this.service.onDisplayChanged(newRotation);
        }
        DisplayMetrics displayMetrics = this.service.getResources().getDisplayMetrics();
        if (displayMetrics.densityDpi != this.service.densityDpi) {
            MinScreenService minScreenService = this.service;
            MinScreenService.access$800(minScreenService, "dpi changed: oldDpi=" + this.service.densityDpi + ",newDpi=" + displayMetrics.densityDpi);
            this.service.onDisplayChanged(newRotation);
        }
    }
}
