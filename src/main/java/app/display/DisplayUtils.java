/*
 * Tracks the device's displays for the min screen feature through one lazily created singleton.
 * Construction caches every display by id and then records each one's size and rotation. With two
 * or more displays it also sets the enabled flag, listens for display changes on the main thread,
 * reads the focused display id by reflection from a multi-display service and registers a keyguard
 * receiver. When display 4096 is added or removed, the display map is reloaded. When focus moves
 * to 4096, MinScreenUtil.uncoverHolster is called; when focus returns to 0, openMinScreenService
 * is called. Static fields hold the state shared with the listener and callers.
 */
package app.display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.multidisplay.MultiDisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Display;

import java.lang.reflect.Method;

import vivo.util.VLog;

public final class DisplayUtils {
	/**
	 * KeyguardStateReceiver uses this tag too, so both classes log under one tag.
	 */
	static final String TAG = "MinScreen/MinDisplayUtils";

	/**
	 * Set when focus moves to display 4096 while the service runs; onDisplayChanged reopens the
	 * service only when this is set and focus has returned to display 0.
	 */
	public static boolean hasCloseForDisplay = false;
	private static int focusedDisplayId = 0;
	private static Context appContext;
	private static boolean minScreenEnabled;
	private static volatile DisplayUtils instance;

	private final DisplaySize defaultSize = new DisplaySize(1080, 1920);
	private SparseArray<Display> displays = new SparseArray<Display>(2);
	private SparseArray<DisplaySize> displaySizes = new SparseArray<DisplaySize>(2);
	private SparseIntArray displayRotations = new SparseIntArray(2);
	private DisplayManager displayManager;
	private Object multiDisplayService;
	private BroadcastReceiver keyguardReceiver = new KeyguardStateReceiver(this);

	private DisplayUtils(Context context) {
		// Keeps the application context in a static field, which avoids holding a short-lived
		// context such as an activity for the life of the process.
		appContext = context.getApplicationContext();
		displayManager = context.getSystemService(DisplayManager.class);

		// Order matters: initDisplays reads the map that loadDisplays fills.
		this.loadDisplays();
		this.initDisplays();
	}

	public static DisplayUtils getInstance(Context context) {
		// Double-checked locking on the volatile field; only the first caller's context is used,
		// and later ones are ignored.
		if (instance == null) {
			synchronized (DisplayUtils.class) {
				if (instance == null) {
					VLog.d(TAG, "DisplayUtils, getInstance: ");
					instance = new DisplayUtils(context);
				}
			}
		}
		return instance;
	}

	// Returns 0 when the method is missing or fails
	public static Object invokeNoArgMethod(Object obj, String method) {
		Class clazz = obj.getClass();
		Method m = null;
		try {
			m = clazz.getMethod(method);
		} catch (NoSuchMethodException e) {
			VLog.d(TAG, "invokeMethodForResult() error");
			// The 0 is autoboxed to Integer, so callers' (int) casts succeed and a failed lookup
			// reads as display 0.
			return 0;
		}
		try {
			return m.invoke(obj);
		} catch (Exception e) {
			VLog.d(TAG, "invokeMethodForResult() error" + e);
		}
		return 0;
	}

	private void updateDisplays(String reason) {
		VLog.d(TAG, "updateDisplays(), reason: " + reason);
		// Clearing first drops displays that no longer exist; sizes and rotations recorded at
		// startup are not refreshed here.
		displays.clear();
		loadDisplays();
	}

	public static int getFocusedDisplayId() {
		VLog.d(TAG, "getFocusedDisplayId), mFocusedDisplayId: " + focusedDisplayId);
		return focusedDisplayId;
	}

	private void loadDisplays() {
		Display[] displays = displayManager.getDisplays();

		for (Display display : displays) {
			this.displays.put(display.getDisplayId(), display);
		}
	}

