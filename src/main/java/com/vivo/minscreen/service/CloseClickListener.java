/*
 * Dialog button handler that calls MinScreenUtil.coverHolster whichever button was pressed.
 */
package com.vivo.minscreen.service;

import android.content.DialogInterface;

import app.display.MinScreenUtil;

class CloseClickListener implements DialogInterface.OnClickListener {
    final MinScreenService service;

    CloseClickListener(MinScreenService minScreenService) {
        this.service = minScreenService;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        MinScreenUtil.coverHolster();
    }
}
