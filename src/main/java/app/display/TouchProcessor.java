/*
 * Routes raw MotionEvents to TouchNode targets found under a root node that spans the service's
 * screen. On DOWN, onTouchEvent hit-tests the root and keeps the result as the gesture's target.
 * Later events are forwarded to it while StateFlags reports neither busy nor animating, and a
 * release close to the DOWN point becomes a click. A delayed handler message fires a long press
 * after 500 ms unless a move beyond 50 px or the release removes it first. onSeizedTouchEvent runs
 * a separate gesture for an extra pointer inside the node tagged 6, with its own long-press
 * message.
 */
package app.display;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.vivo.minscreen.service.MinScreenService;
import com.vivo.minscreen.view.TouchNode;
import com.vivo.minscreen.view.TraceTouchObj;

import vivo.util.VLog;

public class TouchProcessor {

    private static TouchProcessor instance;

    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * constructs this object, and long-press callbacks run there.
     */
    private TouchHandler handler = new TouchHandler();

    private TraceTouchObj tracer = TraceTouchObj.getInstance();

    /**
     * Every primary DOWN is hit-tested against this node; its bounds are fixed at construction
     * from the service's screen size.
     */
    private TouchNode rootView;
    /**
     * Node owning the current primary gesture. It is set on DOWN and cleared on UP, CANCEL or
     * HOVER_EXIT, or when the gesture is handed away; while it is null, later events of the
     * gesture are not dispatched.
     */
    private TouchNode targetView;

  
    /**
     * Found by tag on the first seized event and cached afterwards; while no node carries the tag,
     * seized events are ignored.
     */
    private TouchNode seizeRootView = null;
    /**
     * Target of the seized gesture; while it is non-null, a new POINTER_DOWN cannot start another
     * seized gesture.
     */
    private TouchNode seizedView;

    private int seizeViewType = 6;
    /**
     * Id of the pointer the seized gesture follows, or -1 when none.
     */
    private int seizedPointerId = -1;

    /**
     * DOWN position of the seized pointer, in the coordinates of the events passed to
     * onSeizedTouchEvent.
     */
    private float seizedDownX, seizedDownY;
    /**
     * Raw DOWN position of the primary gesture, used by both the long-press distance check and the
     * click slop; it is updated only when a DOWN is actually dispatched.
     */
    private float downX, downY;
    /**
     * Set when the primary gesture's long press went to a listener; its release then clicks
     * nothing.
     */
    private boolean longPressed;

    private MinScreenService service;

 
    private StateFlags stateFlags;

    /**
     * Static, so the userActivity throttle carries over when the singleton is destroyed and
     * rebuilt.
     */
    private static long lastActivityTime;
    private PowerManager powerManager;

    /**
     * Lazily creates the shared instance; after destroyInstance, the next call builds a new one
     * and rereads the screen size.
     */
    public static TouchProcessor getInstance() {
        if (instance == null) {
            instance = new TouchProcessor();
        }
        return instance;
    }

    /**
     * Reads the screen size and application context from MinScreenService.getInstance(), so that
     * service must already exist when this runs.
     */
    public TouchProcessor() {
        service = MinScreenService.getInstance();
        stateFlags = StateFlags.getInstance();
        rootView = new TouchNode("root", 7);
        rootView.bounds.left = 0;
        rootView.bounds.right = service.getScreenWidth();
        rootView.bounds.top = 0;
        rootView.bounds.bottom = service.getScreenHeight();
        powerManager = (PowerManager) service.getApplicationContext().getSystemService(Context.POWER_SERVICE);
    }

    private void logViewEvent(String state) {
        if (targetView == null) {
            return;
        }

        if (targetView.name == null) {
            logDebug("invalid view" + state);
        } else {
            logDebug(targetView.name + " view " + state);
        }
    }

    /**
     * Strict bound: a release 30 px right and 40 px below DOWN is exactly 50 px away and so is not
     * a click.
     */
    private boolean isWithinTapSlop(float curX, float curY) {
        double distance = Math.hypot(Math.abs(downX - curX), Math.abs(downY - curY));
        return distance < 50.0;
    }

