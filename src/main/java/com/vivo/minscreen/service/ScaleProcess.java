/*
 * Drives the pinch-to-resize, drag-to-move and edge-dot-resize gestures of a floating window. It
 * turns touch events into a scale value, an outer window rectangle and a top-left position, and
 * pushes them to MinScreenService, FloatWindowView and ScaleFrameView. Scale divides the screen
 * size: content width is screenWidth / scale, so a larger scale means a smaller window. beginScale
 * must run before any gesture to load screen size, drag bounds, the rectangle and the scale
 * limits, and bindViews must run before gestures reach the view calls. anchorPos, scale and the
 * panel size hold committed state, while currentPos, windowPos and windowRect hold in-gesture
 * state that an UP or onVirtualTouchUp copies back.
 */
package com.vivo.minscreen.service;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.display.FfpmReporter;
import app.display.PinchZoomListener;

import com.vivo.minscreen.view.FloatWindowView;
import com.vivo.minscreen.view.ScaleFrameView;
import com.vivo.minscreen.view.TouchNode;
import com.vivo.minscreen.view.TouchNode.TouchListener;

import vivo.util.VLog;

public class ScaleProcess {
    // Indexed by status - 4096.
    private static final String[] statusNames = new String[]{"STATUS_INVALID", "STATUS_SCALE", "STATUC_MOVE", "STATUS_DOT_SCALE", "STATUS_VIRTUAL_UP"};
    /**
     * Padding around the content: sidePadding on each side, topPadding above and bottomPadding
     * below; added to the content size to give the outer window rectangle.
     */
    private int bottomPadding;
    /**
     * Committed content size, recomputed from windowRect minus padding when a resize ends;
     * getDotScale and both pivot choices measure against it.
     */
    private int panelHeight;
    private int panelWidth;
    /**
     * Committed scale; it stays fixed during a gesture, so every MOVE computes size and position
     * from the gesture's starting state rather than the previous MOVE, and rounding does not build
     * up.
     */
    private float scale;
    private int screenHeight;
    private int screenWidth;
    private int sidePadding;
    private int topPadding;
    /**
     * Static, so each throttle timestamp is shared by every ScaleProcess instance; the pinch/move
     * listener and the dot listener each have their own.
     */
    private static long lastMoveTime = 0;
    private static long lastDotTime = 0;
    private FloatWindowView windowView;
    private ScaleFrameView mScaleFrameView;
    /**
     * The matrix and tmpPoints are reused by adjustScaleCenter, so no objects are created per
     * MOVE.
     */
    private Matrix scaleMatrix = new Matrix();
    /**
     * pivot is the point in content coordinates that stays fixed while scaling; adjustedPivot
     * receives the pivot adjustScaleCenter derives when it had to clamp.
     */
    private ScalePoint pivot = new ScalePoint();
    private ScalePoint adjustedPivot = new ScalePoint();
    /**
     * Top-left the window is being scaled to; written by adjustScaleCenter, then pushed away from
     * curved edges.
     */
    private PointF windowPos = new PointF();
    /**
     * Outer window rectangle including padding; dots are laid out around it, and the committed
     * panel size and anchor are derived from it.
     */
    private RectF windowRect = new RectF();
    private float[] tmpPoints = new float[]{0.0f, 0.0f};
    /**
     * anchorPos is the committed top-left; currentPos is the top-left during a drag and the base
     * position adjustScaleCenter scales from.
     */
    private PointF anchorPos = new PointF();
    private PointF currentPos = new PointF();
    /**
     * Allowed range for the window's top-left while dragging, set by updateBounds for the current
     * content size.
     */
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;
    /**
     * Limits from the service; since size is screen / scale, maxScale gives the smallest window
     * and minScale the largest.
     */
    private float maxScale;
    private float minScale;
    private ScaleTouchListener scaleTouchListener = new ScaleTouchListener();
    private DotTouchListener dotTouchListener = new DotTouchListener();
    /**
     * Gesture mode: 4096 idle, 4097 pinch scale, 4098 move, 4099 dot scale, 4100 virtual up.
     */
    private int status = 4096;
    private MinScreenService mService;

