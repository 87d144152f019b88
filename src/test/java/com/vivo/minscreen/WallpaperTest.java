/*
 * Checks when the window's blurred wallpaper background is rebuilt and redrawn. A static wallpaper
 * follows ACTION_WALLPAPER_CHANGED and a live one follows LIVE. A live one whose service is
 * LightPaperService follows LIGHT instead. Other broadcasts leave the drawable alone, and redraws
 * are counted from NOTIFY_SHOW_LAYER log lines.
 */
package com.vivo.minscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.vivo.minscreen.service.MinScreenService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class WallpaperTest extends RunningTest {
    private static final String LIVE = "com.vivo.action.livewallpaper.changed";
    private static final String LIGHT = "com.vivo.action.deformer.livewallpaper.changed";
    private MinScreenService service;

    /**
     * Each test starts with the service open on the static wallpaper ShadowWallpaper draws.
     */
    @Before
    public void show() {
        service = open();
    }

    @After
    public void staticWallpaper() {
        // info is static, so later tests get a static wallpaper back.
        ShadowWallpaper.info = null;
    }

    /** Sends the broadcasts at once, then lets the redraw run; returns the background after. */
    private Drawable send(String... actions) {
        for (String action : actions) {
            app.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
        }
        // Read before the 100 ms pass, so the rebuild must already be done, while the redraw is
        // logged during the pass.
        Drawable background = service.getWallpaperDrawable();
        idle(Duration.ofMillis(100));
        return background;
    }

    /**
     * Counts over the whole test's log, so values are cumulative.
     */
    private static long redraws() {
        return ShadowLog.getLogsForTag("MinScreenService").stream()
                .filter(item -> item.msg.equals("NOTIFY_SHOW_LAYER")).count();
    }

    private static WallpaperInfo live(String service) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        // The package is the name up to its last dot, so com.example.wave.WaveService gives
        // com.example.wave.
        resolveInfo.serviceInfo.packageName = service.substring(0, service.lastIndexOf('.'));
        resolveInfo.serviceInfo.name = service;
        WallpaperInfo info = Shadow.newInstanceOf(WallpaperInfo.class);
        ReflectionHelpers.setField(info, "mService", resolveInfo);
        return info;
    }

    @Test
    public void aBurstOfStaticWallpaperChangesRebuildsTheBlurAndRedrawsOnce() {
        Drawable before = service.getWallpaperDrawable();
        Drawable after = send(Intent.ACTION_WALLPAPER_CHANGED, Intent.ACTION_WALLPAPER_CHANGED,
                Intent.ACTION_WALLPAPER_CHANGED);
        assertNotSame(before, after);
        // ShadowWallpaper's bitmap is 108 px wide, so the rebuilt background is half that.
        assertEquals(54, ((BitmapDrawable) after).getBitmap().getWidth());
        // Three quick changes yield one redraw.
        assertEquals(1, redraws());
        assertSame(after, send(LIVE));
        assertEquals(1, redraws());
    }

    @Test
    public void liveWallpapersFollowTheirOwnBroadcasts() {
        ShadowWallpaper.info = live("com.example.wave.WaveService");
        Drawable before = service.getWallpaperDrawable();
        // With a live wallpaper, the system change broadcast leaves the background and the redraw
        // count alone.
        assertSame(before, send(Intent.ACTION_WALLPAPER_CHANGED));
        assertEquals(0, redraws());
        Drawable live = send(LIVE);
        assertNotSame(before, live);
        assertEquals(1, redraws());

        ShadowWallpaper.info = live("com.vivo.deformer.light.LightPaperService");
        // Once the live service changes, LIVE is ignored and only LIGHT rebuilds.
        assertSame(live, send(LIVE));
        assertEquals(1, redraws());
        assertNotSame(live, send(LIGHT));
        assertEquals(2, redraws());
    }
}
