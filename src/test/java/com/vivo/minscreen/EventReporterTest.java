/*
 * Checks that FfpmReporter and EventReporter hand events to ExceptionPolicyManager through a
 * worker handler, and which fields EventReporter drops. Version, level and trouble decide whether
 * anything is sent at all, while a bad subtype, reason or data index is only left out.
 */
package com.vivo.minscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Handler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

import app.display.FfpmReporter;
import app.eventreport.EventReporter;
import vivo.app.epm.ExceptionPolicyManager;

public class EventReporterTest extends PhoneTest {

    /**
     * Read by reflection; it may be null, which sent() checks for.
     */
    private static Handler worker() {
        return ReflectionHelpers.getStaticField(EventReporter.class, "workerHandler");
    }

    /**
     * Returns the values of the first record that report() sent, after running the worker's queue,
     * or null when nothing was sent.
     */
    private static ContentValues sent(EventReporter reporter) {
        ExceptionPolicyManager.recorded.clear();
        reporter.report();
        if (worker() != null) {
            shadowOf(worker().getLooper()).idle();
        }
        return ExceptionPolicyManager.recorded.isEmpty() ? null : ExceptionPolicyManager.recorded.get(0).values;
    }

    @Before
    public void clearRecorded() {
        ExceptionPolicyManager.recorded.clear();
    }

    @Test
    public void reportsReachTheExceptionPolicyServiceOnTheWorker() throws Exception {
        FfpmReporter.reportWithData("10085_2", 1, "a/A:b/B");
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the worker until countDown, so the second report queues behind it; a record seen
        // while the worker is held would mean it was sent on the calling thread.
        worker().post(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        long before = System.currentTimeMillis();
        FfpmReporter.reportWithSubReason("10085_1", 1, "10085_1_2");
        int whileHeld = ExceptionPolicyManager.recorded.size();
        hold.countDown();
        assertTrue("sent on the caller's thread", whileHeld < 2);
        shadowOf(worker().getLooper()).idle();
        assertEquals(2, ExceptionPolicyManager.recorded.size());
        assertEquals("a/A:b/B", ExceptionPolicyManager.recorded.get(0).values.getAsString("data1"));
        ExceptionPolicyManager.Record refusal = ExceptionPolicyManager.recorded.get(1);
        assertEquals(10085, refusal.eventId);
        assertTrue(refusal.time >= before);
        ContentValues v = refusal.values;
        // Version 2, level 1, trouble 1, then the subtype and reason passed to
        // reportWithSubReason.
        assertEquals("2|1|1|10085_1|10085_1_2", v.getAsString("version") + "|" + v.getAsInteger("level") + "|"
                + v.getAsInteger("trouble") + "|" + v.getAsString("subtype") + "|" + v.getAsString("reason"));
    }

    @Test
    public void invalidVersionLevelOrTroubleIsNotSent() {
        // Constructor order is event id, version, level, trouble: an empty version, level 0 or 6,
        // and trouble 2 are refused, while level 5 with trouble 0 is sent.
        assertNull(sent(new EventReporter(10085, "", 1, 1)));
        assertNull(sent(new EventReporter(10085, "2", 0, 1)));
        assertNull(sent(new EventReporter(10085, "2", 6, 1)));
        assertNull(sent(new EventReporter(10085, "2", 5, 2)));
        assertNotNull(sent(new EventReporter(10085, "2", 5, 0)));
    }

    @Test
    public void invalidSubtypeReasonOrDataIndexIsLeftOut() {
        // The reason comes before any valid subtype, 10086_1 does not start with the event id
        // 10085, 10085_ has nothing after the underscore, and data indices 0 and 21 are dropped
        // while 20 is kept.
        ContentValues early = sent(new EventReporter(10085, "2", 3, 0).setReason("10085_1_1")
                .setSubType("10086_1").setSubType("10085_").addData(0, "a").addData(21, "b").addData(20, "c"));
        assertEquals(Set.of("version", "level", "trouble", "data20"), early.keySet());
        // 10085_2_1 does not start with the subtype 10085_1, and 10085_1_ ends at the underscore,
        // so both are refused and 10085_1_5 stays.
        ContentValues late = sent(new EventReporter(10085, "2", 3, 0).setSubType("10085_1")
                .setReason("10085_1_5").setReason("10085_2_1").setReason("10085_1_"));
        assertEquals("10085_1_5", late.getAsString("reason"));
    }
}