	private void initDisplays() {
		Point realSize = new Point();
		Display display;
		int numDisplays = displays.size();
		VLog.d(TAG, "Display num : " + numDisplays);

		for (int i = 0; i < numDisplays; i++) {
			display = displays.valueAt(i);
			display.getRealSize(realSize);
			// Stores the shorter side first so the size does not depend on orientation: a real
			// size of 1920 by 1080 becomes (1080, 1920).
			displaySizes.put(display.getDisplayId(), new DisplaySize(Math.min(realSize.x, realSize.y), Math.max(realSize.x, realSize.y)));
			displayRotations.put(display.getDisplayId(), display.getRotation());
		}
		if (numDisplays >= 2) {
			//multi display mode
			minScreenEnabled = true;
			// register display changed
			displayManager.registerDisplayListener(new DisplayChangeListener(), new Handler(Looper.getMainLooper()));
			// Both branches end in the same reflective call; they differ only in looking the
			// service up by class or by a name string.
			if (MinScreenUtil.isROrLater()) {
				multiDisplayService = appContext.getSystemService(MultiDisplayManager.class);
				if (multiDisplayService != null) {
					focusedDisplayId = (int) invokeNoArgMethod(multiDisplayService, "getFocusedDisplayId");
				}
			} else {
				multiDisplayService = appContext.getSystemService("multidisplay");
				if (multiDisplayService != null) {
					focusedDisplayId = (int) invokeNoArgMethod(multiDisplayService, "getFocusedDisplayId");
				}
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.vivo.action.KEYGUARD_STATE_CHANGED");
			appContext.registerReceiver(keyguardReceiver, filter);
		}
	}

	public boolean isMinScreenAvailable() {
		if (!DisplayUtils.minScreenEnabled) {
			return false;
		}

		final int numDisplays = displays.size();

		// Requires exactly two displays, one with id 4096; three displays return false even when
		// 4096 is among them.
		if (numDisplays != 2) {
			return false;
		}

		// display id 4096 is the min screen display
		for (int i = 0; i < numDisplays; i++) {
			if (displays.keyAt(i) == 4096) {
				return true;
			}
		}

		return false;
	}

	private class DisplayChangeListener implements DisplayManager.DisplayListener {
		@Override
		public void onDisplayAdded(int displayId) {
			VLog.d(TAG, "onDisplayAdded, displayId: " + displayId);

			if (displayId == 4096) {
				updateDisplays("onDisplayAdded");
			}
		}

		@Override
		public void onDisplayChanged(int displayId) {
			// Without the service the new id stays 0, so focus is treated as being on display 0.
			int newFocusedDisplayId = 0;
			if (multiDisplayService != null) {
				newFocusedDisplayId = (int) invokeNoArgMethod(multiDisplayService, "getFocusedDisplayId");
				VLog.d(TAG, "onDisplayChanged, displayId = " + displayId + ",newFocusedDisplayId = " + newFocusedDisplayId +
						",mFocusedDisplayId = " + focusedDisplayId + "   ,MinScreenUtil.isMSServiceRunning()=" + MinScreenUtil.isServiceRunning() +
						"  ,isHasCloseForDisplay = " + hasCloseForDisplay);
			}
			// Acts only when focus changes, so repeated callbacks with the same focused display do
			// nothing.
			if (focusedDisplayId != newFocusedDisplayId) {
				focusedDisplayId = newFocusedDisplayId;
				if (focusedDisplayId == 4096) {
					if (MinScreenUtil.isServiceRunning()) {
						hasCloseForDisplay = true;
						MinScreenUtil.uncoverHolster();
						VLog.d(TAG, "onDisplayChanged, closeMinScreen");
					}
				}
				if (focusedDisplayId == 0 && hasCloseForDisplay) {
					VLog.d(TAG, "onDisplayChanged, openMinScreen");
					MinScreenUtil.openMinScreenService(appContext);
				}
			}
		}

		@Override
		public void onDisplayRemoved(int displayId) {
			VLog.d(TAG, "onDisplayRemoved, displayId: " + displayId);

			if (displayId == 4096) {
				updateDisplays("onDisplayRemoved");
			}
		}
	}

	private class DisplaySize {
		int[] dimensions = new int[2];

		DisplaySize(int width, int height) {
			dimensions[0] = width;
			dimensions[1] = height;
		}
	}
}
