package android.support.v4.view.a;

import android.view.accessibility.AccessibilityRecord;

/**
 * Static helpers over {@link AccessibilityRecord} (API 14) for {@link f}. Within each parameter
 * signature the letters follow the platform method names in alphabetical order, as in b_2:
 * (Object,int) setFromIndex = a, setItemCount = b, setToIndex = c.
 */
class g {
    public static Object a() {
        return AccessibilityRecord.obtain();
    }

    public static void a(Object record, boolean scrollable) {
        ((AccessibilityRecord) record).setScrollable(scrollable);
    }

    public static void a(Object record, int fromIndex) {
        ((AccessibilityRecord) record).setFromIndex(fromIndex);
    }

    public static void b(Object record, int itemCount) {
        ((AccessibilityRecord) record).setItemCount(itemCount);
    }

    public static void c(Object record, int toIndex) {
        ((AccessibilityRecord) record).setToIndex(toIndex);
    }
}
