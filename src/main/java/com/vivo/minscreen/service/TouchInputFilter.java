/*
 * Intercepts each input event before dispatch and rewrites touches through TraceTouchObj,
 * depending on the service state. The service may first consume a touch itself. Otherwise
 * frame-move mode, an expanded window, three-pointer mode before Android Q, or the lite tracer
 * decides how the event is rewritten. Key events pass unchanged, except Back while editing, which
 * leaves editor mode instead. A rewritten event is dispatched in place of the original and
 * recycled afterwards; a null result from a tracer drops the event.
 */
package com.vivo.minscreen.service;

import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.display.MinScreenUtil;
import app.display.StateFlags;

import com.vivo.minscreen.view.TraceTouchObj;

import vivo.util.FtInputFilterUtil;
import vivo.util.VLog;

public class TouchInputFilter extends FtInputFilterUtil.InputFilterListener {
    /**
     * Refreshed from the service at the start of every event, so it follows the current
     * three-pointer setting.
     */
    private boolean interceptEvents = false;

    private final MinScreenService service;
    /**
     * Shared singleton whose gesture, swipe and frame-move flags are read below.
     */
    private TraceTouchObj touchTransformer = TraceTouchObj.getInstance();

    public TouchInputFilter(MinScreenService minScreenService) {
        this.service = minScreenService;
    }

    @Override // vivo.util.FtInputFilterUtil.InputFilterListener
    public void onInputEvent(InputEvent inputEvent, int policyFlags) {
        MotionEvent transformedEvent = null;
        VLog.d("SSInputFilter", "onInputEvent event=" + inputEvent);
        this.interceptEvents = this.service.isThreePointerEnabled();
        if (inputEvent instanceof MotionEvent) {
            MotionEvent motionEvent = (MotionEvent) inputEvent;
            // A true result means the service handled the touch, and nothing is dispatched.
            if (this.service.onTouchEvent(motionEvent)) {
                VLog.d("SSInputFilter", "do the event by self!");
                return;
            }
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // Frame-move mode takes priority over every other branch.
            if (this.touchTransformer.isFrameMoveFlag()) {
                transformedEvent = this.touchTransformer.triggerFrameButtonDown(motionEvent);
                inputEvent = transformedEvent;
            } else if (this.service.isExpanded()) {
                // only touches inside these regions are transformed, others pass through unchanged
                if (this.service.getTouchRect().contains(x, y) || this.service.getExpandTopArea().contains(x, y) || this.service.getExpandBottomArea().contains(x, y) || (this.service.isRightEdge() && this.service.getRightPanelRect().contains(x, y)) || (this.service.isLeftEdge() && this.service.getLeftPanelRect().contains(x, y))) {
                    // The condition above always accepts the touch rect and the top and bottom
                    // expand areas; a side panel counts only when the window sits at that edge.
                    transformedEvent = this.touchTransformer.transformEvent(motionEvent);
                    inputEvent = transformedEvent;
                }
            } else if (this.interceptEvents && !MinScreenUtil.isQOrLater()) {
                VLog.d("SSInputFilter", "rawEvent=" + motionEvent);
                transformedEvent = this.touchTransformer.traceInnerTouchEvent(motionEvent);
                inputEvent = transformedEvent;
                // A gesture without a swipe is swallowed. With a swipe, the event is sent as
                // ACTION_CANCEL and the swipe flag is cleared, so later events of the same gesture
                // are swallowed by the check above.
                if (this.touchTransformer.isGestureFlag() && !this.touchTransformer.isSwipeFlag()) {
                    return;
                }
                if (this.touchTransformer.isGestureFlag() && this.touchTransformer.isSwipeFlag()) {
                    transformedEvent.setAction(MotionEvent.ACTION_CANCEL);
                    VLog.d("SSInputFilter", "onInputEvent dispatch event=" + inputEvent);
                    this.touchTransformer.setSwipeFlag(false);
                }
                // The tracer may return null, which drops the event.
                if (inputEvent == null) {
                    return;
                }
                VLog.d("SSInputFilter", "transformedEvent=" + inputEvent);
            } else {
                transformedEvent = this.touchTransformer.traceInnerTouchEventLite(motionEvent);
                inputEvent = transformedEvent;
                if (inputEvent == null) {
                    return;
                }
                VLog.d("SSInputFilter", "transformedEvent=" + inputEvent);
            }
        } else if ((inputEvent instanceof KeyEvent) && ((KeyEvent) inputEvent).getKeyCode() == KeyEvent.KEYCODE_BACK && StateFlags.getInstance().isEditing()) {
            this.service.exitEditorMode();
            return;
        }
        VLog.d("SSInputFilter", "dispatchInputEvent event=" + inputEvent);
        dispatchInputEvent(inputEvent, policyFlags);
        // Only events created by the tracer are recycled, and only after dispatch; the original
        // event is left alone.
        if (transformedEvent != null) {
            transformedEvent.recycle();
        }
    }
}
