/*
 * Rewrites raw touch events so that fingers inside the small window (the min screen rect, its
 * expandable top and bottom strips, and a left or right panel when that edge flag is set) reach
 * the app as full-size coordinates, while fingers outside are dropped. Each pointer id is tracked
 * as inside or outside. traceOutsideTouchEvent records fingers while all are outside and returns
 * false once one enters. traceInnerTouchEvent, and its Lite variant without the three-finger
 * logic, turns boundary crossings into synthesized DOWN, POINTER_DOWN, UP or POINTER_UP events and
 * repacks the remaining pointers through the build helpers. Every helper maps each pointer it
 * keeps with mapCoords and writes into the shared pointer buffers, so the status map must already
 * reflect the current event when it runs.
 */
package com.vivo.minscreen.view;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.display.FfpmReporter;
import app.display.MinScreenUtil;

import com.vivo.minscreen.service.MinScreenService;

import java.util.HashMap;
import java.util.Map;

import vivo.util.VLog;

public class TraceTouchObj {
    private static final String[] statusNames = {"mTraceOutsideMoving", "mTraceNormal", "mTraceUnkown"};
    private static TraceTouchObj instance;
    /**
     * Static, so growth made by expandPointBuffer carries over to instances created after reset;
     * the constructor allocates this many slots in each buffer.
     */
    private static int pointCapacity = 10;
    /**
     * Maps pointer id to its inside/outside status. It is cleared on DOWN, UP and CANCEL, gains
     * entries on DOWN and POINTER_DOWN, and loses one on POINTER_UP. The inside count is its size
     * minus the entries marked outsideMoving.
     */
    private HashMap<Integer, PointStatus> pointStatuses = new HashMap();
    private MinScreenService service;
    /**
     * True while the app has an open gesture from this tracker, from a real or synthesized DOWN
     * until an UP, CANCEL or synthesized UP. While it is false, the raw event is also handed to
     * the service's onSeizedTouchEvent.
     */
    private boolean traceActive = false;
    /**
     * Down time stamped on every built event. A real DOWN sets it from the event; a synthesized
     * DOWN sets it to the current uptime.
     */
    private long downTime;
    /**
     * Set by setFrameMoveFlag and cleared only by triggerFrameButtonDown; the trace methods just
     * log when they find it still set.
     */
    private boolean frameMoveFlag = false;

    /**
     * Mutable holder, so a status can change in place inside the map without putting the entry
     * again.
     */
    private class PointStatus {
        public int status;
        private PointStatus() {
        }
    }

    /**
     * Read once at class load through reflection on SystemProperties.getInt, default 500; it is
     * the delay, in milliseconds, used each time shotRunnable is posted.
     */
    private static final int shotDelay = ((Integer) MinScreenUtil.invokeStaticMethodForResult("android.os.SystemProperties",
            "getInt", new Class[]{String.class, Integer.TYPE} , new Object[]{"persist.vivo.shot.delay", 500})).intValue();
    /**
     * Output buffers shared by every builder. Each builder fills them from index 0 and passes its
     * own count to MotionEvent.obtain, so slots past that count are ignored.
     */
    private MotionEvent.PointerCoords[] pointCoords = new MotionEvent.PointerCoords[pointCapacity];
    private MotionEvent.PointerProperties[] pointProperties = new MotionEvent.PointerProperties[pointCapacity];
    // point status values; statusNames is indexed by (status - outsideMoving)
    private static int outsideMoving = 4097;
    private static int traceNormal = 4098;
    /**
     * Read per instance, default 200. At the shot check it is divided by the current scale before
     * it is compared with mapped movement.
     */
    private float shotThreshold = ((Integer) MinScreenUtil.invokeStaticMethodForResult("android.os.SystemProperties",
            "getInt", new Class[]{String.class, Integer.TYPE}, new Object[]{"persist.vivo.shot.distance", 200})).intValue();
    /**
     * Armed when a gesture starts with one inside finger. It is disarmed when a fourth inside
     * finger lands, when the gesture ends, or once a three-finger pointer up has been evaluated.
     */
    boolean threePointerReady = false;
    /**
     * Set by the move check once three inside fingers move vertically past the move threshold; it
     * is cleared whenever the check is re-armed.
     */
    private boolean shotTriggered = false;
    /**
     * Direction found by the move check: -1 when y decreased (upward), 1 when y increased. It
     * multiplies the y deltas so that one comparison tests either direction.
     */
    private int pointerTrend = 0;
    /**
     * Mapped positions of the three inside fingers taken when the third one lands; the end arrays
     * are taken at the next pointer up.
     */
    private int[] startX = new int[3];
    private int[] startY = new int[3];
    private int[] endX = new int[3];
    private int[] endY = new int[3];
    private int[] moveY = new int[3];
    private int[] moveX = new int[3];
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * shotRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set true by the move check for the direction chosen by newGesture. It is cleared on UP,
     * CANCEL and when the last inside finger lifts.
     */
    private boolean gestureFlag = false;

    /**
     * Only ever set true here, together with gestureFlag; clearing it is left to setSwipeFlag
     * callers.
     */
    private boolean swipeFlag = false;

    /**
     * Re-read from a system property on each move check. When false, an upward move sets
     * gestureFlag and an upward fling sends the broadcast; when true, the downward direction does
     * both.
     */
    private boolean newGesture = false;

    /**
     * Posted with shotDelay whenever the check is armed. It is removed when the third inside
     * finger lands, at gesture end, and before a shot is evaluated.
     */
    private Runnable shotRunnable = new ScreenShotResetTask(this);

    /**
     * Fills every buffer slot with its own object, because getPointerCoords and
     * getPointerProperties write into existing instances. The service fetched here is fetched
     * again by the trace methods if it is null.
     */
    public TraceTouchObj() {
        for (int i = 0; i < pointCapacity; i++) {
            this.pointCoords[i] = new MotionEvent.PointerCoords();
            this.pointProperties[i] = new MotionEvent.PointerProperties();
        }
        this.service = MinScreenService.getInstance();
    }

    // 1: min screen, 2: right region, 3: left region, 4: top region, 5: bottom region, 0: none
    private int getRegion(float x, float y) {
        // The checks run in priority order, so a point in overlapping rects takes the first match.
        // A panel counts only when its edge flag is set; a point that matches nothing returns 0.
        if (this.service.getTouchRect().contains(x, y)) {
            return 1;
        }
        if (this.service.getExpandTopArea().contains(x, y)) {
            return 4;
        }
        if (this.service.getExpandBottomArea().contains(x, y)) {
            return 5;
        }
        if (this.service.isRightEdge() && this.service.getRightPanelRect().contains(x, y)) {
            return 2;
        }
        if (!this.service.isLeftEdge() || !this.service.getLeftPanelRect().contains(x, y)) {
            return 0;
        }
        return 3;
    }

