/*
 * Checks that values set through f reach the AccessibilityRecord held in its field b, and that e
 * returns the object it was built with.
 */
package com.vivo.minscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.a.e;
import android.support.v4.view.a.f;
import android.view.accessibility.AccessibilityRecord;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AccessibilityRecordTest extends PhoneTest {

    @Test
    public void obtainedRecordTakesScrollableCountAndIndices() {
        f wrapper = f.a();
        wrapper.a(true);
        wrapper.b(12);
        wrapper.a(3);
        wrapper.c(8);
        AccessibilityRecord record = ReflectionHelpers.getField(wrapper, "b");
        assertTrue(record.isScrollable());
        // One string carries all three values into a single failure message, in the order item
        // count, from index, to index.
        assertEquals("12 3 8", record.getItemCount() + " " + record.getFromIndex() + " " + record.getToIndex());
        Object info = new Object();
        assertSame(info, new e(info).a());
    }
}
