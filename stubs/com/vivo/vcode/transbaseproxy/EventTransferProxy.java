/*
 * Stand-in for com.vivo.vcode.transbaseproxy.EventTransferProxy, the vendor's analytics upload
 * on the phone. It is not available from any registry; this is a stand-in for this build and
 * its Robolectric tests. Only the member the app calls is here: each event is logged and kept
 * in EventTransferProxy.events.
 */
package com.vivo.vcode.transbaseproxy;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventTransferProxy {
    private static final String TAG = "EventTransferProxy";

    /** One single event. The params are an unmodifiable copy taken when it was sent. */
    public static final class Event {
        public final String moduleId;
        public final String eventId;
        public final long startTime;
        public final long duration;
        public final Map<String, String> params;

        Event(String moduleId, String eventId, long startTime, long duration,
                Map<String, String> params) {
            this.moduleId = moduleId;
            this.eventId = eventId;
            this.startTime = startTime;
            this.duration = duration;
            this.params = params;
        }

        @Override
        public String toString() {
            return "moduleId=" + moduleId + " eventId=" + eventId + " startTime=" + startTime
                    + " duration=" + duration + " params=" + params;
        }
    }

    /** Every event sent, oldest first. */
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    private EventTransferProxy() {
    }

    public static void singleEvent(String moduleId, String eventId, long startTime, long duration,
            Map<String, String> params) {
        Map<String, String> copy = params == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(params));
        Event event = new Event(moduleId, eventId, startTime, duration, copy);
        events.add(event);
        Log.d(TAG, "singleEvent " + event);
    }
}
