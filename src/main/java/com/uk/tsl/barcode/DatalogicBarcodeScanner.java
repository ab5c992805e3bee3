/*
 * Wraps a Datalogic scan service, reached through broadcast intents, as both a barcode source and
 * a factory. While it is registered on a lifecycle, ON_RESUME registers a receiver for the decode
 * action and ON_PAUSE removes it. Each decoded string the receiver gets is published on
 * getBarcodes with the current time. start and stop broadcast the start and stop decode actions,
 * but only after setEnabled(true).
 */
package com.uk.tsl.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.lifecycle.OnLifecycleEvent;

import app.util.Observable;

import java.util.Date;

public class DatalogicBarcodeScanner extends HostBarcodeScanner implements androidx.lifecycle.LifecycleObserver
{
    private static String packageName        = "com.datalogic.scan";
    private static String categoryName       = "com.datalogic.decodewedge.decode_category";
    private static String startAction        = "com.datalogic.decode.action.START_DECODE";
    private static String stopAction         = "com.datalogic.decode.action.STOP_DECODE";
    private static String decodeAction       = "com.datalogic.decodewedge.decode_action";
    private static String barcodeExtra       = "com.datalogic.decode.intentwedge.barcode_string";
    private static String barcodeTypeExtra   = "com.datalogic.decode.intentwedge.barcode_type";

    private boolean enabled = false;
    private Observable<BarcodeData> dataObservable = new Observable<>();

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which gives false.
     * An installed package counts only when its ApplicationInfo is enabled.
     */
    static boolean isPackageEnabled(String packageName, PackageManager packageManager)
    {
        boolean enabled = false;
        try
        {
            packageManager.getPackageInfo(packageName, 0);
            enabled = packageManager.getApplicationInfo(packageName, 0).enabled;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            enabled = false;
        }
        return enabled;
    }

    public DatalogicBarcodeScanner(Context context, androidx.lifecycle.Lifecycle lifecycle)
    {
        super(context, lifecycle);
        // The receiver has to exist before ON_RESUME registers it.
        receiver = new DatalogicScanReceiver(this);
    }

    public class DatalogicScanReceiver extends BroadcastReceiver
    {
        public DatalogicScanReceiver(DatalogicBarcodeScanner outer)
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intents with any other action are ignored.
            if (decodeAction.equals(intent.getAction()))
            {
                String data = intent.getStringExtra(barcodeExtra);
                intent.getStringExtra(barcodeTypeExtra);

                getBarcodes().setChanged();
                // The timestamp is taken when the intent arrives here; it is not read from the
                // intent.
                getBarcodes().notifyObservers(new BarcodeData(data, new Date()));
            }
        }
    }

    @Override
    public AvailableBarcodeSource createScanner(Context context, androidx.lifecycle.Lifecycle lifecycle)
    {
        // The new instance starts disabled and has its own observables, so subscribers of this
        // factory do not see its barcodes.
        DatalogicBarcodeScanner helper = new DatalogicBarcodeScanner(context, lifecycle);
        // tie this instance to the given lifecycle
        lifecycle.addObserver(helper);
        return helper;
    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
    public void OnPause()
    {
        // Relies on an earlier ON_RESUME having registered the receiver, because
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        context.unregisterReceiver(receiver);
    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME)
    public void OnResume()
    {
        // Registered on every resume and removed on every pause, so barcodes arrive only while the
        // lifecycle owner is resumed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(categoryName);
        intentFilter.addAction(decodeAction);
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public boolean isAvailable()
    {
        PackageManager packageManager = context.getPackageManager();
        boolean available = isPackageEnabled(packageName, packageManager);
        // Registering here lets the instance that the manager probes receive resume and pause
        // events, so it can serve as the active source.
        if (available)
        {
            // hook into the application's lifecycle
            lifecycle.addObserver(this);
        }
        return available;
    }

    @Override
    public Observable<BarcodeData> getBarcodes()
    {
        return dataObservable;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Only gates start and stop; receiving barcodes does not depend on it.
        if (this.enabled != enabled)
            this.enabled = enabled;
    }

    @Override
    public boolean start()
    {
        // Returns false without sending anything while disabled, which is the initial state.
        if (!enabled)
            return false;

        // The broadcast is implicit, with no target package set.
        context.sendBroadcast(new Intent(startAction));
        return true;
    }

    @Override
    public boolean stop()
    {
        if (!enabled)
            return false;

        context.sendBroadcast(new Intent(stopAction));
        return true;
    }

}
