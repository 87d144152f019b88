/*
 * Stand-in for vivo.app.epm.ExceptionPolicyManager, the vendor framework's fault-event (FFPM)
 * recorder on the phone. It is not available from any registry; this is a stand-in for this
 * build and its Robolectric tests. Only the members the app calls are here: each recorded event
 * is logged and kept in ExceptionPolicyManager.recorded.
 */
package vivo.app.epm;

import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExceptionPolicyManager {
    private static final String TAG = "ExceptionPolicyManager";
    private static final ExceptionPolicyManager INSTANCE = new ExceptionPolicyManager();

    /** One recorded event. The values are a copy taken when the event was recorded. */
    public static final class Record {
        public final int eventId;
        public final long time;
        public final ContentValues values;

        Record(int eventId, long time, ContentValues values) {
            this.eventId = eventId;
            this.time = time;
            this.values = values;
        }

        @Override
        public String toString() {
            return "eventId=" + eventId + " time=" + time + " values=" + values;
        }
    }

    /** Every recorded event, oldest first. */
    public static final List<Record> recorded = Collections.synchronizedList(new ArrayList<Record>());

    private ExceptionPolicyManager() {
    }

    public static ExceptionPolicyManager getInstance() {
        return INSTANCE;
    }

    public void recordEvent(int eventId, long time, ContentValues values) {
        Record record = new Record(eventId, time,
                values == null ? new ContentValues() : new ContentValues(values));
        recorded.add(record);
        Log.d(TAG, "recordEvent " + record);
    }
}
