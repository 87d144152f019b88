/*
 * Moves the floating window by finger drag, but only after a long press has set the owner's
 * isDocked flag. A down event records the position and clears isDocked and the title highlight.
 * Move events are throttled through the static lastUpdateTime shared on FloatWindowView; during a
 * drag they suspend the state flags once, highlight the title and pass the delta to the service.
 * Up or cancel ends a drag with onMoveUp and unsuspends.
 */
package com.vivo.minscreen.view;

import android.view.MotionEvent;

import app.display.StateFlags;

class DragTouchListener implements TouchNode.TouchListener {
    StateFlags stateFlags;
    final FloatWindowView owner;
    private float lastX;
    private float lastY;

    DragTouchListener(FloatWindowView owner) {
        this.owner = owner;
        this.stateFlags = StateFlags.getInstance();
    }

    @Override
    public void onTouch(MotionEvent e, TouchNode target) {
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.lastX = e.getX();
                this.lastY = e.getY();
                this.owner.isDocked = false;
                this.owner.titleItem.highlighted = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.owner.isDocked) {
                    this.owner.service.onMoveUp();
                    this.stateFlags.setSuspended(false);
                    this.owner.titleItem.highlighted = false;
                }

                this.owner.isDocked = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // 限制移动刷新频率，两次处理间隔至少15毫秒
                if (Math.abs(System.currentTimeMillis() - FloatWindowView.lastUpdateTime) < 15L) {
                    return;
                }

                // The stamp is taken before the isDocked check, so moves outside a drag also
                // restart the throttle window.
                FloatWindowView.lastUpdateTime = System.currentTimeMillis();
                if (this.owner.isDocked) {
                    if (!this.stateFlags.isSuspended()) {
                        this.stateFlags.setSuspended(true);
                        this.owner.titleItem.highlighted = true;
                    }

                    this.owner.invalidate();
                    // The delta is previous minus current position, so a finger going from x=100
                    // to x=130 passes -30.
                    this.owner.service.moveBy(this.lastX - e.getX(), this.lastY - e.getY());
                }

                this.lastX = e.getX();
                this.lastY = e.getY();
        }

    }
}
