/*
 * A tree of rectangular touch targets: each node has bounds, an enabled flag, a tag, children in
 * insertion order and optional touch, action and long-press listeners. hitTest walks the tree to
 * find the deepest enabled node under a point, findByTag searches by tag, and the dispatch methods
 * hand events to whichever listener is set.
 */
package com.vivo.minscreen.view;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.vivo.minscreen.service.MinScreenService;

import java.util.ArrayList;

public class TouchNode {
    public int tag;
    public boolean highlighted;
    public boolean enabled;
    public Rect bounds;
    private ArrayList<TouchNode> children;
    public String name;
    private TouchListener touchListener;
    private TouchNode parent;
    private ActionListener actionListener;
    private LongPressListener longPressListener;

    /**
     * Leaves name null and tag -1, which findByTag(-1) would match.
     */
    public TouchNode() {
        this.tag = -1; // 初始触摸标签未设定
        this.highlighted = false;
        this.enabled = true;
        this.bounds = new Rect();
        this.children = new ArrayList<>();
    }

    public TouchNode(String name, int tag) {
        // Two-argument form: not highlighted and enabled.
        this(name, tag, false, true);
    }

    public TouchNode(String name, int tag, boolean highlighted) {
        this(name, tag, highlighted, true);
    }

    public TouchNode(String name, int tag, boolean highlighted, boolean enabled) {
        this.tag = -1;
        this.highlighted = false;
        this.enabled = true;
        this.bounds = new Rect();
        this.children = new ArrayList<>();
        this.name = name;
        this.tag = tag;
        this.highlighted = highlighted;
        this.enabled = enabled;
    }

    public TouchNode hitTest(float x, float y, boolean ignoreBorder) {
        MinScreenService service;
        // Only the root applies the exclusion areas, since every added child has a parent;
        // ignoreBorder skips them.
        if (this.parent == null && !ignoreBorder) {
            service = MinScreenService.getInstance();
            // With no service instance the root reports no hit at all.
            if (service == null) {
                return null;
            }

            if (service.getTouchRect().contains(x, y)) {
                return null;
            }

            if (service.getExpandTopArea().contains(x, y)) {
                return null;
            }

            if (service.getExpandBottomArea().contains(x, y)) {
                return null;
            }

            // The side strips block touches only while the window is at that screen edge.
            if (service.isRightEdge() && service.getRightPanelRect().contains(x, y)) {
                return null;
            }

            if (service.isLeftEdge() && service.getLeftPanelRect().contains(x, y)) {
                return null;
            }
        }

        // Coordinates are truncated to int, so x 99.9 tests as 99; Rect.contains includes left and
        // top but excludes right and bottom.
        if (!this.bounds.contains((int)x, (int)y)) {
            return null;
        } else {
            int childCount = this.children.size();

            TouchNode child;
            // Disabled children are skipped with their whole subtree; the first enabled child in
            // insertion order that reports a hit wins, and its deepest hit is returned.
            for(int i = 0; i < childCount; ++i) {
                child = this.children.get(i);
                // 遍历触摸图层注册的子项且判断子项是否为使能状态
                // 使能状态存在则在当前遍历的子项表中寻找子项是否依旧存在触摸时间触发
                // 存在触摸时间触发则当前子项作为返回值保留
                if (child.enabled) {
                    child = child.hitTest(x, y, ignoreBorder);
                    if (child != null) {
                        return child;
                    }
                }
            }

            // Inside bounds but on no enabled child: this node itself is the target, whether or
            // not its own enabled flag is set.
            return this;
        }
    }

    /**
     * Depth-first, pre-order: this node first, then children in insertion order; enabled is
     * ignored and with duplicate tags the first found is returned.
     */
    public TouchNode findByTag(int tag) {
        if (this.tag == tag) {
            return this;
        }
        int childCount = this.children.size();

        TouchNode child;
        TouchNode target;
        for(int i = 0; i < childCount; ++i) {
            child = this.children.get(i);
            target = child.findByTag(tag);
            if (target != null) {
                return target;
            }
        }

        return null;
    }

    /**
     * Does nothing when no action listener is set. The same holds for dispatchTouch and
     * fireLongPress, which then returns false.
     */
    public void notifyActionListener() {
        if (this.actionListener != null) {
            this.actionListener.onAction(this);
        }

    }

    public void dispatchTouch(MotionEvent e) {
        if (this.touchListener != null) {
            this.touchListener.onTouch(e, this);
        }

    }

    public void addChild(TouchNode node) {
        // No check for duplicates or for an earlier parent: the node is appended again and its
        // parent is overwritten.
        this.children.add(node);
        node.setParent(this);
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    public void setLongPressListener(LongPressListener listener) {
        this.longPressListener = listener;
    }

    public void setTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }

    /**
     * Returns true only when a listener was called.
     */
    public boolean fireLongPress() {
        if (this.longPressListener != null) {
            this.longPressListener.onLongPress(this);
            return true;
        }

        return false;
    }

    public void setParent(TouchNode parent) {
        this.parent = parent;
    }

    public interface ActionListener {
        void onAction(TouchNode item);
    }

    public interface LongPressListener {
        void onLongPress(TouchNode item);
    }

    public interface TouchListener {
        void onTouch(MotionEvent event, TouchNode node);
    }
}
