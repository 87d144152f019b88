/*
 * Static helpers that take an untyped Object, cast it to AccessibilityNodeInfo and forward one
 * call to it. The calls read or set node actions, bounds, hierarchy links, text fields and boolean
 * state flags, and can also copy or recycle the node. Methods share one-letter names and differ
 * only by parameter types, so the second argument picks the call: b(info, view) sets the parent,
 * while b(info, "label") sets the content description. The helpers keep no state. An argument that
 * is not an AccessibilityNodeInfo throws ClassCastException, and a null one throws
 * NullPointerException at the forwarded call.
 */
package android.support.v4.view.a;

import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

class b_2 {
    public static int a(Object info) {
        // Returns the node's action bitmask; a(Object, int) adds one action bit to that same mask.
        return ((AccessibilityNodeInfo) info).getActions();
    }

    public static void a(Object info, int action) {
        ((AccessibilityNodeInfo) info).addAction(action);
    }

    /**
     * Writes into the caller's Rect rather than returning one, so outBounds must be non-null, and
     * its contents are overwritten.
     */
    public static void a(Object info, Rect outBounds) {
        ((AccessibilityNodeInfo) info).getBoundsInParent(outBounds);
    }

    public static void a(Object info, View child) {
        ((AccessibilityNodeInfo) info).addChild(child);
    }

    public static void a(Object info, CharSequence className) {
        ((AccessibilityNodeInfo) info).setClassName(className);
    }

    public static void a(Object info, boolean b) {
        ((AccessibilityNodeInfo) info).setClickable(b);
    }

    public static CharSequence b(Object info) {
        return ((AccessibilityNodeInfo) info).getClassName();
    }

    /**
     * Like a(Object, Rect), this fills the passed Rect, here with screen coordinates; d(Object,
     * Rect) is the matching setter.
     */
    public static void b(Object info, Rect bounds) {
        ((AccessibilityNodeInfo) info).getBoundsInScreen(bounds);
    }

    public static void b(Object info, View parent) {
        ((AccessibilityNodeInfo) info).setParent(parent);
    }

    public static void b(Object info, CharSequence contentDescription) {
        ((AccessibilityNodeInfo) info).setContentDescription(contentDescription);
    }

    public static void b(Object info, boolean b) {
        ((AccessibilityNodeInfo) info).setEnabled(b);
    }

    public static CharSequence c(Object info) {
        return ((AccessibilityNodeInfo) info).getContentDescription();
    }

    public static void c(Object info, Rect bound) {
        ((AccessibilityNodeInfo) info).setBoundsInParent(bound);
    }

    public static void c(Object info, View source) {
        ((AccessibilityNodeInfo) info).setSource(source);
    }

    public static void c(Object info, CharSequence packageName) {
        ((AccessibilityNodeInfo) info).setPackageName(packageName);
    }

    public static void c(Object info, boolean b) {
        ((AccessibilityNodeInfo) info).setFocusable(b);
    }

    public static CharSequence d(Object info) {
        return ((AccessibilityNodeInfo) info).getPackageName();
    }

    public static void d(Object info, Rect bounds) {
        ((AccessibilityNodeInfo) info).setBoundsInScreen(bounds);
    }

    public static void d(Object info, boolean focused) {
        ((AccessibilityNodeInfo) info).setFocused(focused);
    }

    public static CharSequence e(Object info) {
        return ((AccessibilityNodeInfo) info).getText();
    }

    public static void e(Object info, boolean b) {
        ((AccessibilityNodeInfo) info).setLongClickable(b);
    }

    public static void f(Object info, boolean b) {
        ((AccessibilityNodeInfo) info).setScrollable(b);
    }

    /**
     * The f and g names are shared between getters and setters: f(info) reads checkable but
     * f(info, flag) sets scrollable, and g(info, flag) sets selected while g(info) reads checked.
     */
    public static boolean f(Object info) {
        return ((AccessibilityNodeInfo) info).isCheckable();
    }

    public static void g(Object info, boolean b) {
        ((AccessibilityNodeInfo) info).setSelected(b);
    }

    public static boolean g(Object info) {
        return ((AccessibilityNodeInfo) info).isChecked();
    }

    public static boolean h(Object info) {
        return ((AccessibilityNodeInfo) info).isClickable();
    }

    public static boolean i(Object info) {
        return ((AccessibilityNodeInfo) info).isEnabled();
    }

    public static boolean j(Object info) {
        return ((AccessibilityNodeInfo) info).isFocusable();
    }

    public static boolean k(Object info) {
        return ((AccessibilityNodeInfo) info).isFocused();
    }

    public static boolean l(Object info) {
        return ((AccessibilityNodeInfo) info).isLongClickable();
    }

    public static boolean m(Object info) {
        return ((AccessibilityNodeInfo) info).isPassword();
    }

    public static boolean n(Object info) {
        return ((AccessibilityNodeInfo) info).isScrollable();
    }

    public static boolean o(Object info) {
        return ((AccessibilityNodeInfo) info).isSelected();
    }

    public static Object p(Object info) {
        // Returns a new node obtained from the platform pool with the given node's state copied
        // into it; the caller owns the copy and should pass it to q when done.
        return AccessibilityNodeInfo.obtain((AccessibilityNodeInfo) info);
    }

    /**
     * Returns the node to the platform pool; the object must not be used afterwards, including
     * through any helper here.
     */
    public static void q(Object info) {
        ((AccessibilityNodeInfo) info).recycle();
    }
}
