/*
 * Checks that a rotation or a density change of the default display stops the open service, while
 * a change of display state alone does not.
 */
package com.vivo.minscreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.Surface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DisplayChangeTest extends PhoneTest {

    private Display display() {
        return app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
    }

    @Test
    public void rotationStopsTheService() {
        open();
        shadowOf(display()).setRotation(Surface.ROTATION_90);
        assertTrue(destroyIfStopped());
    }

    @Test
    public void densityChangeStopsTheServiceAnOtherChangeDoesNot() {
        open();
        shadowOf(display()).setState(Display.STATE_DOZE);
        assertFalse(destroyIfStopped());
        // Both the resource qualifiers and the display dpi are changed, 320 matching xhdpi, so the
        // app sees a consistent density change.
        RuntimeEnvironment.setQualifiers("+xhdpi");
        shadowOf(display()).setDensityDpi(320);
        assertTrue(destroyIfStopped());
    }
}