    /**
     * Inclusive squared check, since 2500 is 50 squared: the same 30 by 40 move keeps the long
     * press pending even though it fails the tap slop.
     */
    private boolean isWithinDistance(float downX, float downY, float moveX, float moveY) {
        float diffX = downX - moveX;
        float diffY = downY - moveY;
        return diffX * diffX + diffY * diffY <= 2500.0f;
    }

    /**
     * Used only in the MOVE branch that runs when the root-active case does not apply. True hands
     * the gesture away: one pointer, inside the service's touch rectangle, a non-highlighted
     * target and not editing.
     */
    private boolean canDispatchToView(float x, float y, MotionEvent event) {
        return targetView != null && !targetView.highlighted && event.getPointerCount() == 1 && service.getTouchRect().contains(x, y) && !stateFlags.isEditing();
    }

    private void logDebug(String msg) {
        VLog.d("EventProcess", msg);
    }

    public static void destroyInstance() {
        if (instance != null) {
            instance.removeCallbacks();
        }
        instance = null;
    }

    /**
     * Calls PowerManager.userActivity at most once per 12000 ms of wall-clock time; taking the
     * absolute difference means a clock moved backwards by that much also triggers it.
     */
    private void sendUserActivity() {
        if (powerManager == null || Math.abs(System.currentTimeMillis() - lastActivityTime) >= 12000) {
            MinScreenUtil.invokeMethod(powerManager, "userActivity", new Class[]{Long.TYPE, Boolean.TYPE}, new Object[]{Long.valueOf(SystemClock.uptimeMillis()), false});
            lastActivityTime = System.currentTimeMillis();
        }
    }

    private boolean hasTargetView() {
        return targetView != null;
    }

    private boolean isNotBusy() {
        return !stateFlags.isBusy() && !stateFlags.isAnimating();
    }

    /**
     * True only when the hit-test returned the root itself, the service is not hidden and editing
     * is off; only then are events passed to the outside-touch tracer.
     */
    private boolean isRootViewActive() {
        return !service.isHidden() && targetView != null && targetView.equals(rootView) && !stateFlags.isEditing();
    }

    private void performClick() {
        logViewEvent("onClick");
        targetView.notifyActionListener();
    }

    /**
     * Runs from the handler 500 ms after DOWN. Busy or animating drops it, and longPressed records
     * whether a listener took it, so the release does not also click.
     */
    private void performLongPress() {
        logViewEvent("onLongPress");
        if (!isNotBusy()) {
            logDebug("can't long press,animator is runing!");
            return;
        }
        if (targetView != null) {
            longPressed = targetView.fireLongPress();
        }
    }

    private void performSeizedLongPress() {
        if (seizedView != null) {
            seizedView.fireLongPress();
        }
    }

