/*
 * On long press, vibrates for 60 ms unless the device has a linear motor with haptics off, asks
 * the service for a snapshot, then sets isDocked, which lets DragTouchListener move the window.
 */
package com.vivo.minscreen.view;

import android.content.Context;
import android.os.Vibrator;

import app.display.MinScreenUtil;

class LongPressVibrator implements TouchNode.LongPressListener {
    final FloatWindowView owner;
    LongPressVibrator(FloatWindowView owner) {
        this.owner = owner;
    }
    @Override
    public void onLongPress(TouchNode item) {
        if (!MinScreenUtil.hasLinearMotor() || owner.service.isHapticEnabled()) {
            Vibrator vibrator = (Vibrator)owner.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(60L);
        }
        owner.service.takeSnapshot(null);
        owner.isDocked = true;
    }
}
