/*
 * Wraps a call to showConflictDialog with a fixed list, so the call can be posted and run later.
 */
package com.vivo.minscreen.service;

import java.util.ArrayList;

class ResolveRunnable implements Runnable {
    final MinScreenService service;
    final ArrayList items;

    ResolveRunnable(MinScreenService minScreenService, ArrayList arrayList) {
        this.service = minScreenService;
        this.items = arrayList;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.service.showConflictDialog(this.items);
    }
}