    /**
     * Returns true while a target owns the gesture, and false when there is no target or the
     * gesture has just been handed away.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates, in the same space as the root bounds built from the screen size.
        float x = event.getRawX();
        float y = event.getRawY();

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // longPressed is reset on each DOWN so that an earlier gesture's long press cannot
                // suppress this gesture's click.
                targetView = rootView.hitTest(x, y, stateFlags.isEditing());
                longPressed = false;

                if (isRootViewActive()) {
                    tracer.traceOutsideTouchEvent(event);
                }

                if (hasTargetView()) {
                    logViewEvent("ACTION_DOWN " + " isEditor:" + stateFlags.isEditing());
                    // While busy or animating, the target is still kept and true is returned, but
                    // DOWN is not dispatched, downX and downY keep old values and no long press is
                    // scheduled.
                    if (isNotBusy()) {
                        downX = x;
                        downY = y;
                       
                        targetView.dispatchTouch(event);
                        handler.sendEmptyMessageDelayed(TouchHandler.MSG_LONGPRESS, 500);
                    }

                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isRootViewActive()) {
                    // When the tracer returns false for a MOVE, the root target receives a
                    // synthetic CANCEL, the event's action is put back to MOVE for the caller, and
                    // the gesture ends.
                    if (!tracer.traceOutsideTouchEvent(event)) {
                        if (handler.hasMessages(TouchHandler.MSG_LONGPRESS)) {
                            handler.removeMessages(TouchHandler.MSG_LONGPRESS);
                        }

                        if (isNotBusy()) {
                            logViewEvent("trace out side ACTION_CANCLE "
                                    + " isEditor:" + stateFlags.isEditing());
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            targetView.dispatchTouch(event);
                            event.setAction(MotionEvent.ACTION_MOVE);
                        }
                        targetView = null;
                        return false;
                    }
                } else {
                    // A target that passes canDispatchToView is handed away the same way, after
                    // the tracer's frame-move flag is set.
                    if (canDispatchToView(x, y, event)) {
                        if (handler.hasMessages(TouchHandler.MSG_LONGPRESS)) {
                            handler.removeMessages(TouchHandler.MSG_LONGPRESS);
                        }
                        tracer.setFrameMoveFlag();

                        if (isNotBusy()) {
                            logViewEvent("trace outside minscreendown ACTION_CANCLE "
                                    + " isEditor:" + stateFlags.isEditing());
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            targetView.dispatchTouch(event);
                            event.setAction(MotionEvent.ACTION_MOVE);
                        }
                        targetView = null;
                        return false;
                    }
                }

                if (hasTargetView()) {
                    logViewEvent("ACTION_MOVE" + " " + " isEditor:" + stateFlags.isEditing());
                    if (isNotBusy()) {
                        // User activity is reported only for targets other than the root, or while
                        // editing.
                        if ((stateFlags.isEditing()) || !targetView.equals(rootView)) {
                            sendUserActivity();
                        }
                        targetView.dispatchTouch(event);
                    }

                    // Distance is measured from the DOWN point; once it exceeds 50 px, the pending
                    // long press is withdrawn.
                    if (!isWithinDistance(downX, downY, x, y)) {
                        if (handler.hasMessages(TouchHandler.MSG_LONGPRESS)) {
                            logDebug("remove long press callback!" + ",the move len is too large");
                            handler.removeMessages(TouchHandler.MSG_LONGPRESS);
                        }
                    }

                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

            case MotionEvent.ACTION_HOVER_EXIT:
                // HOVER_EXIT skips the tracer but otherwise ends the gesture like UP.
                if (isRootViewActive()
                        && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_HOVER_EXIT) {
                    tracer.traceOutsideTouchEvent(event);
                }

                if (hasTargetView()) {
                    logViewEvent("ACTION_UP " + (event.getAction() & MotionEvent.ACTION_MASK) + " "
                            + " isEditor:" + stateFlags.isEditing());
                    if (handler.hasMessages(TouchHandler.MSG_LONGPRESS)) {
                        handler.removeMessages(TouchHandler.MSG_LONGPRESS);
                    }

                    if (isNotBusy()) {
                        // HOVER_EXIT is rewritten to UP before dispatch so the target sees an
                        // ordinary release and a click can follow; the action is not restored
                        // afterward.
                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_HOVER_EXIT) {
                            event.setAction(MotionEvent.ACTION_UP);
                        }
                        targetView.dispatchTouch(event);
                        // The click fires after the UP is dispatched, only when not busy, not
                        // for a CANCEL and not after a long press that a listener took.
                        if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_CANCEL && !longPressed
                                && isWithinTapSlop(x, y)) {
                            performClick();
                        }
                    }

                    targetView = null;
                    return true;
                }
                // With no target, the gesture state is still cleared so the next DOWN starts
                // fresh.
                targetView = null;
                break;

            default:
                // Other actions, such as POINTER_DOWN. If the tracer returns false while the root
                // is active, the root target receives a synthetic UP and the gesture ends; the
                // original action is restored first.
                if (isRootViewActive()) {
                    if (!tracer.traceOutsideTouchEvent(event)) {
                        if (handler.hasMessages(TouchHandler.MSG_LONGPRESS)) {
                            handler.removeMessages(TouchHandler.MSG_LONGPRESS);
                        }

                        if (isNotBusy()) {
                            logViewEvent("ACTION_UP "
                                    + " isEditor:" + stateFlags.isEditing());
                            int oldAction = event.getAction();
                            event.setAction(MotionEvent.ACTION_UP);
                            targetView.dispatchTouch(event);
                            event.setAction(oldAction);
                        }
                        targetView = null;
                        return false;
                    }
                }

                if (hasTargetView()) {
                    logViewEvent("Other Event  :"
                            + (event.getAction() & MotionEvent.ACTION_MASK) + "   isEditor:"
                            + stateFlags.isEditing());
                    if ((targetView != null) && (isNotBusy())) {
                        targetView.dispatchTouch(event);
                    }
                    return true;
                }
                break;
        }

        return false;
    }

    public TouchNode getRootView() {
        return rootView;
    }

    /**
     * A second gesture inside the tag-6 node. The first POINTER_DOWN while not editing picks a
     * target there, and that pointer's moves and release are replayed to it as new single-pointer
     * events.
     */
    public void onSeizedTouchEvent(MotionEvent event) {
        if (seizeRootView == null) {
            seizeRootView = rootView.findByTag(seizeViewType);
        }

        if (seizeRootView == null) {
            return;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!stateFlags.isEditing() && seizedView == null && seizeRootView != null) {
                    int index = event.getActionIndex();
                    seizedPointerId = event.getPointerId(index);
                
                    // obtain builds a one-pointer DOWN at that pointer's coordinates with fixed
                    // times of 1, so the seized node sees an ordinary gesture; each such event is
                    // recycled after dispatch.
                    MotionEvent localEvent = MotionEvent.obtain(1, 1, 
                            MotionEvent.ACTION_DOWN, event.getX(index), event.getY(index), event.getMetaState());
                    seizedView = seizeRootView.hitTest(localEvent.getX(), localEvent.getY(), false);
                    if (seizedView != null) {
                        seizedView.dispatchTouch(localEvent);
                        seizedDownX = localEvent.getX();
                        seizedDownY = localEvent.getY();
                        handler.sendEmptyMessageDelayed(TouchHandler.MSG_LONGPRESS_EX, 500L);
                        logDebug("Seized Event ACTION_DOWN " +
                                " View:" + seizedView.name);
                    } else {
                        // No node lies under the pointer, so the id is dropped and later MOVE and
                        // POINTER_UP events find nothing to follow.
                        seizedPointerId = -1;
                        logDebug("Seized Event Exception! can't find the seized targe!");
                    }
                    localEvent.recycle();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (seizedView == null) {
                    return;
                }

                int index = -1;

                // Pointer indexes shift as fingers are added or lifted, so the seized pointer's
                // index is looked up by id on each event.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (event.getPointerId(i) == seizedPointerId) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    MotionEvent localEvent = MotionEvent.obtain(1, 1, MotionEvent.ACTION_MOVE, event.getX(index), event.getY(index), event.getMetaState());
                    seizedView.dispatchTouch(localEvent);

                    if (!isWithinDistance(seizedDownX, seizedDownY, localEvent.getX(), localEvent.getY())) {
                        if (handler.hasMessages(TouchHandler.MSG_LONGPRESS_EX)) {
                            handler.removeMessages(TouchHandler.MSG_LONGPRESS_EX);
                            logDebug("remove long press callback on Seized!,the move len is too large");
                        }
                    }

                    localEvent.recycle();
                    logDebug("Seized Event ACTION_MOVE " + " View:" + seizedView.name);
                } else {
                    logDebug("Seized Event exception: can't find the id:" + seizedPointerId + " ' point index" + "   View:" + seizedView.name);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (seizedView == null) {
                    return;
                }

                index = -1;

                // Only the POINTER_UP whose action index is the seized pointer ends the seized
                // gesture; another finger lifting leaves it running.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (event.getPointerId(i) == seizedPointerId && i == event.getActionIndex()) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    logDebug("Seized Event ACTION_UP " + " View:" + seizedView.name);
                    MotionEvent localEvent = MotionEvent.obtain(1, 1, MotionEvent.ACTION_UP, event.getX(index), event.getY(index), event.getMetaState());
                    seizedView.dispatchTouch(localEvent);

                    if (handler.hasMessages(TouchHandler.MSG_LONGPRESS_EX)) {
                        handler.removeMessages(TouchHandler.MSG_LONGPRESS_EX);
                        logDebug("remove long press callback on Seized!, not the right finger");
                    }

                    seizedView = null;
                    localEvent.recycle();
                    seizedPointerId = -1;
                } else {
                    logDebug("Seized Event exception: can't find the id:" + seizedPointerId + " ' point index" + "   View:" + seizedView.name);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (seizedView == null) {
                    return;
                }

                // CANCEL and UP end the seized gesture at the coordinates of the event's first
                // pointer, whichever pointer that is.
                MotionEvent localEvent = MotionEvent.obtain(1, 1, MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), event.getMetaState());
                seizedView.dispatchTouch(localEvent);
                localEvent.recycle();
                seizedPointerId = -1;
                logDebug("Seized Event ACTION_CANCEL " + " View:" + seizedView.name);
                seizedView = null;

                if (handler.hasMessages(TouchHandler.MSG_LONGPRESS_EX)) {
                    handler.removeMessages(TouchHandler.MSG_LONGPRESS_EX);
                }

                break;
            case MotionEvent.ACTION_UP:
                if (seizedView == null) {
                    return;
                }

                MotionEvent upEvent = MotionEvent.obtain(1, 1, MotionEvent.ACTION_UP, event.getX(), event.getY(), event.getMetaState());
                seizedView.dispatchTouch(upEvent);
                upEvent.recycle();
                seizedPointerId = -1;
                logDebug("Seized Event ACTION_UP " + " View:" + seizedView.name);
                seizedView = null;

                if (handler.hasMessages(TouchHandler.MSG_LONGPRESS_EX)) {
                    handler.removeMessages(TouchHandler.MSG_LONGPRESS_EX);
                }

                break;
        }
    }

    /**
     * Drops both pending long presses and resets TraceTouchObj through its static reset;
     * destroyInstance calls this before discarding the singleton.
     */
    public void removeCallbacks() {
        if (handler.hasMessages(TouchHandler.MSG_LONGPRESS)) {
            handler.removeMessages(TouchHandler.MSG_LONGPRESS);
        }

        if (handler.hasMessages(TouchHandler.MSG_LONGPRESS_EX)) {
            handler.removeMessages(TouchHandler.MSG_LONGPRESS_EX);
        }

        TraceTouchObj.reset();
    }

    /**
     * Ends only the primary gesture; the seized target and its pending long press are left as they
     * are.
     */
    public void reset() {
        if (targetView != null) {
            targetView = null;
        }

        if (tracer != null) {
            tracer.resetTrace();
        }

        if (handler.hasMessages(TouchHandler.MSG_LONGPRESS)) {
            handler.removeMessages(TouchHandler.MSG_LONGPRESS);
        }
    }

    /**
     * Message 10 fires the primary long press and message 11 the seized one, both on this
     * handler's looper.
     */
    class TouchHandler extends Handler {

        private static final int MSG_LONGPRESS = 10;

        private static final int MSG_LONGPRESS_EX = 11;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LONGPRESS_EX:
                    logDebug("TouchHandler :: LONG_PRESS_EX");
                    TouchProcessor.this.performSeizedLongPress();
                    break;

                case MSG_LONGPRESS:
                    logDebug("TouchHandler :: LONG_PRESS");
                    performLongPress();
                    break;
            }

            super.handleMessage(msg);
        }
    }
}
