/*
 * Opens the service and checks what the first show sets up and what a later show undoes. It covers
 * the window's default or saved side, scale and content rect, and the settings it switches off and
 * later restores. It also checks the input filter, receivers and settings observer it registers,
 * and the overlay's frame and first-use guide. Content rects here are the 1080 by 2340 screen
 * divided by the scale.
 */
package com.vivo.minscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vivo.minscreen.service.MinScreenService;
import com.vivo.minscreen.service.TouchInputFilter;
import com.vivo.minscreen.view.FloatWindowView;
import com.vivo.minscreen.view.UserGuiView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import vivo.util.FtInputFilterUtil;

public class ShownTest extends PhoneTest {
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void firstLoadShowsDefaultWindowTurnsOffMagnifiersAndGuidesUntilTouched() {
        // Magnifiers start on so the test can see them switched off while shown and back on, with
        // a 600 ms autoclick delay, after closing.
        turnOnMagnifiers();
        MinScreenService service = open();

        assertTrue(service.isWindowOnRight());
        assertFalse(service.isLayerHidden());
        // Default scale 18/11 gives a 660 by 1430 content rect (1080*11/18, 2340*11/18), placed 13
        // px from the right edge and 110 px above the bottom.
        assertEquals(18f / 11, service.getScale(), 1e-5);
        assertEquals(new RectF(407, 800, 1067, 2230), service.getTouchRect());
        assertEquals(1, Settings.System.getInt(resolver, "minscreen_state_switch", -1));
        for (String off : new String[] {"accessibility_display_magnification_enabled",
                "accessibility_display_magnification_navbar_enabled", "accessibility_autoclick_enabled",
                "accessibility_autoclick_delay"}) {
            assertEquals(off, 0, Settings.Secure.getInt(resolver, off, -1));
        }
        // The accessibility button and shortcut targets are expected to be rewritten while the
        // window is shown.
        assertEquals("a/A", Settings.Secure.getString(resolver, "accessibility_button_targets"));
        assertEquals("", Settings.Secure.getString(resolver, "accessibility_shortcut_target_service"));
        assertTrue(FtInputFilterUtil.getInstalledFilter() instanceof TouchInputFilter);
        assertTrue(registeredActions().containsAll(List.of(Intent.ACTION_SCREEN_OFF,
                "com.vivo.minscreen.action.CLOSE_MINSCREEN", "android.intent.action.USER_SWITCHED")));
        assertFalse(shadowOf(resolver).getContentObservers(
                Settings.Secure.getUriFor("enabled_accessibility_services")).isEmpty());

        ViewGroup root = overlay();
        FloatWindowView frame = child(root, FloatWindowView.class);
        assertEquals(View.VISIBLE, frame.getVisibility());
        // The frame starts fully opaque, with its minimise button shown.
        assertEquals(255, frame.getBackground().getAlpha());
        assertEquals(View.VISIBLE, frame.findViewById(R.id.btn_minish).getVisibility());
        UserGuiView guide = child(root, UserGuiView.class);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(1f, guide.getAlpha(), 0);

        RectF content = service.getTouchRect();
        long now = SystemClock.uptimeMillis();
        // A down at the content's centre, sent through the filter, hides the guide once the main
        // looper runs.
        FtInputFilterUtil.getInstalledFilter().onInputEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, content.centerX(), content.centerY(), 0), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, guide.getVisibility());

        // A second show request closes the window; the service stops itself and the magnifier
        // settings come back.
        sendShow(null);
        assertTrue(destroyIfStopped());
        assertEquals(1, Settings.Secure.getInt(resolver, "accessibility_display_magnification_enabled", -1));
        assertEquals(600, Settings.Secure.getInt(resolver, "accessibility_autoclick_delay", -1));
    }

    @Test
    public void savedSideScaleAndPositionAreUsedAndClamped() {
        // Saved state: left side, scale 2, a y far below the screen, and first load already done.
        app.getSharedPreferences("min_screen", Context.MODE_PRIVATE).edit()
                .putBoolean("last_min_window_postion", false).putFloat("min_screen_scale", 2f)
                .putInt("left_history_position_x", 10).putInt("left_history_position_y", 5000)
                .putBoolean("first_load_min_screen", false).commit();
        MinScreenService service = open();

        assertFalse(service.isWindowOnRight());
        assertEquals(2f, service.getScale(), 0);
        // At scale 2 the content is 540 by 1170; x 10 is pushed in to 23 and y 5000 is clamped so
        // the bottom sits at 2230, as in the default.
        assertEquals(new RectF(23, 1060, 563, 2230), service.getTouchRect());
        // No guide when first load is already done.
        assertNull(child(overlay(), UserGuiView.class));
    }

    /**
     * The overlay must be the app's only window view; it is returned as the root group.
     */
    private ViewGroup overlay() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windowManager.getViews().size());
        return (ViewGroup) windowManager.getViews().get(0);
    }

    /**
     * First direct child of the given type, or null; nested views are not searched.
     */
    private static <T extends View> T child(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {
                return type.cast(root.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Every action from every registered receiver's filter, duplicates kept.
     */
    private List<String> registeredActions() {
        List<String> actions = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            wrapper.getIntentFilter().actionsIterator().forEachRemaining(actions::add);
        }
        return actions;
    }
}
