/*
 * Stand-in for android.multidisplay.MultiDisplayManager, the vendor framework's manager for
 * multi-display (dual-screen) phones (not part of AOSP). It is not available from any registry;
 * this is a stand-in for this build and its Robolectric tests. Only the member the app calls is
 * here, plus the setter through which the host plays the system's part of moving the focus.
 *
 * The platform does not register this class as a system service, so getSystemService returns
 * null for it unless a test registers an instance (a plain phone has no such service).
 */
package android.multidisplay;

public class MultiDisplayManager {
    private volatile int focusedDisplayId = 0;

    public MultiDisplayManager() {
    }

    /** The id of the display that has input focus: 0 is the main display. */
    public int getFocusedDisplayId() {
        return focusedDisplayId;
    }

    public void setFocusedDisplayId(int displayId) {
        focusedDisplayId = displayId;
    }
}
