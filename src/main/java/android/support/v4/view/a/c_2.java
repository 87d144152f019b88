/*
 * Casts an Object to AccessibilityNodeInfo and forwards one call, covering movement granularities,
 * accessibility focus and visibility to the user. Getters and setters cross names: b(info) reads
 * the focus that a(info, flag) sets, and c(info) reads the visibility that b(info, flag) sets.
 */
package android.support.v4.view.a;

import android.view.accessibility.AccessibilityNodeInfo;

class c_2 {
    public static int a(Object info) {
        return ((AccessibilityNodeInfo) info).getMovementGranularities();
    }

    public static void a(Object info, int granularities) {
        ((AccessibilityNodeInfo) info).setMovementGranularities(granularities);
    }

    public static void a(Object info, boolean b) {
        ((AccessibilityNodeInfo) info).setAccessibilityFocused(b);
    }

    public static void b(Object info, boolean b) {
        ((AccessibilityNodeInfo) info).setVisibleToUser(b);
    }

    public static boolean b(Object info) {
        return ((AccessibilityNodeInfo) info).isAccessibilityFocused();
    }

    public static boolean c(Object info) {
        return ((AccessibilityNodeInfo) info).isVisibleToUser();
    }
}
