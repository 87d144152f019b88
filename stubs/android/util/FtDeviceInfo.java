/*
 * Stand-in for android.util.FtDeviceInfo, the vendor framework's screen geometry and device
 * type on the phone (not part of AOSP). It is not available from any registry; this is a
 * stand-in for this build and its Robolectric tests. Only the members the app calls are here
 * (getDeviceType is reached by reflection, so it must stay public, static and without
 * parameters).
 *
 * The values are those of a plain phone: square screen corners, no notch, type "phone".
 * Tests may set the public fields to model another device, e.g. deviceType = "foldable".
 */
package android.util;

import android.content.Context;

public final class FtDeviceInfo {
    /** Top screen-corner radius in px. */
    public static volatile int upRoundRadius = 0;
    /** Bottom screen-corner radius in px. */
    public static volatile int dnRoundRadius = 0;
    /** Notch ("ear") height in px. */
    public static volatile int earHeight = 0;
    /** "phone", or "foldable" for a foldable device. */
    public static volatile String deviceType = "phone";

    private FtDeviceInfo() {
    }

    public static int getUpRoundRaidus(Context context) {
        return upRoundRadius;
    }

    public static int getDnRoundRaidus(Context context) {
        return dnRoundRadius;
    }

    public static int getEarHeight(Context context) {
        return earHeight;
    }

    public static Object getDeviceType() {
        return deviceType;
    }
}
