/*
 * Runs service actions on this handler's thread, chosen by message code. The actions are: hide the
 * layer and run an optional follow-up, show the small screen with its input filter, reload
 * settings, show the large surface with the wallpaper, or call coverHolster.
 */
package com.vivo.minscreen.service;

import android.os.Handler;
import android.os.Message;

import app.display.MinScreenUtil;

class MinScreenHandler extends Handler {
    final MinScreenService service;

    MinScreenHandler(MinScreenService minScreenService) {
        this.service = minScreenService;
    }

    @Override // android.os.Handler
    public void handleMessage(Message message) {
        switch (message.what) {
            case 256:
                this.service.log("HIDEN_LAYER");
                // While the service is closing, the layer is not hidden and the follow-up runnable
                // is not run.
                if (this.service.isClosing()) {
                    return;
                }
                this.service.hideMinLayer();
                // The flag is set before the callback runs, so the callback already sees the
                // view following the drag.
                this.service.movingUp = true;
                // obj may hold a Runnable that runs right after the hide; a null obj is allowed.
                Runnable runnable = (Runnable) message.obj;
                if (runnable != null) {
                    runnable.run();
                    break;
                }
                break;
            case 260:
                this.service.log("SHOW_MIN_SCREEN");
                // The input filter is set before the screen is shown.
                this.service.setInputFilter();
                this.service.showMinScreen();
                break;
            case 261:
                this.service.log("NOTIFY_SETTING_CHANAGE");
                this.service.updateSettings(true);
                break;
            case 262:
                this.service.log("NOTIFY_SHOW_LAYER");
                // If surfaceManager is null, the message is ignored.
                if (this.service.surfaceManager != null) {
                    this.service.surfaceManager.showLargeSurface(this.service.getWallpaperDrawable(), true);
                    break;
                }
                break;
            case 263:
                MinScreenUtil.coverHolster();
                break;
        }
        super.handleMessage(message);
    }
}
