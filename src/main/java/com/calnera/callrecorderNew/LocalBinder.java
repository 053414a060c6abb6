/*
 * Holds a CallRecorderService so code in this package can reach it.
 */
package com.calnera.callrecorderNew;

import android.os.Binder;

public class LocalBinder extends Binder {
    final CallRecorderService service;

    public LocalBinder(CallRecorderService service) {
        this.service = service;
    }
}
