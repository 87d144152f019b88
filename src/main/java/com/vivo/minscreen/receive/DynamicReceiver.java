/*
 * Maps system and custom broadcasts to calls on the owning MinScreenService. Screen-off, the
 * lock-screen broadcast and the hall lock hide the small screen. Screen-on, the hall unlock,
 * user-present and keyguard-hidden broadcasts show it again when allowed. isScreenOn records
 * whether the last handled event was an off or an on. Other actions call
 * MinScreenUtil.coverHolster, store state 0 at shutdown, or refresh the background when the
 * wallpaper changes.
 */
package com.vivo.minscreen.receive;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.display.MinScreenUtil;

import com.vivo.minscreen.service.MinScreenService;

import vivo.util.VLog;

public class DynamicReceiver extends BroadcastReceiver {
    /**
     * Set false by handleScreenOff and true by showMinScreen, even when showMinScreen then shows
     * nothing.
     */
    private boolean isScreenOn = true;
    private MinScreenService service;

    public DynamicReceiver(MinScreenService minScreenService) {
        this.service = minScreenService;
    }

    /**
     * The input filter is cleared before hiding, the reverse of the order used when showing.
     */
    private void handleScreenOff() {
        this.isScreenOn = false;
        this.service.clearInputFilter();
        this.service.hideMinScreen();
    }

    private void showMinScreen(int delay) {
        this.isScreenOn = true;
        // On a foldable device the screen is shown only on the secondary display; other devices
        // always show it.
        if (!MinScreenUtil.isFoldableDevice() || MinScreenUtil.isSecondaryDisplay(this.service.getApplicationContext())) {
            this.service.showMinScreenWithDelay(delay);
        }
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        VLog.d("DynamicReceiver", "action=" + action);
        if (action.equals("android.intent.action.SCREEN_OFF") || action.equals("com.android.action.BBK_LOCK_SCREEN")) {
            handleScreenOff();
            return;
        }
        if (action.equals("android.intent.action.SCREEN_ON")) {
            // Screen-on does nothing while the keyguard is locked or the holster is covered, and
            // isScreenOn stays false.
            if (MinScreenUtil.isKeyguardLocked(context) || MinScreenUtil.isHolsterCovered()) {
                return;
            }
            showMinScreen(0);
        } else if (action.equals("com.android.service.hallobserver.lock")) {
            // The covered flag is set before hiding, so later screen-on checks see it.
            MinScreenUtil.setHolsterCovered(true);
            handleScreenOff();
        } else if (action.equals("com.android.service.hallobserver.unlock")) {
            // The flag is cleared first, so the check below depends only on the keyguard.
            MinScreenUtil.setHolsterCovered(false);
            if (MinScreenUtil.isKeyguardLocked(context) || MinScreenUtil.isHolsterCovered()) {
                return;
            }
            showMinScreen(0);
        } else if (action.equals("android.intent.action.USER_PRESENT")) {
            // This acts only after an off. A screen-on that returned early because of the keyguard
            // leaves isScreenOn false, so this broadcast then shows the screen.
            if (this.isScreenOn) {
                return;
            }
            VLog.d("DynamicReceiver", "receiver Intent.ACTION_USER_PRESENT");
            showMinScreen(0);
        } else if (action.equals("com.vivo.action.KEYGUARD_STATE_CHANGED")) {
            // The extra defaults to true, so a broadcast without it counts as the keyguard still
            // showing and is ignored.
            if (intent.getBooleanExtra("showing", true)) {
                return;
            }
            if (this.isScreenOn) {
                return;
            }
            VLog.d("DynamicReceiver", "receiver MinScreenConstant.ACTION_KEYGUARD_STATE_CHANGED");
            showMinScreen(0);
        } else if (action.equals("com.vivo.minscreen.action.CLOSE_MINSCREEN") || action.equals("com.android.service.hallobserver.lock")) {
            MinScreenUtil.coverHolster();
        } else if (action.equals("android.intent.action.USER_SWITCHED")) {
            MinScreenUtil.coverHolster();
        } else if (action.equals("intent.action.super_power_save")) {
            // The system property sys.super_power_save is read by reflection, with false as the
            // default, and coverHolster runs only when it is true.
            if (((Boolean) MinScreenUtil.invokeStaticMethodForResult("android.os.SystemProperties", "getBoolean", new Class[]{String.class, Boolean.TYPE}, new Object[]{"sys.super_power_save", false})).booleanValue()) {
                MinScreenUtil.coverHolster();
            }
        } else if (action.equals("intent.action.super_power_save_send")) {
            String stringExtra = intent.getStringExtra("sps_action");
            if (stringExtra == null) {
                VLog.d("DynamicReceiver", "have no status info,the super power broadcast");
            } else if (stringExtra.equals("entered")) {
                MinScreenUtil.coverHolster();
            }
        } else if (action.equals("android.intent.action.ACTION_SHUTDOWN")) {
            MinScreenUtil.setMinScreenState(context, 0);
            VLog.d("DynamicReceiver", "ACTION_SHUTDOWN set minscreen close");
        } else if (action.equals("android.intent.action.WALLPAPER_CHANGED")) {
            if (WallpaperManager.getInstance(context) == null) {
                return;
            }
            WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(context).getWallpaperInfo();
            VLog.d("DynamicReceiver", "Intent.ACTION_WALLPAPER_CHANGED : wallpaperInfo=" + wallpaperInfo);
            // A non-null WallpaperInfo means a live wallpaper, so only a static wallpaper change
            // refreshes the background here.
            if (wallpaperInfo != null) {
                return;
            }
            this.service.updateBackground();
        } else if (action.equals("com.cn.google.AlertClock.ALARM_ALERT_begin")) {
            this.service.exitEditorMode();
        } else if (action.equals("com.vivo.pem.setres")) {
            MinScreenUtil.coverHolster();
        } else if (action.equals("com.vivo.action.livewallpaper.changed")) {
            WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(context).getWallpaperInfo();
            // The refresh is skipped when no live wallpaper is set, or when it is the light paper
            // service, which has its own broadcast handled below.
            if (wallpaperInfo == null || "com.vivo.deformer.light.LightPaperService".equals(wallpaperInfo.getServiceName())) {
                return;
            }
            VLog.d("DynamicReceiver", "live wallpaper set by : " + wallpaperInfo);
            this.service.updateBackground();
        } else if ("com.vivo.action.deformer.livewallpaper.changed".equals(action)) {
            VLog.d("DynamicReceiver", "light paper changed.");
            this.service.updateBackground();
        }
    }
}
