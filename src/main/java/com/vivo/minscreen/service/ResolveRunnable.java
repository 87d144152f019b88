package com.vivo.minscreen.service;

import java.util.ArrayList;

/**
 * Keeps the list reference passed in, so changes to that list before run() are what the service
 * receives.
 */
class ResolveRunnable implements Runnable {
    final MinScreenService.ResolveCallback callback;
    final ArrayList items;

    ResolveRunnable(MinScreenService.ResolveCallback resolveCallback, ArrayList arrayList) {
        this.callback = resolveCallback;
        this.items = arrayList;
    }

    @Override // java.lang.Runnable
    public void run() {
        MinScreenService.access$900(this.callback.this$0, this.items);
    }
}
