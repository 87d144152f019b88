/*
 * Logging switches computed once when the class loads: whether the build type is eng, whether VLog
 * allows INFO for the MinScreen tag, and whether the persist.sys.log.ctrl property equals yes.
 * debug writes only when that property is yes; error always writes, with MinScreen/ prefixed to
 * the tag.
 */
package app.display;

import android.os.Build;
import android.util.Log;

import vivo.util.VLog;

public class MinScreenLog {

    public static final Boolean isLoggable;
    public static final Boolean isEng;
    private static String logCtrl;
    public static final boolean logEnabled;
    private static long lastLogTime;

    static {
        isEng = Build.TYPE.equals("eng");
        isLoggable = VLog.isLoggable("MinScreen", Log.INFO);
        // If the reflective read yields null, logEnabled stays false because "yes".equals(null) is
        // false.
        logCtrl = (String) MinScreenUtil.invokeStaticMethodForResult("android.os.SystemProperties", "get", new Class[]{String.class, String.class}, new Object[]{"persist.sys.log.ctrl", "no"});
        logEnabled = "yes".equals(logCtrl);
        lastLogTime = 0L;
    }

    public static void debug(String tag, String msg) {
        if (logEnabled) {
            String logMsg = msg == null ? "---null---" : msg;
            VLog.d(tag, logMsg);
        }
    }

    public static void error(String tag, String msg) {
        String logMsg = msg == null ? "---null---" : msg;
        VLog.e("MinScreen/" + tag, logMsg);
    }

}
