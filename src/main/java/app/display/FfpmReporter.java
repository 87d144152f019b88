/*
 * Sends fault events through EventReporter. Both methods build a reporter with the same fixed
 * constructor arguments apart from the error code, and set a sub-type. One then attaches a data
 * entry and the other a reason before calling report. Any exception is logged rather than thrown.
 */
package app.display;

import app.eventreport.EventReporter;

import vivo.util.VLog;

public class FfpmReporter {

    public static void reportWithData(String eventType, int errorCode, String feedback) {
        try {
            EventReporter reporter = new EventReporter(10085, "2", errorCode, 1);
            reporter.setSubType(eventType);
            reporter.addData(1, feedback);
            reporter.report();
        } catch (Exception e) {
            VLog.e("MinScreen/FFPMUtil", "Exception in reportWithData", e);
        }
    }

    public static void reportWithSubReason(String subType, int errorCode, String reason) {
        try {
            EventReporter reporter = new EventReporter(10085, "2", errorCode, 1);
            reporter.setSubType(subType);
            reporter.setReason(reason);
            reporter.report();
        } catch (Exception e) {
            VLog.e("MinScreen/FFPMUtil", "Exception in reportWithSubReason", e);
        }
    }
}
