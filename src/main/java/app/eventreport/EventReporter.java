/*
 * Builds one event record as key/value pairs and hands it to ExceptionPolicyManager.recordEvent on
 * a background thread that all instances share. The constructor and the setters check each
 * argument; a bad one is logged through VLog and left out rather than thrown, so chained calls
 * always go on. report() checks that level, trouble and version were stored, then posts a copy of
 * the values to a worker that is created on first use. When the message is handled, the worker
 * adds the current time. setSubType has to run before setReason, because the reason is checked
 * against the stored subtype.
 */
package app.eventreport;

import android.content.ContentValues;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import vivo.app.epm.ExceptionPolicyManager;
import vivo.util.VLog;

/*
 *    class EventReporter is used to report events which can be captured by
 *    ExceptionPolicyManager.
 */

public class EventReporter {
    /**
     * Sent as arg1 of every reported message, and also the prefix that setSubType requires.
     */
    int eventId;
    /**
     * Collects every field under the keys version, level, trouble, subtype, reason and data1 to
     * data20.
     */
    ContentValues values = new ContentValues();

    /**
     * Shared by all instances and built once under the class lock in report(). volatile lets the
     * unlocked first null test see a handler that another thread built.
     */
    private static volatile Handler workerHandler = null;
    private static volatile HandlerThread workerThread = null;

    // global switch for reporting
    public static boolean enabled = true;
    /*
     *    Creator of EventReporter, four basic parameters must be given.
     *
     *    eventId: event id.
     *    version: app version, must not be empty.
     *    level: between 1 and 5.
     *    trouble: 0 or 1.
     */
    public EventReporter(int eventId, String version, int level, int trouble) {
        this.eventId = eventId;

        // A rejected argument leaves its key absent, and report() later drops the event because of
        // that.
        if (TextUtils.isEmpty(version)) {
            VLog.e("FFPM", "Error. Your app version should not be empty !");
        } else {
            values.put("version", version);
        }

        if (level < 1 || level > 5) {
            VLog.e("FFPM", "Error. Your level param should between 1 to 5!");
        } else {
            values.put("level", level);
        }

        if (trouble < 0 || trouble > 1) {
            VLog.e("FFPM", "Error. Your trouble param value should be 0 or 1!");
        } else {
            values.put("trouble", trouble);
        }
    }
    /*
     *    add user defined data.
     *
     *    index: change dataN whose N is index.
     *    val: the key value of dataN.
     */
    public EventReporter addData(int index, String val) {
        // Only data1 to data20 are accepted; index 0 or 21 is logged and ignored, and the builder
        // is returned either way.
        if (index < 1 || index > 20) {
            VLog.e("FFPM", "Invalid index. Your index should between 1 to 20.");
        } else {
            values.put("data" + index, val);
        }

        return this;
    }
    /*
     *    set reason value.
     *
     *    reason: must start with the subtype followed by "_".
     */
    public EventReporter setReason(String reason) {
        String failed = null;

        // do/while(false) lets each failed check break out to the single logging branch below.
        do {
            if (TextUtils.isEmpty(reason)) {
                failed = "Error. Your reason param should not be empty !";
                break;
            }

            String subtype = values.getAsString("subtype");
            if (TextUtils.isEmpty(subtype)) {
                failed = "Error. You should call setSubType before calling setReason.";
                break;
            }

            // Example: with subtype "1001_x" the reason must begin with "1001_x_".
            if (!reason.startsWith((subtype + "_"))) {
                failed = "Error. Your reason is not starts with " + subtype + "_.";
                break;
            }

            // A reason that is only the prefix, such as "1001_x_", is rejected; at least one more
            // character must follow.
            if (reason.length() == (subtype.length() + 1)) {
                failed = "Error. The length of your reason is non-compliant.";
            }
        } while (false);

        if (failed != null) {
            VLog.e("FFPM", failed);
        } else {
            values.put("reason", reason);
        }

        return this;
    }
    /*
     *    report the event.
     */
    public void report() {
        do {
            // A missing level or trouble means the constructor rejected it, so nothing is sent.
            if (values.get("level") == null) {
                VLog.e("FFPM", "ErrorState. You may have forgotten to call the setLevel method!");
                break;
            }

            if (values.get("trouble") == null) {
                VLog.e("FFPM", "ErrorState. You may have forgotten to call the setTrouble method!");
                break;
            }

            if (TextUtils.isEmpty(values.getAsString("version"))) {
                VLog.e("FFPM",
                        "ErrorState. You may have forgotten to call the setAppVersion method!");
                break;
            }

            // The switch and the API check come after validation, so invalid events are still
            // logged while reporting is off.
            if (!enabled)  break;

            // Nothing is sent below Android P.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)  break;

            // create worker
            if (workerHandler == null) {
                // The second null test, made inside the lock, stops two threads from each starting
                // a worker thread.
                synchronized (EventReporter.class) {
                    if (workerHandler == null) {
                        workerThread = new HandlerThread("FFPMThread");
                        workerThread.start();

                        // getLooper waits until the started thread has a looper; a null result
                        // drops this event.
                        Looper looper = workerThread.getLooper();
                        if (looper == null) {
                            VLog.e("FFPM", "ErrorState. Can not get Looper!");
                            break;
                        }

                        workerHandler = new EventHandler(looper);
                    }
                }
            }

            Message message = workerHandler.obtainMessage();
            message.arg1 = eventId;
            // The message carries a copy, so later calls on this builder do not alter an event
            // still waiting in the queue.
            message.obj = new ContentValues(values);
            workerHandler.sendMessage(message);
        } while (false);
    }
    /*
     *    Set the subtype.
     */
    public EventReporter setSubType(String subtype) {
        do {
            // An empty subtype returns without logging, unlike the other checks.
            if (TextUtils.isEmpty(subtype)) break;

            String failed = null;

            // Example: for eventId 1001 the subtype must start with "1001_" and be longer than
            // those five characters.
            if (!subtype.startsWith((String.valueOf(eventId) + "_"))) {
                failed = "Error. Your subtype is not starts with " + String.valueOf(eventId) + "_";
            } else if (subtype.length() == (String.valueOf(eventId).length() + 1)) {
                failed = "Error. The length of your subtype is non-compliant.";
            }

            if (failed != null) {
                VLog.e("FFPM", failed);
            } else {
                values.put("subtype", subtype);
            }
        } while (false);

        return this;
    }

    /**
     * Runs on the worker looper; the time recorded is when the message is handled, not when
     * report() was called.
     */
    private static class EventHandler extends Handler {
        EventHandler(Looper looper) { super(looper); }

        @Override
        public void handleMessage(Message message) {
            // Every Throwable is caught and printed, so a failure inside recordEvent does not
            // propagate out of handleMessage.
            try {
                ExceptionPolicyManager.getInstance().recordEvent(
                        message.arg1,
                        System.currentTimeMillis(),
                        (ContentValues)message.obj
                );
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
