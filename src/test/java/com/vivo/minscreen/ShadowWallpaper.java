package com.vivo.minscreen;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

/**
 * Host stand-in: Robolectric 4.18.1's own WallpaperManager shadow cannot load on SDK 35 (it needs an
 * SDK 36 class), so this small shadow plays the phone's wallpaper service. A static wallpaper has no
 * WallpaperInfo; its drawable is a plain bitmap. A test may set {@link #info} for a live wallpaper.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaper {
    public static WallpaperInfo info;
    private static WallpaperManager instance;

    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        if (instance == null) {
            instance = Shadow.newInstanceOf(WallpaperManager.class);
        }
        return instance;
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return info;
    }

    @Implementation
    protected Drawable getDrawable() {
        Bitmap bitmap = Bitmap.createBitmap(108, 234, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 90, 160));
        return new BitmapDrawable(null, bitmap);
    }

    @Resetter
    public static void reset() {
        info = null;
        instance = null;
    }
}