    /**
     * Builds a MOVE that holds only pointers whose status is traceNormal, in the order of the
     * source event, with the count taken from the map. Example: ids 0 (inside), 1 (outside), 2
     * (inside) fill slots 0 and 1 with ids 0 and 2, and pointerCount is 2.
     */
    private MotionEvent buildMoveEvent(MotionEvent event, int pointCount) {
        long downTime = this.downTime;
        long eventTime = event.getEventTime();
        int pointerCount = getInsidePointCount();
        int metaState = event.getMetaState();
        int buttonState = event.getButtonState();
        float xPrecision = event.getXPrecision();
        float yPrecision = event.getYPrecision();
        int deviceId = event.getDeviceId();
        int edgeFlag = event.getEdgeFlags();
        int flags = event.getFlags();
        int source = event.getSource();
        // A mismatch between the event and the map is only logged and dumped; the event is still
        // built.
        if (pointCount != this.pointStatuses.size()) {
            log("Exception :  there has some point is not trace,pointCount:" + pointCount + "  traceCount:" + this.pointStatuses.size());
            dumpPointStatus();
        }
        int j = 0;
        for (int i = 0; i < pointCount; i++) {
            PointStatus pointStatus = this.pointStatuses.get(Integer.valueOf(event.getPointerId(i)));
            if (pointStatus == null) {
                log("Exception:  the point id:" + event.getPointerId(i) + "  is not be traced");
                dumpPointStatus();
            } else if (pointStatus.status == traceNormal) {
                event.getPointerCoords(i, this.pointCoords[j]);
                mapCoords(this.pointCoords[j]);
                event.getPointerProperties(i, this.pointProperties[j]);
                j++;
            }
        }
        // The built event uses the map's inside count even when fewer pointers were copied.
        if (j != pointerCount) {
            log("Exception: the move inside point is not right!");
            dumpPointStatus();
        }
        return MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, pointerCount, this.pointProperties, this.pointCoords, metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlag, source, flags);
    }

    /**
     * Keeps every traced pointer not marked outsideMoving and moves the action index to that
     * pointer's packed slot, keeping the source action code. Example: pointers [outside, inside,
     * inside] with action index 2 give packed index 1, so the action is the code OR (1 <<
     * ACTION_POINTER_INDEX_SHIFT). On POINTER_UP the leaving pointer is still in the map when this
     * runs, so it is included and the counts agree.
     */
    private MotionEvent buildFilteredEvent(MotionEvent event, int actionIndex, int pointCount) {
        long downTime = this.downTime;
        long eventTime = event.getEventTime();
        int eventActionCode = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerCount = getInsidePointCount();
        int metaState = event.getMetaState();
        int buttonState = event.getButtonState();
        float xPrecision = event.getXPrecision();
        float yPrecision = event.getYPrecision();
        int deviceId = event.getDeviceId();
        int edgeFlag = event.getEdgeFlags();
        int flags = event.getFlags();
        int source = event.getSource();
        int realindex = 0;
        int newEventActionIndex = 0;
        int i = 0;
        while (i < pointCount) {
            // The coordinates are read into the slot before the status check. A skipped pointer
            // does not advance realindex, so the next kept pointer overwrites that slot.
            event.getPointerCoords(i, this.pointCoords[realindex]);
            PointStatus pointStatus = this.pointStatuses.get(Integer.valueOf(event.getPointerId(i)));
            if (pointStatus == null) {
                log("Exception: filterPointInMotionEvent the point " + event.getPointerId(i) + "  is not traced");
                dumpPointStatus();
            } else if (pointStatus.status != outsideMoving) {
                mapCoords(this.pointCoords[realindex]);
                event.getPointerProperties(i, this.pointProperties[realindex]);
                if (i == actionIndex) {
                    newEventActionIndex = realindex;
                }
                realindex++;
            }
            i++;
        }
        if (pointerCount != realindex) {
            log("Exception: filterPointInMotionEvent contruct event has problem,the point is not right  insidePointCount:" + pointerCount + " real count:" + realindex + "  pointCount:" + pointCount);
            dumpPointStatus();
        }
        return MotionEvent.obtain(downTime, eventTime, eventActionCode | (newEventActionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pointerCount, this.pointProperties, this.pointCoords, metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlag, source, flags);
    }

    /**
     * Called from MOVE after the re-entering pointer has been set to traceNormal, so the loop
     * packs it along with the other inside fingers. insidePointCount comes from the caller after
     * that change and becomes the pointer count. newActionIndex is the re-entering finger's packed
     * slot.
     */
    private MotionEvent buildPointerDownEvent(MotionEvent event, int downPointIndex, int pointCount, int insidePointCount) {
        log("triger pointer_down event!   point id:" + event.getPointerId(downPointIndex));
        long downTime = this.downTime;
        long eventTime = event.getEventTime();
        int metaState = event.getMetaState();
        int buttonState = event.getButtonState();
        float xPrecision = event.getXPrecision();
        float yPrecision = event.getYPrecision();
        int deviceId = event.getDeviceId();
        int edgeFlag = event.getEdgeFlags();
        int flags = event.getFlags();
        int source = event.getSource();
        int j = 0;
        int newActionIndex = 0;
        for (int i = 0; i < pointCount; i++) {
            PointStatus pointStatus = this.pointStatuses.get(Integer.valueOf(event.getPointerId(i)));
            if (pointStatus == null) {
                log("Exception: trigerActionPoinerDownEvent the point " + event.getPointerId(i) + "  is not traced");
                dumpPointStatus();
            } else if (pointStatus.status != outsideMoving) {
                event.getPointerCoords(i, this.pointCoords[j]);
                mapCoords(this.pointCoords[j]);
                event.getPointerProperties(i, this.pointProperties[j]);
                if (i == downPointIndex) {
                    newActionIndex = j;
                }
                j++;
            }
        }
        // The action carries the packed index. Example: the re-entering finger lands in slot 2, so
        // the value is ACTION_POINTER_DOWN | (2 << ACTION_POINTER_INDEX_SHIFT).
        int motionEventAction = MotionEvent.ACTION_POINTER_DOWN | (newActionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        if (j != insidePointCount) {
            log("Exception: contruct point_down event has problem,the point is not right  insidePointCount:" + insidePointCount + " real count:" + j + "  pointCount:" + pointCount);
            dumpPointStatus();
        }
        return MotionEvent.obtain(downTime, eventTime, motionEventAction, insidePointCount, this.pointProperties, this.pointCoords, metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlag, source, flags);
    }

    /**
     * Pulls a point back into the window before it is mapped, using a 0.5 px inset. RectF.contains
     * excludes the right and bottom edges, so bottom - 0.5 or right - 0.5 still counts as inside.
     * y is bounded by the top of the top strip and the bottom of the bottom strip.
     */
    private void clampToScreen(MotionEvent.PointerCoords coord) {
        RectF minscreenTopRectF = this.service.getExpandTopArea();
        if (coord.y < minscreenTopRectF.top) {
            coord.y = minscreenTopRectF.top + 0.5f;
        } else {
            RectF minscreenBottomRectF = this.service.getExpandBottomArea();
            if (coord.y >= minscreenBottomRectF.bottom) {
                coord.y = minscreenBottomRectF.bottom - 0.5f;
            }
        }
        // x is clamped only on the side away from an active panel, because the panel side can
        // legitimately hold touches. Example: touch rect 100..400 with no edge flag and x 420
        // gives 399.5; with the left edge flag set, x 50 is left alone.
        RectF rect = this.service.getTouchRect();
        if (this.service.isLeftEdge()) {
            if (coord.x >= rect.right) {
                coord.x = rect.right - 0.5f;
            }
        } else if (this.service.isRightEdge()) {
            if (coord.x < rect.left) {
                coord.x = rect.left + 0.5f;
            }
        } else if (coord.x >= rect.right) {
            coord.x = rect.right - 0.5f;
        } else if (coord.x < rect.left) {
            coord.x = rect.left + 0.5f;
        }
    }

    private void log(String logInfo) {
        VLog.d("TraceTouchObj", logInfo);
    }

    /**
     * Opens a new app gesture with one pointer in slot 0. It sets traceActive and stamps a fresh
     * downTime from uptimeMillis; pointCount is not read.
     */
    private MotionEvent buildDownEvent(MotionEvent event, int pointerIndex, int pointCount) {
        log("triger down event!");
        this.traceActive = true;
        this.downTime = SystemClock.uptimeMillis();
        long downTime = this.downTime;
        int metaState = event.getMetaState();
        int buttonState = event.getButtonState();
        float xPrecision = event.getXPrecision();
        float yPrecision = event.getYPrecision();
        int deviceId = event.getDeviceId();
        int edgeFlag = event.getEdgeFlags();
        int flags = event.getFlags();
        int source = event.getSource();
        event.getPointerProperties(pointerIndex, this.pointProperties[0]);
        event.getPointerCoords(pointerIndex, this.pointCoords[0]);
        mapCoords(this.pointCoords[0]);
        // The local downTime is passed as the event time, so the DOWN's event time equals its down
        // time.
        return MotionEvent.obtain(this.downTime, downTime, MotionEvent.ACTION_DOWN, 1, this.pointProperties, this.pointCoords, metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlag, source, flags);
    }

    /**
     * Called from MOVE after the leaving pointer has been marked outsideMoving, so the loop packs
     * only the fingers still inside, and the leaver is then appended last as the action pointer.
     * insidePointCount includes the leaver. Example: three inside and one leaves gives a caller
     * value of 3, the loop packs 2 (j = 2), the leaver goes in slot 2, and the action is
     * POINTER_UP with index 2 and count 3.
     */
    private MotionEvent buildPointerUpEvent(MotionEvent event, int upPointIndex, int pointCount, int insidePointCount) {
        log("triger pointer_up event!   point id:" + event.getPointerId(upPointIndex));
        long downTime = this.downTime;
        long eventTime = event.getEventTime();
        int metaState = event.getMetaState();
        int buttonState = event.getButtonState();
        float xPrecision = event.getXPrecision();
        float yPrecision = event.getYPrecision();
        int deviceId = event.getDeviceId();
        int edgeFlag = event.getEdgeFlags();
        int flags = event.getFlags();
        int source = event.getSource();
        int j = 0;
        for (int i = 0; i < pointCount; i++) {
            event.getPointerCoords(i, this.pointCoords[j]);
            PointStatus status = this.pointStatuses.get(Integer.valueOf(event.getPointerId(i)));
            if (status == null) {
                log("Exception: trigerActionPointerUpEvent the point " + event.getPointerId(i) + "  is not traced");
                dumpPointStatus();
            } else if (status.status != outsideMoving) {
                // A remaining finger that has also drifted outside in this same event, but not yet
                // been marked, is clamped first, so mapCoords sees a point inside the window.
                if (!isInsideMinScreen(this.pointCoords[j].x, this.pointCoords[j].y)) {
                    log("trigerActionPointerUpEvent  there is more than one point is move out minscreen,need ajust!");
                    clampToScreen(this.pointCoords[j]);
                }
                mapCoords(this.pointCoords[j]);
                event.getPointerProperties(i, this.pointProperties[j]);
                j++;
            }
        }
        // The leaver's coordinates lie outside the window, so they are clamped to its edge before
        // mapping; the app sees the finger lift at the border.
        event.getPointerProperties(upPointIndex, this.pointProperties[j]);
        event.getPointerCoords(upPointIndex, this.pointCoords[j]);
        clampToScreen(this.pointCoords[j]);
        mapCoords(this.pointCoords[j]);
        int motionEventAction = MotionEvent.ACTION_POINTER_UP | (j << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        if (j != insidePointCount - 1) {
            log("Exception: contruct point_up event has problem,the point is not right   insidePointCount:" + insidePointCount + "  j:" + j + "  pointCount:" + pointCount);
            dumpPointStatus();
        }
        return MotionEvent.obtain(downTime, eventTime, motionEventAction, insidePointCount, this.pointProperties, this.pointCoords, metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlag, source, flags);
    }

    /**
     * Covers the same union of rects as getRegion, so it is true exactly when getRegion would
     * return non-zero.
     */
    private boolean isInsideMinScreen(float x, float y) {
        if (this.service.getExpandBottomArea().contains(x, y) || this.service.getExpandTopArea().contains(x, y) || this.service.getTouchRect().contains(x, y)) {
            return true;
        }
        if (this.service.isRightEdge() && this.service.getRightPanelRect().contains(x, y)) {
            return true;
        }
        if (this.service.isLeftEdge() && this.service.getLeftPanelRect().contains(x, y)) {
            return true;
        }
        return false;
    }

    // maps a screen coordinate in one of the min screen regions to the full-size app coordinate
    private boolean mapCoords(MotionEvent.PointerCoords coords) {
        float t;
        // Region 1 is a plain translate and scale. Example: touch rect left 100, top 200, scale 3,
        // point (150, 260) gives (150, 180). Region 0 returns false and leaves the coordinates
        // unchanged; checkCoords logs that.
        int region = getRegion(coords.x, coords.y);
        if (region != 1) {
            if (region == 2) {
                RectF rect = this.service.getRightPanelRect();
                int screenWidth = this.service.getScreenWidth();
                // The right region is halved horizontally before scaling, so a screen pixel there
                // moves half as far as in the min screen. Example: min screen left 100, region
                // left 400, scale 3, x 410 gives (400 + 5 - 100) * 3 = 915. A result within 1 of
                // getScreenWidth() is pinned to width - 1.
                t = ((rect.left + ((coords.x - rect.left) / 2.0f)) - this.service.getTouchRect().left) * this.service.getScale();
                if (Math.abs(t - screenWidth) <= 1.0f) {
                    t = screenWidth - 1;
                }
                coords.y = (coords.y - this.service.getTouchRect().top) * this.service.getScale();
                coords.x = t;
                return true;
            } else if (region == 3) {
                float rightEdge = this.service.getLeftPanelRect().right;
                // Mirror image of the right region: the distance from the panel's right edge is
                // halved. Example: panel right 100, touch rect left 100, scale 3, x 80 gives (100
                // - 10 - 100) * 3 = -30, which the next check turns into 0.
                t = ((rightEdge - ((rightEdge - coords.x) / 2.0f)) - this.service.getTouchRect().left) * this.service.getScale();
                if (t <= 1.0f) {
                    t = 0.0f;
                }
                coords.y = (coords.y - this.service.getTouchRect().top) * this.service.getScale();
                coords.x = t;
                return true;
            } else if (region == 4) {
                int topGap = this.service.getExpandTopPadding();
                // y is measured from the app's top: it is linear in the distance from min screen
                // top + topGap, with slope topGap / (topRegionHeight + topGap) / scale. Results at
                // or below 1 become 0. x uses the min screen mapping.
                t = ((((float) topGap) / (this.service.getScaledStatusBarHeight() + ((float) topGap))) / this.service.getScale()) * ((this.service.getTouchRect().top + ((float) topGap)) - coords.y);
                // Example: topGap 20, scaled status bar height 60, scale 2 give a slope of 20 / 80
                // / 2 = 0.125. With touch rect top 300 and y 290, t is 0.125 * (320 - 290) = 3.75.
                if (t <= 1.0f) {
                    t = 0.0f;
                }
                coords.x = (coords.x - this.service.getTouchRect().left) * this.service.getScale();
            } else if (region != 5) {
                log("the coord has proplem  coords x:" + coords.x + " y:" + coords.y + "  minscreen:" + this.service.getTouchRect());
                return false;
            } else {
                float bottomGap = this.service.getExpandBottomPadding();
                float maxHeight = this.service.getScaledUpSlideHeight() + bottomGap;
                // This local is the slope of the strip mapping, not the service scale, which
                // divides it.
                float scale = (bottomGap / maxHeight) / this.service.getScale();
                // Bottom counterpart: the slope uses bottomGap and the bottom region height.
                // Results above getScreenHeight() - 1 are set to getScreenHeight().
                t = this.service.getScreenHeight() - scale * ((coords.y - this.service.getTouchRect().bottom) + bottomGap);
                // Example: bottomGap 20, scaled up-slide height 60, scale 2 give a slope of 0.125.
                // With screen height 2000, touch rect bottom 900 and y 910, t is 2000 - 0.125 * 30
                // = 1996.25.
                if (t > this.service.getScreenHeight() - 1) {
                    t = this.service.getScreenHeight();
                }
                coords.x = (coords.x - this.service.getTouchRect().left) * this.service.getScale();
            }
        } else {
            coords.x = (coords.x - this.service.getTouchRect().left) * this.service.getScale();
            t = (coords.y - this.service.getTouchRect().top) * this.service.getScale();
        }
        // Regions 2 and 3 set y and return early; regions 1, 4 and 5 fall through to here with y
        // in t.
        coords.y = t;
        return true;
    }

    /**
     * Closes the app gesture: it clears traceActive and sends one pointer in slot 0, clamped into
     * the window and then mapped. The event time is the current uptime, and the down time is the
     * stored one.
     */
    private MotionEvent buildUpEvent(MotionEvent event, int pointerIndex, int pointCount) {
        log("triger up event!");
        this.traceActive = false;
        long downTime = this.downTime;
        long upTime = SystemClock.uptimeMillis();
        int metaState = event.getMetaState();
        int buttonState = event.getButtonState();
        float xPrecision = event.getXPrecision();
        float yPrecision = event.getYPrecision();
        int deviceId = event.getDeviceId();
        int edgeFlag = event.getEdgeFlags();
        int flags = event.getFlags();
        int source = event.getSource();
        event.getPointerProperties(pointerIndex, this.pointProperties[0]);
        event.getPointerCoords(pointerIndex, this.pointCoords[0]);
        clampToScreen(this.pointCoords[0]);
        mapCoords(this.pointCoords[0]);
        return MotionEvent.obtain(this.downTime, upTime, MotionEvent.ACTION_UP, 1, this.pointProperties, this.pointCoords, metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlag, source, flags);
    }

    /**
     * Lazily creates the shared instance with no synchronization. After reset, the next call
     * builds a fresh object that reads MinScreenService again.
     */
    public static TraceTouchObj getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new TraceTouchObj();
        return instance;
    }

    public static void reset() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Maps every pointer of the event while keeping its action, count and order. It is used for
     * real DOWN, UP and CANCEL and for unhandled actions. It stamps the stored downTime, not the
     * event's own. Pointers that lie in no region keep raw coordinates and are logged by index.
     */
    private MotionEvent checkCoords(MotionEvent event) {
        long downTime = this.downTime;
        long eventTime = event.getEventTime();
        int action = event.getAction();
        int pointerCount = event.getPointerCount();
        int metaState = event.getMetaState();
        int buttonState = event.getButtonState();
        float xPrecision = event.getXPrecision();
        float yPrecision = event.getYPrecision();
        int deviceId = event.getDeviceId();
        int edgeFlag = event.getEdgeFlags();
        int flags = event.getFlags();
        int source = event.getSource();
        int j = 0;
        for (int i = 0; i < pointerCount; i++) {
            event.getPointerProperties(i, this.pointProperties[j]);
            event.getPointerCoords(i, this.pointCoords[j]);
            if (!mapCoords(this.pointCoords[j])) {
                log("coordsCheck  wrong:" + j);
            }
            j++;
        }
        return MotionEvent.obtain(downTime, eventTime, action, pointerCount, this.pointProperties, this.pointCoords, metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlag, source, flags);
    }

    /**
     * Logs each tracked id with its status name; the names are indexed as noted on outsideMoving.
     */
    private void dumpPointStatus() {
        log("dumpPointStatus start  trace points:" + this.pointStatuses.size());
        for (Map.Entry<Integer, PointStatus> entry : this.pointStatuses.entrySet()) {
            PointStatus pointStatus = entry.getValue();
            log("--------point id:" + entry.getKey() + "  point status:" + statusNames[pointStatus.status - outsideMoving]);
        }
        log("dumpPointStatus end");
    }

    /**
     * Every tracked pointer not marked outsideMoving counts as inside, including one whose status
     * was just changed in place.
     */
    private int getInsidePointCount() {
        return this.pointStatuses.size() - getOutsidePointCount();
    }

    private int getOutsidePointCount() {
        int outSidePointCount = 0;
        for (Map.Entry<Integer, PointStatus> entry : this.pointStatuses.entrySet()) {
            if (entry.getValue().status == outsideMoving) {
                outSidePointCount++;
            }
        }
        return outSidePointCount;
    }

    private boolean isTraceActive() {
        return this.traceActive;
    }

    /**
     * Adds 10 slots per call and fills every new slot with a fresh object. Example: capacity 10
     * and a 10-pointer event give 20. The static capacity changes for all instances, but only this
     * instance's arrays are replaced.
     */
    private void expandPointBuffer() {
        log("the Pointer buf is too small,need extend!");
        this.pointCoords = null;
        this.pointProperties = null;
        pointCapacity += 10;
        this.pointCoords = new MotionEvent.PointerCoords[pointCapacity];
        this.pointProperties = new MotionEvent.PointerProperties[pointCapacity];
        for (int i = 0; i < pointCapacity; i++) {
            this.pointCoords[i] = new MotionEvent.PointerCoords();
            this.pointProperties[i] = new MotionEvent.PointerProperties();
        }
    }

    /**
     * Sends an implicit broadcast with that action through the service's application context; no
     * extras are attached.
     */
    private void sendScreenShotBroadcast() {
        Intent intent = new Intent("vivo.intent.action.SCREEN_SHOT");
        this.service.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Maps every pointer and keeps the event's own times and action, without reading or changing
     * pointStatuses. Unlike the trace methods, it does not grow the buffers, so the event must
     * have fewer pointers than pointCapacity.
     */
    public MotionEvent transformEvent(MotionEvent event) {
        long downTimeMs = event.getDownTime();
        long eventTimeMs = event.getEventTime();
        int pointerCount = event.getPointerCount();
        int actionCode = event.getAction();
        int metaStates = event.getMetaState();
        int buttonStats = event.getButtonState();
        float xPrecision = event.getXPrecision();
        float yPrecision = event.getYPrecision();
        int deviceId = event.getDeviceId();
        int edgeFlag = event.getEdgeFlags();
        int flags = event.getFlags();
        int source = event.getSource();
        for (int i = 0; i < pointerCount; i++) {
            event.getPointerCoords(i, this.pointCoords[i]);
            mapCoords(this.pointCoords[i]);
            event.getPointerProperties(i, this.pointProperties[i]);
        }
        return MotionEvent.obtain(downTimeMs, eventTimeMs, actionCode, pointerCount, this.pointProperties, this.pointCoords, metaStates, buttonStats, xPrecision, yPrecision, deviceId, edgeFlag, source, flags);
    }

    public void setSwipeFlag(boolean b) {
        this.swipeFlag = b;
    }

    public boolean isSwipeFlag() {
        return this.swipeFlag;
    }

    /**
     * Main tracker while a gesture is live in the min screen. Returns the rewritten event for the
     * app, or null when this event yields nothing for it, such as a finger going down outside.
     * While no trace is active, the raw event also goes to onSeizedTouchEvent. When a DOWN
     * has just been synthesized, a cancel goes there instead.
     */
    public MotionEvent traceInnerTouchEvent(MotionEvent event) {
        boolean needCancel = false;
        MotionEvent forwardEvent = event;
        int pointCount = event.getPointerCount();
        // Grows the buffers before any builder runs, so every pointer index of this event has a
        // slot.
        if (pointCount >= pointCapacity) {
            expandPointBuffer();
        }
        if (isFrameMoveFlag()) {
            log("the trace status is wrong!,mFrameButtonMoveInTrigerMinScreenDown flag is not reset!");
        }
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        MotionEvent lastEvent = null;
        if (this.service == null) {
            this.service = MinScreenService.getInstance();
        }
        switch (actionCode) {
            // A real DOWN resets the map to this one pointer, arms the three-finger check and
            // reposts shotRunnable. It returns a mapped copy; traceActive is true, so the raw DOWN
            // is not forwarded.
            case MotionEvent.ACTION_DOWN:
                this.traceActive = true;
                this.downTime = event.getDownTime();
                int downPointId = event.getPointerId(event.getActionIndex());
                this.pointStatuses.clear();
                PointStatus status = this.pointStatuses.get(Integer.valueOf(downPointId));
                if (status == null) {
                    status = new PointStatus();
                    this.pointStatuses.put(Integer.valueOf(downPointId), status);
                }
                status.status = traceNormal;
                this.threePointerReady = true;
                this.shotTriggered = false;
                this.handler.removeCallbacks(this.shotRunnable);
                this.handler.postDelayed(this.shotRunnable, shotDelay);
                lastEvent = checkCoords(event);
                break;
            // A mapped copy is returned only if a trace was open. Everything is then cleared, and
            // because traceActive ends up false, the raw UP or CANCEL is also forwarded at the
            // end.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isTraceActive()) {
                    lastEvent = checkCoords(event);
                }
                this.traceActive = false;
                this.pointStatuses.clear();
                this.gestureFlag = false;
                this.threePointerReady = false;
                this.handler.removeCallbacks(this.shotRunnable);
                break;
            // Pointers are scanned in order, and the first boundary crossing builds one event and
            // ends the loop. A later pointer that crossed in the same event keeps its old status,
            // so the next MOVE detects it.
            case MotionEvent.ACTION_MOVE:
                boolean produceEvent = false;
                for (int i = 0; i < pointCount; i++) {
                    float x = event.getX(i);
                    float y = event.getY(i);
                    int pointId = event.getPointerId(i);
                    PointStatus pointStatus = this.pointStatuses.get(Integer.valueOf(pointId));
                    if (isInsideMinScreen(x, y)) {
                        if (pointStatus == null) {
                            continue;
                        } else if (pointStatus.status == outsideMoving) {
                            pointStatus.status = traceNormal;
                            // With one pointer, or when this finger is the only one inside, the
                            // app receives a fresh DOWN, and needCancel sends a cancel to the
                            // seized-touch handler.
                            if (pointCount == 1) {
                                lastEvent = buildDownEvent(event, i, pointCount);
                                produceEvent = true;
                                needCancel = true;
                            } else {
                                // Counted after this pointer became traceNormal, so a count of 1
                                // means it is the only inside finger.
                                int insidePointCount = getInsidePointCount();
                                if (insidePointCount == 1) {
                                    lastEvent = buildDownEvent(event, i, pointCount);
                                    produceEvent = true;
                                    needCancel = true;
                                } else {
                                    lastEvent = buildPointerDownEvent(event, i, pointCount, insidePointCount);
                                    produceEvent = true;
                                }
                            }
                        } else {
                            continue;
                        }
                    } else if (pointStatus == null) {
                        continue;
                    } else if (pointStatus.status == traceNormal) {
                        // The leaver is marked outside before counting, so insidePointCount
                        // excludes it. A count of 0 ends the gesture with UP; otherwise the
                        // POINTER_UP gets the count plus one for the leaver.
                        pointStatus.status = outsideMoving;
                        if (pointCount == 1) {
                            lastEvent = buildUpEvent(event, i, pointCount);
                            produceEvent = true;
                        } else {
                            int insidePointCount = getInsidePointCount();
                            if (insidePointCount == 0) {
                                lastEvent = buildUpEvent(event, i, pointCount);
                                produceEvent = true;
                            } else {
                                lastEvent = buildPointerUpEvent(event, i, pointCount, insidePointCount + 1);
                                produceEvent = true;
                            }
                        }
                    } else {
                        continue;
                    }
                    if (produceEvent) {
                        break;
                    }
                }
                // With no crossing and an open gesture, the app gets a MOVE holding only the
                // inside fingers.
                if (!produceEvent && isTraceActive()) {
                    lastEvent = buildMoveEvent(event, pointCount);
                    // The inside fingers are compared with their start positions in mapped
                    // coordinates, and the first finger past moveThreshold in either direction
                    // sets the trend. Example: threshold 10, startY 500, currY 485 gives 15 > 10,
                    // so the trend is -1. shotTriggered then stops further checks for this
                    // gesture.
                    if (this.threePointerReady && !this.shotTriggered && getInsidePointCount() == 3) {
                        for (int i = 0; i < getInsidePointCount() && i < 3; i++) {
                            int currY = (int) lastEvent.getY(i);
                            // The threshold and newGesture are read again through reflection on
                            // every loop pass.
                            int moveThreshold = ((Integer) MinScreenUtil.invokeStaticMethodForResult("android.os.SystemProperties", "getInt", new Class[]{String.class, Integer.TYPE}, new Object[]{"persist.vivo.shot.threshold", 10})).intValue();
                            VLog.d("TraceTouchObj|ScreenShot", "break check because fling dis : " + (currY - this.startY[i]) + ";threshold=" + moveThreshold + ";mService.getScale()=" + this.service.getScale());
                            this.newGesture = ((Boolean) MinScreenUtil.invokeStaticMethodForResult("android.os.SystemProperties", "getBoolean", new Class[]{String.class, Boolean.TYPE}, new Object[]{"persist.vivo.new_three_finger_gesture", false})).booleanValue();
                            if (this.startY[i] - currY > moveThreshold) {
                                // The direction that sets gestureFlag and swipeFlag swaps with
                                // newGesture: up when it is false, down when it is true.
                                if (this.newGesture) {
                                    this.gestureFlag = false;
                                } else {
                                    this.gestureFlag = true;
                                    this.swipeFlag = true;
                                }
                                this.shotTriggered = true;
                                this.pointerTrend = -1;
                                break;
                            }
                            if (currY - this.startY[i] > moveThreshold) {
                                if (this.newGesture) {
                                    this.gestureFlag = true;
                                    this.swipeFlag = true;
                                } else {
                                    this.gestureFlag = false;
                                }
                                this.shotTriggered = true;
                                this.pointerTrend = 1;
                                break;
                            }
                        }
                    }
                }
                break;
            // A POINTER_DOWN is logged and ignored when the map is empty, that is when no DOWN was
            // recorded. A new inside finger becomes the app's DOWN if every other tracked finger
            // is outside; otherwise it joins a filtered POINTER_DOWN.
            case MotionEvent.ACTION_POINTER_DOWN:
                int downPointIndex = event.getActionIndex();
                int newPointId = event.getPointerId(downPointIndex);
                float downPointX = event.getX(downPointIndex);
                float downPointY = event.getY(downPointIndex);
                if (this.pointStatuses.size() != 0) {
                    PointStatus downPointStatus = this.pointStatuses.get(Integer.valueOf(newPointId));
                    if (downPointStatus == null) {
                        downPointStatus = new PointStatus();
                        this.pointStatuses.put(Integer.valueOf(newPointId), downPointStatus);
                    }
                    if (isInsideMinScreen(downPointX, downPointY)) {
                        downPointStatus.status = traceNormal;
                        // The outside count equals size - 1 only when the new pointer is the only
                        // one inside.
                        if (getOutsidePointCount() == this.pointStatuses.size() - 1) {
                            lastEvent = buildDownEvent(event, downPointIndex, pointCount);
                            needCancel = true;
                            this.threePointerReady = true;
                            this.shotTriggered = false;
                            this.handler.removeCallbacks(this.shotRunnable);
                            this.handler.postDelayed(this.shotRunnable, shotDelay);
                            VLog.d("TraceTouchObj|ScreenShot", "ACTION_POINTER_DOWN mThreePointerReady=" + this.threePointerReady);
                        } else {
                            VLog.d("TraceTouchObj|ScreenShot", "getInsidePointCount()=" + getInsidePointCount() + ";mThreePointerReady=" + this.threePointerReady);
                            lastEvent = buildFilteredEvent(event, downPointIndex, pointCount);
                            // A fourth inside finger disarms the three-finger check for the rest
                            // of the gesture.
                            if (getInsidePointCount() > 3) {
                                this.threePointerReady = false;
                            }
                            // Third finger down: the pending shot callback is removed and mapped
                            // start positions are taken from the packed event, so index i is the
                            // i-th inside finger.
                            if (this.threePointerReady && getInsidePointCount() == 3) {
                                VLog.d("TraceTouchObj|ScreenShot", "three pointer ready for screenshot");
                                this.handler.removeCallbacks(this.shotRunnable);
                                for (int i = 0; i < getInsidePointCount() && i < 3; i++) {
                                    if (lastEvent != null) {
                                        this.startX[i] = (int) lastEvent.getX(i);
                                        this.startY[i] = (int) lastEvent.getY(i);
                                    }
                                }
                            }
                        }
                    } else {
                        // The new finger is recorded as outside, so a later MOVE can promote it
                        // when it enters.
                        log("the finger in large screen,need throw the event(POINTER_DOWN)");
                        downPointStatus.status = outsideMoving;
                    }
                } else {
                    log("Exception:the first touch is not record!  may be the touch was down when the minscreen start!");
                }
                break;
            // An inside finger that lifts while it is the last inside finger sends UP and closes
            // the trace, so the raw event is also forwarded. Otherwise a filtered POINTER_UP is
            // sent. The entry is removed only after building, so the builders still count it.
            case MotionEvent.ACTION_POINTER_UP:
                int upPointerId = event.getPointerId(event.getActionIndex());
                PointStatus upPointStatus = this.pointStatuses.get(Integer.valueOf(upPointerId));
                if (upPointStatus != null) {
                    if (upPointStatus.status == traceNormal) {
                        if (getOutsidePointCount() == this.pointStatuses.size() - 1) {
                            lastEvent = buildUpEvent(event, event.getActionIndex(), pointCount);
                            this.gestureFlag = false;
                        } else {
                            lastEvent = buildFilteredEvent(event, event.getActionIndex(), pointCount);
                            // Runs only if the check was armed and a move triggered it with three
                            // inside fingers, counting the one lifting now. End positions come
                            // from the packed POINTER_UP event.
                            if (this.threePointerReady && this.shotTriggered && getInsidePointCount() == 3) {
                                this.threePointerReady = false;
                                this.handler.removeCallbacks(this.shotRunnable);
                                boolean allFlung = true;
                                for (int i = 0; i < getInsidePointCount() && i < 3; i++) {
                                    if (lastEvent != null) {
                                        this.endX[i] = (int) lastEvent.getX(i);
                                        this.endY[i] = (int) lastEvent.getY(i);
                                    }
                                    this.moveX[i] = this.endX[i] - this.startX[i];
                                    this.moveY[i] = this.endY[i] - this.startY[i];
                                    // Example: shotThreshold 200 and scale 2 give 100. startY 800
                                    // and endY 650 give moveY -150; times trend -1 that is 150 >
                                    // 100, so it is a fling. Every finger must pass for allFlung.
                                    boolean isFling = this.moveY[i] * this.pointerTrend > (this.shotThreshold * 1.0f) / this.service.getScale();
                                    VLog.d("TraceTouchObj|ScreenShot", i + "~start : " + this.startY[i] + " ,end : " + this.endY[i] + " ,mPointerTrend = " + this.pointerTrend + ",isFlinger=" + isFling + " ,mThreshold=" + ((this.shotThreshold * 1.0f) / this.service.getScale()));
                                    allFlung = allFlung && isFling;
                                }
                                VLog.d("TraceTouchObj|ScreenShot", "isNewGesture:" + this.newGesture);
                                // The broadcast is sent only when all three flung and the trend
                                // matches newGesture: up when it is false, down when it is true.
                                // Otherwise a report is sent through FfpmReporter with a
                                // sub-reason chosen by allFlung.
                                if (allFlung && ((!this.newGesture && this.pointerTrend == -1) || (this.newGesture && this.pointerTrend == 1))) {
                                    VLog.d("TraceTouchObj|ScreenShot", "requestScreenShot.");
                                    sendScreenShotBroadcast();
                                } else {
                                    FfpmReporter.reportWithSubReason("10085_3", 3, allFlung ? "10085_3_2" : "10085_3_1");
                                }
                            }
                        }
                    } else {
                        log("the finger in large screen,need throw the event(POINTER_UP)");
                    }
                    // Removed for both inside and outside fingers, so the map holds only fingers
                    // still down.
                    this.pointStatuses.remove(Integer.valueOf(upPointerId));
                    break;
                } else {
                    log("Execption:the point have down,but no traced!  on traceInnerTouchEvent:pointer_up_event");
                    break;
                }
            default:
                lastEvent = checkCoords(event);
                break;
        }
        if (!isTraceActive() || needCancel) {
            if (needCancel) {
                log("ACTION_CANCEL  to SeizedClickObj");
                // The cancel is built with the short obtain form and recycled right after the
                // call, so the receiver must not keep a reference to it.
                forwardEvent = MotionEvent.obtain(1, 1, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            }
            this.service.onSeizedTouchEvent(forwardEvent);
            if (needCancel) {
                forwardEvent.recycle();
            }
        }
        return lastEvent;
    }

    public boolean isGestureFlag() {
        return this.gestureFlag;
    }

    /**
     * Same pointer tracking and event synthesis as traceInnerTouchEvent, without arming or
     * evaluating the three-finger check and without changing gestureFlag or swipeFlag. It returns
     * the event for the app, or null, and forwards to the seized-touch handler under the same
     * rule.
     */
    public MotionEvent traceInnerTouchEventLite(MotionEvent event) {
        boolean needCancel = false;
        int pointCount = event.getPointerCount();
        if (pointCount >= pointCapacity) {
            expandPointBuffer();
        }
        if (isFrameMoveFlag()) {
            log("the trace status is wrong!,mFrameButtonMoveInTrigerMinScreenDown flag is not reset!");
        }
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        MotionEvent lastEvent = null;
        if (this.service == null) {
            this.service = MinScreenService.getInstance();
        }
        switch (actionCode) {
            // Same reset as the full tracker, but shotRunnable is neither removed nor posted.
            case MotionEvent.ACTION_DOWN:
                this.traceActive = true;
                this.downTime = event.getDownTime();
                int downPointId = event.getPointerId(event.getActionIndex());
                this.pointStatuses.clear();
                PointStatus status = this.pointStatuses.get(Integer.valueOf(downPointId));
                if (status == null) {
                    status = new PointStatus();
                    this.pointStatuses.put(Integer.valueOf(downPointId), status);
                }
                status.status = traceNormal;
                lastEvent = checkCoords(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isTraceActive()) {
                    lastEvent = checkCoords(event);
                }
                this.traceActive = false;
                this.pointStatuses.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                boolean produceEvent = false;
                for (int i = 0; i < pointCount; i++) {
                    float x = event.getX(i);
                    float y = event.getY(i);
                    int pointId = event.getPointerId(i);
                    PointStatus pointStatus = this.pointStatuses.get(Integer.valueOf(pointId));
                    if (isInsideMinScreen(x, y)) {
                        if (pointStatus == null) {
                            continue;
                        } else if (pointStatus.status == outsideMoving) {
                            pointStatus.status = traceNormal;
                            if (pointCount == 1) {
                                lastEvent = buildDownEvent(event, i, pointCount);
                                produceEvent = true;
                                needCancel = true;
                            } else {
                                int insidePointCount = getInsidePointCount();
                                if (insidePointCount == 1) {
                                    lastEvent = buildDownEvent(event, i, pointCount);
                                    produceEvent = true;
                                    needCancel = true;
                                } else {
                                    lastEvent = buildPointerDownEvent(event, i, pointCount, insidePointCount);
                                    produceEvent = true;
                                }
                            }
                        } else {
                            continue;
                        }
                    } else if (pointStatus == null) {
                        continue;
                    } else if (pointStatus.status == traceNormal) {
                        pointStatus.status = outsideMoving;
                        if (pointCount == 1) {
                            lastEvent = buildUpEvent(event, i, pointCount);
                            produceEvent = true;
                        } else {
                            int insidePointCount = getInsidePointCount();
                            if (insidePointCount == 0) {
                                lastEvent = buildUpEvent(event, i, pointCount);
                                produceEvent = true;
                            } else {
                                lastEvent = buildPointerUpEvent(event, i, pointCount, insidePointCount + 1);
                                produceEvent = true;
                            }
                        }
                    } else {
                        continue;
                    }
                    if (produceEvent) {
                        break;
                    }
                }
                if (!produceEvent && isTraceActive()) {
                    lastEvent = buildMoveEvent(event, pointCount);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                int downPointIndex = event.getActionIndex();
                int newPointId = event.getPointerId(downPointIndex);
                float downPointX = event.getX(downPointIndex);
                float downPointY = event.getY(downPointIndex);
                if (this.pointStatuses.size() != 0) {
                    PointStatus downPointStatus = this.pointStatuses.get(Integer.valueOf(newPointId));
                    if (downPointStatus == null) {
                        downPointStatus = new PointStatus();
                        this.pointStatuses.put(Integer.valueOf(newPointId), downPointStatus);
                    }
                    if (isInsideMinScreen(downPointX, downPointY)) {
                        downPointStatus.status = traceNormal;
                        // The new pointer is the only inside finger, so it becomes the app's DOWN
                        // and a cancel goes to the seized-touch handler.
                        if (getOutsidePointCount() == this.pointStatuses.size() - 1) {
                            lastEvent = buildDownEvent(event, downPointIndex, pointCount);
                            needCancel = true;
                            break;
                        } else {
                            lastEvent = buildFilteredEvent(event, downPointIndex, pointCount);
                            break;
                        }
                    } else {
                        log("the finger in large screen,need throw the event(POINTER_DOWN)");
                        downPointStatus.status = outsideMoving;
                        break;
                    }
                } else {
                    log("Exception:the first touch is not record!  may be the touch was down when the minscreen start!");
                    break;
                }
            case MotionEvent.ACTION_POINTER_UP:
                int upPointerId = event.getPointerId(event.getActionIndex());
                PointStatus upPointStatus = this.pointStatuses.get(Integer.valueOf(upPointerId));
                if (upPointStatus != null) {
                    if (upPointStatus.status == traceNormal) {
                        // Last inside finger up: the trace closes as in the full tracker, and
                        // gestureFlag is left unchanged.
                        if (getOutsidePointCount() == this.pointStatuses.size() - 1) {
                            lastEvent = buildUpEvent(event, event.getActionIndex(), pointCount);
                        } else {
                            lastEvent = buildFilteredEvent(event, event.getActionIndex(), pointCount);
                        }
                    } else {
                        log("the finger in large screen,need throw the event(POINTER_UP)");
                    }
                    this.pointStatuses.remove(Integer.valueOf(upPointerId));
                    break;
                } else {
                    log("Execption:the point have down,but no traced!  on traceInnerTouchEvent:pointer_up_event");
                    break;
                }
            default:
                lastEvent = checkCoords(event);
                break;
        }
        // Forwarding happens after the switch, so the raw event goes out only once the status
        // changes for this event are made.
        MotionEvent forwardEvent = event;
        if (!isTraceActive() || needCancel) {
            if (needCancel) {
                log("ACTION_CANCEL  to SeizedClickObj");
                forwardEvent = MotionEvent.obtain(1, 1, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            }
            this.service.onSeizedTouchEvent(forwardEvent);
            if (needCancel) {
                forwardEvent.recycle();
            }
        }
        return lastEvent;
    }

    /**
     * Tracks fingers while none is inside the window, marking each one outsideMoving, and never
     * builds an event. It returns false when a moving pointer or a new POINTER_DOWN lies inside;
     * true otherwise, including for unknown actions.
     */
    public boolean traceOutsideTouchEvent(MotionEvent event) {
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        int pointCount = event.getPointerCount();
        if (pointCount >= pointCapacity) {
            expandPointBuffer();
        }
        if (this.service == null) {
            this.service = MinScreenService.getInstance();
        }
        switch (actionCode) {
            // Starts a fresh map with this pointer marked outside. traceActive is not changed
            // here.
            case MotionEvent.ACTION_DOWN:
                int pointerId = event.getPointerId(event.getActionIndex());
                this.downTime = event.getDownTime();
                this.pointStatuses.clear();
                PointStatus status = this.pointStatuses.get(Integer.valueOf(pointerId));
                if (status == null) {
                    status = new PointStatus();
                    this.pointStatuses.put(Integer.valueOf(pointerId), status);
                }
                status.status = outsideMoving;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.pointStatuses.clear();
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < pointCount; i++) {
                    // Any pointer inside returns false, and every status stays outsideMoving;
                    // traceInnerTouchEvent's MOVE branch promotes that state to a synthesized
                    // DOWN.
                    if (isInsideMinScreen(event.getX(i), event.getY(i))) {
                        log("find on finger move in minscreen,need do nothing,switch to inside trace!");
                        return false;
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                int downPointIndex = event.getActionIndex();
                // On false, the new pointer is not added to the map here.
                if (isInsideMinScreen(event.getX(downPointIndex), event.getY(downPointIndex))) {
                    log("the new  finger down in minscreen,need do nothing,switch to inside trace!");
                    return false;
                } else {
                    int downPointId = event.getPointerId(downPointIndex);
                    PointStatus downPointStatus = this.pointStatuses.get(Integer.valueOf(downPointId));
                    if (downPointStatus == null) {
                        downPointStatus = new PointStatus();
                        this.pointStatuses.put(Integer.valueOf(downPointId), downPointStatus);
                    }
                    downPointStatus.status = outsideMoving;
                    return true;
                }
            case MotionEvent.ACTION_POINTER_UP:
                int upPointerId = event.getPointerId(event.getActionIndex());
                PointStatus upPointStatus = this.pointStatuses.get(Integer.valueOf(upPointerId));
                if (upPointStatus != null) {
                    this.pointStatuses.remove(Integer.valueOf(upPointerId));
                    return true;
                }
                log("Execption:the point have down,but no traced!  on traceOutsideTouchEvent:pointer_up_event");
                return true;
            default:
                return true;
        }
    }

    /**
     * Adds the pointer as traceNormal if it is not tracked yet; an existing entry keeps its
     * status. It clears frameMoveFlag and builds a DOWN from pointer index 0, which also opens the
     * trace and stamps a new downTime.
     */
    public MotionEvent triggerFrameButtonDown(MotionEvent event) {
        log("triger down event because of frame button move in!");
        int downPointId = event.getPointerId(event.getActionIndex());
        if (this.pointStatuses.get(Integer.valueOf(downPointId)) == null) {
            PointStatus status = new PointStatus();
            status.status = traceNormal;
            this.pointStatuses.put(Integer.valueOf(downPointId), status);
        }
        this.frameMoveFlag = false;
        return buildDownEvent(event, 0, 1);
    }

    /**
     * Clears only the open-gesture flag and the map; the shot flags, gestureFlag and any pending
     * shotRunnable are left as they are.
     */
    public void resetTrace() {
        this.traceActive = false;
        this.pointStatuses.clear();
    }

    /**
     * Marks that a frame-button DOWN is pending; triggerFrameButtonDown clears it, and the trace
     * methods log while it stays set.
     */
    public void setFrameMoveFlag() {
        log("setTrigerMinScreenDownFlag   ---need reset the flag,or will wrong!");
        this.frameMoveFlag = true;
    }

    public boolean isFrameMoveFlag() {
        return this.frameMoveFlag;
    }
}