    /**
     * Handles the window body: two or more pointers scale it about its centre, one pointer drags
     * it, and a switch between the two mid-gesture rebases the state.
     */
    class ScaleTouchListener implements TouchListener {
        private float downX;
        private float downY;
        /**
         * Latest scale reached in this gesture; copied to the outer scale only when the gesture
         * ends or turns into a drag.
         */
        private float lastScale = 1.0f;
        /**
         * Set once the scale actually changes; decides whether UP commits a new size and scale.
         */
        private boolean scaled = false;
        /**
         * Accumulates the pinch factor across events; reset when a pinch turns into a drag.
         */
        private PinchZoomListener scaleDetector = new PinchZoomListener();

        ScaleTouchListener() {
        }

        @Override
        public void onTouch(MotionEvent event, TouchNode node) {
            // The detector sees every event, DOWN and UP included, so its factor stays in step
            // with the pointers.
            this.scaleDetector.onTouch(null, event);
            // Pinches always pivot on the centre of the committed panel; integer division drops
            // the half pixel of an odd size, e.g. 541 gives 270.
            ScaleProcess.this.pivot.x = ScaleProcess.this.panelWidth / 2;
            ScaleProcess.this.pivot.y = ScaleProcess.this.panelHeight / 2;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    this.downX = event.getX();
                    this.downY = event.getY();
                    // Starting at the committed anchor makes adjustScaleCenter scale from where
                    // the window sat when the finger went down.
                    ScaleProcess.this.currentPos.set(ScaleProcess.this.anchorPos);
                    this.scaled = false;
                    this.lastScale = ScaleProcess.this.scale;
                    ScaleProcess.this.status = 4096;
                    return;
                case MotionEvent.ACTION_UP:
                    // After onVirtualTouchUp the gesture is already committed, so the real UP is
                    // only logged.
                    if (!ScaleProcess.this.isVirtualUp()) {
                        ScaleProcess.this.log("scale up  staus:" + ScaleProcess.statusNames[ScaleProcess.this.status - 4096]);
                        // A drag keeps its last clamped position, a pinch keeps the scaled
                        // rectangle's left/top, and an idle status leaves the anchor as it was.
                        if (ScaleProcess.this.status == 4098) {
                            ScaleProcess.this.anchorPos.set(ScaleProcess.this.currentPos);
                        } else if (ScaleProcess.this.status == 4097) {
                            ScaleProcess.this.anchorPos.set(ScaleProcess.this.windowRect.left, ScaleProcess.this.windowRect.top);
                        }
                        ScaleProcess.this.mService.clampPoints();
                        if (this.scaled) {
                            // The panel size comes back from the outer rectangle minus padding;
                            // e.g. left 0, right 715 and sidePadding 20 give panelWidth 675.
                            ScaleProcess.this.panelWidth = (int) (ScaleProcess.this.windowRect.width() - (ScaleProcess.this.sidePadding * 2));
                            ScaleProcess.this.panelHeight = (int) (ScaleProcess.this.windowRect.height() - ScaleProcess.this.topPadding - ScaleProcess.this.bottomPadding);
                            ScaleProcess.this.scale = this.lastScale;
                            ScaleProcess.this.status = 4096;
                        }
                        ScaleProcess.this.mService.onTouchUp();
                        return;
                    }
                    ScaleProcess.this.log("hava trigger vitrual touch up,ScaleTouchLinstener skip up event!");
                    return;
                case MotionEvent.ACTION_MOVE:
                    // MOVEs within 15 ms of the last handled one are dropped; Math.abs keeps a
                    // backwards clock jump from blocking them.
                    if (Math.abs(System.currentTimeMillis() - ScaleProcess.lastMoveTime) >= 15) {
                        ScaleProcess.lastMoveTime = System.currentTimeMillis();
                        if (!ScaleProcess.this.isVirtualUp()) {
                            if (event.getPointerCount() >= 2) {
                                if (ScaleProcess.this.status != 4097) {
                                    ScaleProcess.this.log("switch to scale mode!  pre status:" + ScaleProcess.statusNames[ScaleProcess.this.status - 4096]);
                                }
                                // A detector factor above 1 lowers the scale and enlarges the
                                // window; e.g. committed scale 2 and factor 1.25 give 1.6, so on a
                                // 1080-wide screen the content grows from 540 to 675 pixels.
                                float newScale = ScaleProcess.this.scale / this.scaleDetector.getScale();
                                if (newScale < ScaleProcess.this.minScale) {
                                    newScale = ScaleProcess.this.minScale;
                                } else if (newScale > ScaleProcess.this.maxScale) {
                                    newScale = ScaleProcess.this.maxScale;
                                }
                                // windowPos is computed from the gesture-start position and
                                // committed scale, keeping the centre fixed and a grown window on
                                // screen.
                                ScaleProcess.this.adjustScaleCenter(newScale, ScaleProcess.this.pivot, ScaleProcess.this.adjustedPivot, ScaleProcess.this.windowPos);
                                // Layout work is skipped while the clamped scale is unchanged, as
                                // when pinching past a limit.
                                if (newScale != this.lastScale) {
                                    this.lastScale = newScale;
                                    int scaleWidth = (int) (ScaleProcess.this.screenWidth / newScale);
                                    int scaleHeight = (int) (ScaleProcess.this.screenHeight / newScale);
                                    // When a curved edge is wider than the side padding, the outer
                                    // rectangle stays at least curvedEdge - sidePadding from each
                                    // screen edge. Example: screen 1080, curvedEdge 30,
                                    // sidePadding 20, scale 1.6: content 675, and the right-side
                                    // branch sets left 1080 - 30 - 675 - 20 = 355 and right 1070.
                                    if (ScaleProcess.this.mService.curvedEdge > ScaleProcess.this.sidePadding && ScaleProcess.this.windowPos.x < ScaleProcess.this.mService.curvedEdge - ScaleProcess.this.sidePadding) {
                                        ScaleProcess.this.windowPos.x = ScaleProcess.this.mService.curvedEdge - ScaleProcess.this.sidePadding;
                                    }
                                    ScaleProcess.this.windowRect.left = ScaleProcess.this.windowPos.x;
                                    ScaleProcess.this.windowRect.right = (ScaleProcess.this.windowRect.left + scaleWidth) + (ScaleProcess.this.sidePadding * 2);
                                    if (ScaleProcess.this.mService.curvedEdge > ScaleProcess.this.sidePadding && ScaleProcess.this.windowRect.right > ScaleProcess.this.screenWidth - (ScaleProcess.this.mService.curvedEdge - ScaleProcess.this.sidePadding)) {
                                        ScaleProcess.this.windowPos.x = ScaleProcess.this.screenWidth - ScaleProcess.this.mService.curvedEdge - ScaleProcess.this.screenWidth / newScale - ScaleProcess.this.sidePadding;
                                        ScaleProcess.this.windowRect.left = ScaleProcess.this.windowPos.x;
                                        ScaleProcess.this.windowRect.right = ScaleProcess.this.screenWidth - (ScaleProcess.this.mService.curvedEdge - ScaleProcess.this.sidePadding);
                                    }
                                    ScaleProcess.this.windowRect.top = ScaleProcess.this.windowPos.y;
                                    ScaleProcess.this.windowRect.bottom = (ScaleProcess.this.windowRect.top + scaleHeight) + ScaleProcess.this.topPadding+ScaleProcess.this.bottomPadding;

                                    // Views are resized only when the service's isMovingUp() is
                                    // true; otherwise only the rectangle, dots and bounds change.
                                    if (ScaleProcess.this.mService.isMovingUp()){
                                        ScaleProcess.this.windowView.resizeLayout(scaleWidth, scaleHeight, ScaleProcess.this.windowPos.x, ScaleProcess.this.windowPos.y);
                                    } else {
                                        ScaleProcess.this.log("the ui data is not ready,only update the scale data,not invalid ui!");
                                    }
                                    ScaleProcess.this.mScaleFrameView.layoutDots(ScaleProcess.this.windowRect, ScaleProcess.this.mService.isMovingUp());
                                    // Drag bounds must follow the new content size, or a later
                                    // one-finger drag would clamp against the old size.
                                    ScaleProcess.this.updateBounds(scaleWidth, scaleHeight);
                                    ScaleProcess.this.status = 4097;
                                    this.scaled = true;
                                }
                                // Sent on every handled multi-pointer MOVE, even when the scale
                                // did not change.
                                ScaleProcess.this.mService.setScaleAndPosition(this.lastScale, ScaleProcess.this.windowPos);
                                return;
                            }
                            // Back to one pointer after scaling: the scale and rectangle become
                            // the new base, the delta restarts at this event and the detector
                            // resets, so the drag does not jump by the old finger offset and a
                            // later pinch does not inherit the old spread.
                            if (ScaleProcess.this.status == 4097) {
                                ScaleProcess.this.log("switch to moving mode!  pre status:" + ScaleProcess.statusNames[ScaleProcess.this.status - 4096]);
                                this.downX = event.getX();
                                this.downY = event.getY();
                                ScaleProcess.this.scale = this.lastScale;
                                ScaleProcess.this.anchorPos.set(ScaleProcess.this.windowRect.left, ScaleProcess.this.windowRect.top);
                                ScaleProcess.this.panelWidth = (int) (ScaleProcess.this.windowRect.width() - (ScaleProcess.this.sidePadding * 2));
                                ScaleProcess.this.panelHeight = (int) (ScaleProcess.this.windowRect.height() - ScaleProcess.this.topPadding - ScaleProcess.this.bottomPadding);
                                this.scaleDetector.resetScale();
                            }
                            // Delta since the previous handled MOVE, as downX/downY are refreshed
                            // below; moveWindow adds each step to anchorPos.
                            ScaleProcess.this.moveWindow(this.downX - event.getX(), this.downY - event.getY(), ScaleProcess.this.currentPos);
                            ScaleProcess.this.mService.invalidateFloatView();
                            // The outer rectangle follows the clamped position so the dots
                            // surround the window where it now is.
                            ScaleProcess.this.windowRect.offsetTo(ScaleProcess.this.currentPos.x, ScaleProcess.this.currentPos.y);
                            ScaleProcess.this.mScaleFrameView.layoutDots(ScaleProcess.this.windowRect, ScaleProcess.this.mService.isMovingUp());
                            this.downX = event.getX();
                            this.downY = event.getY();
                            ScaleProcess.this.status = 4098;
                            return;
                        }
                        // A MOVE after a virtual up is reported and ignored.
                        FfpmReporter.reportWithSubReason("10085_4", 3, "10085_4_1");
                        ScaleProcess.this.log("hava trigger vitrual touch up,ScaleTouchLinstener skip moving event!");
                        return;
                    }
                default:
            }
        }
    }

    /**
     * True only while a pinch, drag or dot scale is recorded; idle and virtual up both count as
     * inactive.
     */
    public boolean isActive() {
        return !(this.status == 4096 || this.status == 4100);
    }

    /**
     * Handles the four edge dots: dragging one resizes the window about the opposite edge,
     * following the pointer that went down on the dot.
     */
    class DotTouchListener implements TouchListener {
        private float downX;
        private float downY;
        private float dotScale;
        /**
         * MOVEs look this pointer up by id because its index can change as other pointers come and
         * go.
         */
        private int pointerId;

        DotTouchListener() {
        }

        @Override
        public void onTouch(MotionEvent event, TouchNode node) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    this.downX = event.getX();
                    this.downY = event.getY();
                    this.pointerId = event.getPointerId(0);
                    // The pivot is the midpoint of the edge opposite the dot, so that edge stays
                    // in place.
                    ScaleProcess.this.computeDotScaleCenter(node.tag, ScaleProcess.this.pivot);
                    this.dotScale = ScaleProcess.this.scale;
                    ScaleProcess.this.currentPos.set(ScaleProcess.this.anchorPos);
                    // windowPos is seeded too, so an UP with no handled MOVE commits the same
                    // anchor.
                    ScaleProcess.this.windowPos.set(ScaleProcess.this.anchorPos);
                    ScaleProcess.this.status = 4096;
                    ScaleProcess.this.log("drag down the dot:" + node.name);
                    return;
                case MotionEvent.ACTION_UP:
                    if (!ScaleProcess.this.isVirtualUp()) {
                        ScaleProcess.this.anchorPos.set(ScaleProcess.this.windowPos);
                        // Unlike the pinch UP, size and scale are committed unconditionally and
                        // status always returns to 4096.
                        ScaleProcess.this.scale = this.dotScale;
                        ScaleProcess.this.panelWidth = (int) (ScaleProcess.this.windowRect.width() - (ScaleProcess.this.sidePadding * 2));
                        ScaleProcess.this.panelHeight = (int) (ScaleProcess.this.windowRect.height() - ScaleProcess.this.topPadding - ScaleProcess.this.bottomPadding);
                        ScaleProcess.this.status = 4096;
                        ScaleProcess.this.mService.clampPoints();
                        ScaleProcess.this.mService.onTouchUp();
                        return;
                    }
                    ScaleProcess.this.log("hava trigger vitrual touch up,DotTouchLinstener skip up event!");
                    return;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(System.currentTimeMillis() - ScaleProcess.lastDotTime) >= 15) {
                        ScaleProcess.lastDotTime = System.currentTimeMillis();
                        int pointerIndex;
                        float newDotScale;
                        int scaleWidth;
                        int scaleHeight;
                        if (!ScaleProcess.this.isVirtualUp()) {
                            pointerIndex = event.findPointerIndex(this.pointerId);
                            if (pointerIndex != -1) {
                                float curX = event.getX(pointerIndex);
                                float curY = event.getY(pointerIndex);
                                // The delta runs from DOWN, not from the last MOVE, against the
                                // committed panel size, so each MOVE recomputes the scale from
                                // scratch.
                                newDotScale = ScaleProcess.this.getDotScale(node.tag, this.downX - curX, this.downY - curY, false);
                                // A zero or negative result, from a drag that takes the panel size
                                // below zero, becomes maxScale, the smallest window; a zero
                                // denominator gives infinity, which the clamp below also turns
                                // into maxScale.
                                if (newDotScale <= 0.0f) {
                                    newDotScale = ScaleProcess.this.maxScale;
                                }
                                if (newDotScale < ScaleProcess.this.minScale) {
                                    newDotScale = ScaleProcess.this.minScale;
                                } else if (newDotScale > ScaleProcess.this.maxScale) {
                                    newDotScale = ScaleProcess.this.maxScale;
                                }
                                ScaleProcess.this.adjustScaleCenter(newDotScale, ScaleProcess.this.pivot, ScaleProcess.this.adjustedPivot, ScaleProcess.this.windowPos);
                                // The outer rectangle below uses the unrounded size, while
                                // resizeLayout and updateBounds get these truncated ints.
                                scaleWidth = (int) (ScaleProcess.this.screenWidth / newDotScale);
                                scaleHeight = (int) (ScaleProcess.this.screenHeight / newDotScale);
                                if (newDotScale != this.dotScale) {
                                    if (ScaleProcess.this.mService.curvedEdge > ScaleProcess.this.sidePadding && ScaleProcess.this.windowPos.x < ScaleProcess.this.mService.curvedEdge - ScaleProcess.this.sidePadding) {
                                        ScaleProcess.this.windowPos.x = ScaleProcess.this.mService.curvedEdge - ScaleProcess.this.sidePadding;
                                    }
                                    ScaleProcess.this.windowRect.left = ScaleProcess.this.windowPos.x;
                                    ScaleProcess.this.windowRect.right = (ScaleProcess.this.windowRect.left + (ScaleProcess.this.screenWidth / newDotScale)) + (ScaleProcess.this.sidePadding * 2);
                                    if (ScaleProcess.this.mService.curvedEdge > ScaleProcess.this.sidePadding && ScaleProcess.this.windowRect.right > ScaleProcess.this.screenWidth - (ScaleProcess.this.mService.curvedEdge - ScaleProcess.this.sidePadding)) {
                                        ScaleProcess.this.windowPos.x = ScaleProcess.this.screenWidth - ScaleProcess.this.mService.curvedEdge - ScaleProcess.this.screenWidth / newDotScale - ScaleProcess.this.sidePadding;
                                        ScaleProcess.this.windowRect.left = ScaleProcess.this.windowPos.x;
                                        ScaleProcess.this.windowRect.right = ScaleProcess.this.screenWidth - (ScaleProcess.this.mService.curvedEdge - ScaleProcess.this.sidePadding);
                                    }
                                    ScaleProcess.this.windowRect.top = ScaleProcess.this.windowPos.y;
                                    ScaleProcess.this.windowRect.bottom = (ScaleProcess.this.windowRect.top + (ScaleProcess.this.screenHeight / newDotScale)) + ScaleProcess.this.topPadding + ScaleProcess.this.bottomPadding;
                                    if (ScaleProcess.this.mService.isMovingUp()) {
                                        ScaleProcess.this.windowView.resizeLayout(scaleWidth, scaleHeight, ScaleProcess.this.windowPos.x, ScaleProcess.this.windowPos.y);
                                    } else {
                                        ScaleProcess.this.log("the ui data is not ready!,dot scale noly update scale data!");
                                    }
                                    ScaleProcess.this.mScaleFrameView.layoutDots(ScaleProcess.this.windowRect, ScaleProcess.this.mService.isMovingUp());
                                    ScaleProcess.this.updateBounds(scaleWidth, scaleHeight);
                                    this.dotScale = newDotScale;
                                }
                                // Any handled MOVE sets 4099, so a virtual up during a dot drag
                                // takes the dot branch even if the scale never changed.
                                ScaleProcess.this.status = 4099;
                                ScaleProcess.this.mService.setScaleAndPosition(this.dotScale, ScaleProcess.this.windowPos);
                                return;
                            }
                            // The tracked pointer is absent from this event; the MOVE is reported
                            // and ignored.
                            FfpmReporter.reportWithSubReason("10085_4", 3, "10085_4_3");
                            ScaleProcess.this.log("Invalid active pointer id on MOVE: " + this.pointerId);
                            return;
                        }
                        FfpmReporter.reportWithSubReason("10085_4", 3, "10085_4_2");
                        ScaleProcess.this.log("hava trigger vitrual touch up,DotTouchLinstener skip moving event!");
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Mutable x/y pair, filled in place for the pivots.
     */
    public static class ScalePoint {
        public float x;
        public float y;
    }

    /**
     * A null service falls back to MinScreenService.getInstance(); paddings are read only here, so
     * later service changes are not seen.
     */
    public ScaleProcess(MinScreenService service) {
        this.mService = service;
        if (this.mService == null) {
            this.mService = MinScreenService.getInstance();
            log("Exception: the service is null");
        }
        this.sidePadding = this.mService.getLeftPaddingInt();
        this.topPadding = this.mService.getTitleHeightInt();
        this.bottomPadding = this.mService.getBottomHeight();
    }

    /**
     * Turns a dot drag into screen size over the new panel size on the dot's axis. Tag minus 10
     * selects the dot: 0 and 3 change height, 1 and 2 width; 0 and 1 grow on a positive delta
     * (dragged up or left), 2 and 3 on a negative one. Example: screenHeight 2400, panelHeight
     * 1200, dot 0 dragged up 300 gives 2400 / 1500 = 1.6. virtual doubles the deltas; an unknown
     * tag logs and returns 1.
     */
    private float getDotScale(int buttonIndex, float dx, float dy, boolean virtual) {
        int ids = buttonIndex - 10;
        if (virtual) {
            dx *= 2.0f;
            dy *= 2.0f;
        }
        switch (ids) {
            case 0:
                return this.screenHeight / (this.panelHeight + dy);
            case 1:
                return this.screenWidth / (this.panelWidth + dx);
            case 2:
                return this.screenWidth / (this.panelWidth - dx);
            case 3:
                return this.screenHeight / (this.panelHeight - dy);
            default:
                log("getDotScale shoudn't reach here,something is wrong!!!  id:" + buttonIndex + "  ids:" + ids);
                return 1.0f;
        }
    }

    /**
     * Sets the drag range for content vW by vH. The outer width is vW + 2 * sidePadding; a curved
     * edge wider than the padding insets both ends equally. Example: screen 1080, vW 540,
     * sidePadding 20, no curved edge: minX 0, maxX 500. The top stops at the service's top inset
     * and the bottom at the screen edge.
     */
    private void updateBounds(int vW, int vH) {
        if (this.mService.curvedEdge > this.sidePadding) {
            this.minX = 0.0f + (this.mService.curvedEdge - this.sidePadding);
            this.maxX = (((this.screenWidth - vW) - (this.sidePadding * 2)) - this.minX);
        } else {
            this.minX = 0.0f;
            this.maxX = (this.screenWidth - vW) - (this.sidePadding * 2);
        }
        this.minY = 0.0f + this.mService.getTopInset(true);
        this.maxY = (((( this.screenHeight) - vH) - this.bottomPadding)-this.topPadding);
    }

    /**
     * Chooses the fixed point matching getDotScale: dot 0 pivots on the bottom edge, 1 on the
     * right, 2 on the left, 3 on the top, each at that edge's midpoint. An unknown tag leaves
     * center unchanged.
     */
    private void computeDotScaleCenter(int buttonIndex, ScalePoint center) {
        int ids = buttonIndex - 10;
        switch (ids) {
            case 0:
                center.x = this.panelWidth / 2;
                center.y = this.panelHeight;
                break;
            case 1:
                center.x = this.panelWidth;
                center.y = this.panelHeight / 2;
                break;
            case 2:
                center.x = 0.0f;
                center.y = this.panelHeight / 2;
                break;
            case 3:
                center.x = this.panelWidth / 2;
                center.y = 0.0f;
                break;
            default:
                log("getDotScaleCenter shoudn't reach here,something is wrong!!!  id:" + buttonIndex + "  ids:" + ids);
                break;
        }
    }

    private void log(String msg) {
        VLog.d("ScaleProcess", msg);
    }

    /**
     * Maps pts in place with a uniform scale about (sx, sy): each point p becomes s + scale * (p -
     * s).
     */
    private void scalePoints(float[] pts, float sx, float sy, float scale) {
        this.scaleMatrix.setScale(scale, scale, sx, sy);
        this.scaleMatrix.mapPoints(pts);
    }

    // Computes the window position after scaling around center, kept inside the screen.
    // Returns false when the position had to be clamped and the center was recomputed.
    private boolean adjustScaleCenter(float scale, ScalePoint center, ScalePoint adjustedCenter, PointF windowPos) {
        // Mapping the origin about the pivot gives the top-left shift. Example: panelWidth 540,
        // pivot x 270, committed scale 2, new scale 1.6: relScale 1.25 maps 0 to 270 * (1 - 1.25)
        // = -67.5, so the left moves 67.5 pixels while the width grows 135, keeping the pivot
        // fixed.
        boolean adjusted = true;
        // Old size over new size, always against the committed scale and currentPos, so the result
        // depends on the gesture start, not the previous MOVE.
        float relScale = this.scale / scale;
        int scaleWidth = (int) (this.screenWidth / scale);
        int scaleHeight = (int) (this.screenHeight / scale);
        this.tmpPoints[0] = 0.0f;
        this.tmpPoints[1] = 0.0f;
        scalePoints(this.tmpPoints, center.x, center.y, relScale);
        this.tmpPoints[0] = this.tmpPoints[0] + this.currentPos.x;
        this.tmpPoints[1] = this.tmpPoints[1] + this.currentPos.y;
        float newLeft = this.tmpPoints[0];
        float newTop = this.tmpPoints[1];
        // Only a growing window is pushed back on screen; a shrinking one stays inside its old
        // rectangle around the pivot.
        if (relScale > 1.0f) {
            float overLeft = 0.0f;
            float overTop = 0.0f;
            // The left clamps to 0, not to the curved-edge inset; callers apply that inset
            // afterwards.
            if (newLeft < 0.0f) {
                overLeft = newLeft;
                newLeft = 0.0f;
            } else if (scaleWidth + newLeft + (this.sidePadding * 2) > this.screenWidth) {
                overLeft = ((newLeft + scaleWidth) + (this.sidePadding * 2)) - this.screenWidth;
                newLeft = (this.screenWidth - scaleWidth) - (this.sidePadding * 2);
            }
            if (newTop < this.mService.getTopInset(true)) {
                overTop = newTop - this.mService.getTopInset(true);
                newTop = this.mService.getTopInset(true);
            } else if ((scaleHeight + newTop) + this.topPadding + this.bottomPadding > this.screenHeight) {
                overTop = (((newTop + scaleHeight) + this.topPadding) + this.bottomPadding) - this.screenHeight;
                newTop = ((this.screenHeight - scaleHeight) - this.topPadding) - this.bottomPadding;
            }
            if (!(overLeft == 0.0f && overTop == 0.0f)) {
                adjusted = false;
            }
            if (adjusted) {
                adjustedCenter.x = center.x;
                adjustedCenter.y = center.y;
            } else {
                log("ajust scale center!");
                // After clamping, the pivot becomes the share of the growth that went left or up,
                // clamped to 0..1, i.e. the pivot that would yield the clamped position. Example:
                // 540 grown to 675 with the left pinned from 30 to 0 gives 30 / 135 ≈ 0.22, pivot
                // x ≈ 120.
                float centerLeft = (this.currentPos.x - newLeft) / (scaleWidth - this.panelWidth);
                if (centerLeft < 0.0f) {
                    centerLeft = 0.0f;
                } else if (centerLeft > 1.0f) {
                    centerLeft = 1.0f;
                }
                float centerTop = (this.currentPos.y - newTop) / (scaleHeight - this.panelHeight);
                if (centerTop < 0.0f) {
                    centerTop = 0.0f;
                } else if (centerTop > 1.0f) {
                    centerTop = 1.0f;
                }
                adjustedCenter.x = this.panelWidth * centerLeft;
                adjustedCenter.y = this.panelHeight * centerTop;
            }
        } else {
            adjusted = true;
            adjustedCenter.x = center.x;
            adjustedCenter.y = center.y;
        }
        // windowPos gets the clamped position whichever branch ran.
        windowPos.x = newLeft;
        windowPos.y = newTop;
        return adjusted;
    }

    /**
     * Example: anchor x 480, maxX 500 and dx -40 give x 520; the window is shown at 500 while the
     * anchor becomes 520.
     */
    public void moveWindow(float dx, float dy, PointF pos) {
        float x = this.anchorPos.x - dx;
        float y = this.anchorPos.y - dy;
        float clampedX = x;
        if (x > this.maxX) {
            clampedX = this.maxX;
        } else if (x < this.minX) {
            clampedX = this.minX;
        }
        float clampedY = y;
        if (y > this.maxY) {
            clampedY = this.maxY;
        } else if (y < this.minY) {
            clampedY = this.minY;
        }
        this.mService.setWindowRect(clampedX, clampedY, this.panelWidth, this.panelHeight);
        if (this.mService.isMovingUp()) {
            this.windowView.setPositionXY(clampedX, clampedY);
        } else {
            log("the ui data is not ready!,not move window,just update data");
        }
        // With the anchor running past the bound, the finger must travel back the overshoot before
        // the window moves back; an UP then commits this clamped pos instead.
        pos.x = clampedX;
        pos.y = clampedY;
        // The anchor keeps the unclamped position.
        this.anchorPos.x = x;
        this.anchorPos.y = y;
    }

    /**
     * Fields it sets stay zero until it runs, so it must precede any gesture; the anchor, scale
     * and panel size passed in become the committed values gestures scale from.
     */
    public void beginScale(float scale, PointF anchor, int panelWidth, int panelHeight) {
        this.anchorPos.set(anchor);
        this.scale = scale;
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
        this.screenWidth = this.mService.getScreenWidth();
        this.screenHeight = this.mService.getScreenHeight();
        updateBounds(panelWidth, panelHeight);
        // The rectangle starts from the service's outer rectangle, not from the anchor and panel
        // size.
        this.windowRect.set(this.mService.getOuterRect());
        this.maxScale = this.mService.getScaleFactor();
        this.minScale = this.mService.getMinScale();
        log("beginScale:   panle SIZE[" + panelWidth + " " + panelHeight + "]");
        log("beginScale:   mMaxScale=" + this.maxScale + ";mMinScale=" + this.minScale);
    }

    /**
     * Copies into the caller's point, so the anchor cannot be changed through it.
     */
    public void getAnchorPos(PointF pos) {
        pos.set(this.anchorPos);
    }

    /**
     * Views of other types throw ClassCastException here.
     */
    public void bindViews(View windowView, View boundsView) {
        this.windowView = (FloatWindowView) windowView;
        this.mScaleFrameView = (ScaleFrameView) boundsView;
    }

    /**
     * Only logs; the gesture state is left as it is.
     */
    public void endScale() {
        log("endScale");
    }

    public TouchListener getDotTouchListener() {
        return this.dotTouchListener;
    }

    public float getScale() {
        return this.scale;
    }

    public TouchListener getScaleTouchListener() {
        return this.scaleTouchListener;
    }

    /**
     * Status 4100 lasts until the next DOWN of either listener.
     */
    public boolean isVirtualUp() {
        return this.status == 4100;
    }

    /**
     * Commits the gesture the way a real UP would, without calling clampPoints or onTouchUp.
     * Status 4100 then makes both listeners ignore the real UP and later MOVEs until the next DOWN
     * resets it.
     */
    public void onVirtualTouchUp() {
        // The dot branch mirrors DotTouchListener's UP, taking dotScale from that listener; any
        // other status follows ScaleTouchListener's UP.
        if (this.status == 4099) {
            log("Dot scale virtal touch up");
            this.anchorPos.set(this.windowPos);
            this.scale = this.dotTouchListener.dotScale;
            this.panelWidth = (int) (this.windowRect.width() - (this.sidePadding * 2));
            this.panelHeight = (int) (this.windowRect.height() - this.topPadding - this.bottomPadding);
        } else {
            log("Move scale virtal touch up");
            if (this.status == 4098) {
                this.anchorPos.set(this.currentPos);
            } else if (this.status == 4097) {
                this.anchorPos.set(this.windowRect.left, this.windowRect.top);
            }
            if (this.scaleTouchListener.scaled) {
                this.panelWidth = (int) (this.windowRect.width() - (this.sidePadding * 2));
                this.panelHeight = (int) (this.windowRect.height() - this.topPadding - this.bottomPadding);
                this.scale = this.scaleTouchListener.lastScale;
            }
        }
        // Leaving status at 4100 rather than 4096 also makes isActive return false from here on.
        this.status = 4100;
    }
}
