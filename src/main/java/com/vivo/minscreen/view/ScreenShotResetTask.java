/*
 * Runnable that logs and clears threePointerReady on the TraceTouchObj it was built with,
 * resetting that object's screenshot state.
 */
package com.vivo.minscreen.view;

import vivo.util.VLog;

class ScreenShotResetTask implements Runnable {
    final TraceTouchObj traceTouchObj;

    ScreenShotResetTask(TraceTouchObj traceTouchObj) {
        this.traceTouchObj = traceTouchObj;
    }

    @Override
    public void run() {
        VLog.d("TraceTouchObj|ScreenShot", "reset screenshot state!");
        traceTouchObj.threePointerReady = false;
    }
}
