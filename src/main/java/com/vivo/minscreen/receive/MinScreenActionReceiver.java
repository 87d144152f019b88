/*
 * On each accepted show-small-window broadcast, starts the service if it is not running and
 * otherwise calls MinScreenUtil.coverHolster. A broadcast that arrives within 300 ms of the last
 * accepted one is dropped.
 */
package com.vivo.minscreen.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.display.MinScreenUtil;

import vivo.util.VLog;

/**
 * {@link BroadcastReceiver} handling the show-small-window broadcast.
 */
public class MinScreenActionReceiver extends BroadcastReceiver {
    /**
     * Time of the last accepted broadcast. It is static, so it holds across receiver instances,
     * and its start value of 0 lets the first broadcast through.
     */
    private static long mShowSmallWindowTime = 0;

    public void onReceive(Context context, Intent intent) {
        String action;
        if (intent == null)
            return;
        action = intent.getAction();
        VLog.d("MinScreenActionReceiver", "action=" + action);
        if ("android.action.multifloatingtask.showsmallwindow".equals(action)) {
          VLog.d("MinScreenActionReceiver", "mShowSmallWindowTime=" + mShowSmallWindowTime + "  INTERVAL:" + Math.abs(System.currentTimeMillis() - mShowSmallWindowTime));
          // ignore repeated broadcasts within a short interval
          if (Math.abs(System.currentTimeMillis() - mShowSmallWindowTime) < 300L) {
              VLog.d("MinScreenActionReceiver", "the receive show samll window broadcast time interval too short!,throw it");
                  return;
            }
          // Updated only for accepted broadcasts, so a burst at 0, 200 and 400 ms accepts 0 (no
          // gap check fails) and 400 (400 − 0 ≥ 300).
          mShowSmallWindowTime = System.currentTimeMillis();
          if (!MinScreenUtil.isServiceRunning()) {
            MinScreenUtil.startMinScreen(context, intent);
          }else{
            MinScreenUtil.coverHolster();
          }
        }
    }
}
