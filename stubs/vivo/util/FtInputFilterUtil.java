/*
 * Stand-in for vivo.util.FtInputFilterUtil, the vendor framework's access to the system input
 * filter on the phone. It is not available from any registry; this is a stand-in for this build
 * and its Robolectric tests. Only the members the app calls are here, plus what the host (tests,
 * launcher) needs to play the system's part.
 *
 * The system has one input filter: setInputFilter installs it (null removes it) and the host
 * reaches it with getInstalledFilter() to pass events in. What a filter passes on to the input
 * pipeline is logged and kept in InputFilterListener.dispatched.
 */
package vivo.util;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FtInputFilterUtil {
    private static final String TAG = "FtInputFilterUtil";

    private static volatile InputFilterListener installedFilter;

    /** Events reach the installed filter from the host, so context and looper are not kept. */
    public FtInputFilterUtil(Context context, Looper looper) {
    }

    /** Installs the listener as the input filter; null removes the installed one. */
    public void setInputFilter(InputFilterListener listener) {
        installedFilter = listener;
        Log.d(TAG, "setInputFilter " + listener);
    }

    /** The currently installed filter, or null when none is installed. */
    public static InputFilterListener getInstalledFilter() {
        return installedFilter;
    }

    public static class InputFilterListener {
        private static final int MAX_KEPT = 64;

        /**
         * The last events passed on to the input pipeline, oldest first. MotionEvents are copies,
         * so they stay readable after the filter recycles its own event.
         */
        public static final List<InputEvent> dispatched =
                Collections.synchronizedList(new ArrayList<InputEvent>());

        public InputFilterListener() {
        }

        /** Called for every input event; by default the event is passed on unchanged. */
        public void onInputEvent(InputEvent event, int policyFlags) {
            dispatchInputEvent(event, policyFlags);
        }

        /** Passes the event on to the input pipeline. */
        public void dispatchInputEvent(InputEvent event, int policyFlags) {
            Log.d(TAG, "dispatchInputEvent policyFlags=0x" + Integer.toHexString(policyFlags)
                    + " event=" + event);
            InputEvent kept = event instanceof MotionEvent
                    ? MotionEvent.obtain((MotionEvent) event) : event;
            synchronized (dispatched) {
                dispatched.add(kept);
                while (dispatched.size() > MAX_KEPT) {
                    dispatched.remove(0);
                }
            }
        }
    }
}
