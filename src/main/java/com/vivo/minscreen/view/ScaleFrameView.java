/*
 * Editing overlay for the scaled window: a frame drawable around a target rectangle plus four dot
 * handles at its edge midpoints. Its touch nodes hang under the service's root node, which
 * forwards raw touches to the service, while the scale node and dots use listeners supplied by the
 * service. layoutDots sets node bounds from a rectangle, dispatchDraw paints only while editing,
 * and setScaleTouchObjVisible switches hit testing of the nodes.
 */
package com.vivo.minscreen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import app.display.MinScreenUtil;
import app.display.StateFlags;

import com.vivo.minscreen.R;
import com.vivo.minscreen.service.MinScreenService;

public class ScaleFrameView extends RelativeLayout {
    private Drawable frameDrawable;
    private Rect frameRect;
    StateFlags stateFlags;
    MinScreenService service;
    private TouchNode rootTouchNode;
    /**
     * Extra margin around the dot bitmap on each side, enlarging each dot's touch area; also the
     * inset at which the bitmap is drawn inside those bounds.
     */
    private int dotOffset = 20;
    private Paint paint = new Paint();
    /**
     * Tag 8, created highlighted but disabled, so hit testing skips it until
     * setScaleTouchObjVisible(true).
     */
    private TouchNode scaleTouch = new TouchNode("scale touch", 8, true, false);
    private TouchNode[] dots = new TouchNode[4];
    private TouchNode pressedDot = null;
    private Bitmap dotBitmap;
    private int dotLimit = 6;

    public ScaleFrameView(Context context) {
        super(context);
        // initResources must run first: it creates the dots and fetches the root node that
        // initTouchTargets and bindTouchListeners use.
        initResources(context);
        initTouchTargets();
        bindTouchListeners();
    }

    private void initTouchTargets() {
        for (int i = 0; i < 4; i++) {
            // Dots are added before the scale node, and hitTest checks children in insertion
            // order, so where a dot overlaps the frame rectangle the dot wins.
            rootTouchNode.addChild(dots[i]);
        }
        rootTouchNode.addChild(scaleTouch);
    }

    private void initResources(Context context) {
        // Default frame; each later if that matches the product model replaces it, and since the
        // checks are independent the last matching one decides.
        this.frameDrawable = context.getResources().getDrawable(R.drawable.frame);
        if ("PD1821".equals(MinScreenUtil.getProductModel()) || "PD1821F_EX".equals(MinScreenUtil.getProductModel()) || "PD1832".equals(MinScreenUtil.getProductModel()) || "PD1832F_EX".equals(MinScreenUtil.getProductModel())
                || "PD1831F_EX".equals(MinScreenUtil.getProductModel()) || "PD1831".equals(MinScreenUtil.getProductModel()) || "PD1936".equals(MinScreenUtil.getProductModel())
                || "PD1936F_EX".equals(MinScreenUtil.getProductModel()) || "PD1934".equals(MinScreenUtil.getProductModel()) || "PD1934F_EX".equals(MinScreenUtil.getProductModel())
                || "PD1829".equals(MinScreenUtil.getProductModel()) || "PD1836".equals(MinScreenUtil.getProductModel())) {
            this.frameDrawable = context.getResources().getDrawable(R.drawable.frame_710_752);
        }
        // 窗口化机型720*752
        if ("PD1932".equals(MinScreenUtil.getProductModel()) || "PD1932F_EX".equals(MinScreenUtil.getProductModel()) || "PD1938".equals(MinScreenUtil.getProductModel()) || "PD1938F_EX".equals(MinScreenUtil.getProductModel())) {
            this.frameDrawable = context.getResources().getDrawable(R.drawable.frame_720_752);
        }
        // 720*752通用窗口化
        if (MinScreenUtil.isProductModel("PD1965")) {
            this.frameDrawable = context.getResources().getDrawable(R.drawable.frame_720_752_common);
        }
        // 728*770通用窗口化
        if (MinScreenUtil.isROrLater()) {
            // This group applies only when isROrLater is true; on earlier releases these models
            // keep whichever frame was chosen above.
            if (MinScreenUtil.isProductModel("PD1948F_EX") || MinScreenUtil.isProductModel("PD2130") || MinScreenUtil.isProductModel("PD1968F_EX")) {
                this.frameDrawable = context.getResources().getDrawable(R.drawable.frame_728_770);
            }
        }
        // 窗口化机型730*772
        if (MinScreenUtil.isProductModel("PD2055") || MinScreenUtil.isProductModel("PD2141") || MinScreenUtil.isProductModel("PD2172") || MinScreenUtil.isProductModel("PD2171") || MinScreenUtil.isProductModel("PD2145")) {
            this.frameDrawable = context.getResources().getDrawable(R.drawable.frame_730_772);
        }
        // 窗口化机型720*762
        if (MinScreenUtil.isProductModel("PD2102")) {
            this.frameDrawable = context.getResources().getDrawable(R.drawable.frame_720_762);
        }
        // 窗口化机型732*774
        if (MinScreenUtil.isProductModel("PD2156")) {
            this.frameDrawable = context.getResources().getDrawable(R.drawable.frame_732_774);
        }
        // 窗口化机型726*768
        if (MinScreenUtil.isProductModel("PD2148") || MinScreenUtil.isProductModel("PD2157")) {
            this.frameDrawable = context.getResources().getDrawable(R.drawable.frame_726_768);
        }
        // 窗口化机型734*743
        if (MinScreenUtil.isProductModel("PD2170")) {
            this.frameDrawable = context.getResources().getDrawable(R.drawable.frame_734_743);
        }
        // 窗口化机型725*767
        if (MinScreenUtil.isProductModel("PD2166")) {
            this.frameDrawable = context.getResources().getDrawable(R.drawable.frame_725_767);
        }
        // 窗口化机型765
        if (MinScreenUtil.isProductModel("PD2178")) {
            this.frameDrawable = context.getResources().getDrawable(R.drawable.frame_765);
        }
        this.dotBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.dot);

