/*
 * Dialog button handler that removes the conflicting service described by the first ResolveInfo in
 * the list it was given.
 */
package com.vivo.minscreen.service;

import android.content.DialogInterface;
import android.content.pm.ResolveInfo;

import app.display.MinScreenUtil;

import java.util.ArrayList;

class ResolveClickListener implements DialogInterface.OnClickListener {
    final ArrayList items;
    final MinScreenService service;

    ResolveClickListener(MinScreenService minScreenService, ArrayList arrayList) {
        this.service = minScreenService;
        this.items = arrayList;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        // Only element 0 is used and the button index is ignored. The list must be non-empty and
        // hold a ResolveInfo there, or get or the cast throws.
        MinScreenUtil.removeConflictService((ResolveInfo) this.items.get(0));
    }
}
