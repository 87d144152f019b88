/*
 * Listens for call-state changes and leaves editor mode when the phone starts ringing, unless the
 * service is closing.
 */
package com.vivo.minscreen.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class PhoneStateWatcher extends PhoneStateListener {
    final MinScreenService service;

    PhoneStateWatcher(MinScreenService minScreenService) {
        this.service = minScreenService;
    }

    @Override // android.telephony.PhoneStateListener
    public void onCallStateChanged(int state, String str) {
        // The superclass method is still called on both paths.
        if (this.service.isClosing()) {
            super.onCallStateChanged(state, str);
            return;
        }
        if (TelephonyManager.CALL_STATE_RINGING == state) {
            this.service.exitEditorMode();
        }
        super.onCallStateChanged(state, str);
    }
}