        for (int i = 0; i < this.dots.length; ++i) {
            // Dots get tags 10 to 13 and start disabled like the scale node.
            this.dots[i] = new TouchNode("Dot_" + i, 10 + i, true, false);
        }

        this.stateFlags = StateFlags.getInstance();
        this.service = MinScreenService.getInstance();
        this.rootTouchNode = this.service.getTouchRootView();
        this.paint.setStrokeWidth(10.0F);
    }

    private void bindTouchListeners() {
        this.rootTouchNode.setTouchListener(new TouchForwarder(this));
        this.rootTouchNode.setActionListener(new ScaleActionListener(this));


        // One listener instance from the service serves all four dots; onTouch receives the node,
        // which carries its Dot_ name and tag.
        this.scaleTouch.setTouchListener(this.service.getScaleTouchListener());
        TouchNode.TouchListener dotListener = this.service.getDotTouchListener();

        for (int i = 0; i < this.dots.length; ++i) {
            this.dots[i].setTouchListener(dotListener);
        }

    }

    private int getDotR() {
        // Half the side of a dot's square touch area: a 40 px wide bitmap gives 20 + 20 = 40, so
        // an 80 px square.
        return dotBitmap.getWidth() / 2 + this.dotOffset;
    }

    public void layoutDots(RectF dst, boolean snapToEdge) {
        Rect rect = this.scaleTouch.bounds;
        rect.left = (int)dst.left;
        rect.right = (int)dst.right;
        rect.top = (int)dst.top;
        rect.bottom = (int)dst.bottom;
        // frameRect becomes the same Rect object as the scale node's bounds, not a copy, so the
        // drawn frame and the scale touch area stay identical.
        this.frameRect = rect;
        // Example with rect (100,200)-(500,600) and halfDotSize 40: dot 0 spans x 260..340, y
        // 160..240 on the top edge; dot 1 spans x 60..140, y 360..440 on the left edge; dot 2
        // mirrors it on the right edge; dot 3 top is 160 + 400 = 560, centered on the bottom edge.
        int halfDotSize = this.getDotR();
        this.dots[0].bounds.left = rect.left + rect.width() / 2 - halfDotSize;
        this.dots[0].bounds.right = this.dots[0].bounds.left + halfDotSize * 2;
        this.dots[0].bounds.top = rect.top - halfDotSize;
        this.dots[0].bounds.bottom = rect.top + halfDotSize;
        this.dots[1].bounds.left = rect.left - halfDotSize;
        this.dots[1].bounds.right = this.dots[1].bounds.left + halfDotSize * 2;
        this.dots[1].bounds.top = rect.top + rect.height() / 2 - halfDotSize;
        this.dots[1].bounds.bottom = this.dots[1].bounds.top + halfDotSize * 2;
        this.dots[2].bounds.left = rect.right - halfDotSize;
        this.dots[2].bounds.right = rect.right + halfDotSize;
        this.dots[2].bounds.top = this.dots[1].bounds.top;
        this.dots[2].bounds.bottom = this.dots[1].bounds.bottom;
        this.dots[3].bounds.left = this.dots[0].bounds.left;
        this.dots[3].bounds.right = this.dots[0].bounds.right;
        this.dots[3].bounds.top = this.dots[0].bounds.top + rect.height();
        this.dots[3].bounds.bottom = this.dots[3].bounds.top + halfDotSize * 2;
        // Bounds change either way; snapToEdge only decides whether a redraw is requested here.
        if (snapToEdge) {
            this.invalidate();
        }

    }

    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // frameRect is set only in layoutDots, so drawing while editing expects layoutDots to have
        // run.
        if (this.stateFlags.isEditing()) {
            canvas.save();
            canvas.translate(this.frameRect.left, this.frameRect.top);
            this.frameDrawable.setBounds(0, 0, this.frameRect.width(), this.frameRect.height());
            this.frameDrawable.draw(canvas);
            canvas.restore();

            for (int i = 0; i < this.dots.length; ++i) {
                // Drawing at bounds plus dotOffset centers the bitmap horizontally in its enlarged
                // touch area, since the bounds are dotOffset wider on each side.
                canvas.drawBitmap(this.dotBitmap, this.dots[i].bounds.left + this.dotOffset, this.dots[i].bounds.top + this.dotOffset, this.paint);
            }
        }

    }

    public void setScaleTouchObjVisible(boolean visible) {
        // Disabled nodes are skipped by TouchNode.hitTest; the drawing in dispatchDraw depends on
        // the editing flag, not on this.
        this.scaleTouch.enabled = visible;

        for (int i = 0; i < this.dots.length; ++i) {
            this.dots[i].enabled = visible;
        }

        this.invalidate();
    }
}
