/*
 * Shared base for the broadcast-driven scanners. It holds the context and lifecycle they register
 * with, the receiver each subclass constructor creates, and the status observable that getErrors
 * exposes and that BarcodeScannerManager subscribes to during detection.
 */
package com.uk.tsl.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;

import app.util.Observable;

abstract class HostBarcodeScanner implements BarcodeSourceFactory, androidx.lifecycle.LifecycleObserver
{
    BroadcastReceiver receiver;
    Observable<ScanStatus> statusObservable = new Observable<ScanStatus>();

    Context context;
    androidx.lifecycle.Lifecycle lifecycle;

    protected HostBarcodeScanner(Context context, androidx.lifecycle.Lifecycle lifecycle)
    {
        this.context = context;
        this.lifecycle = lifecycle;
    }

    @Override
    public Observable<ScanStatus> getErrors()
    {
        return statusObservable;
    }
}
