/*
 * Controls a DataWedge scanner service through broadcasts. While registered on a lifecycle it
 * listens for a data action between ON_RESUME and ON_PAUSE and publishes each received barcode
 * string on getBarcodes with the arrival time. start and stop send a soft-trigger intent to the
 * service package with START_SCANNING or STOP_SCANNING, only after setEnabled(true). isAvailable
 * tests that the package is installed and enabled.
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

public class MotorolaBarcodeScanner extends HostBarcodeScanner implements androidx.lifecycle.LifecycleObserver
{
    private static String packageName        = "com.motorolasolutions.emdk.datawedge";
    private static String softTriggerAction  = "com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER";
    /**
     * Same action string the Honeywell scanner uses; the receiver does not check which service
     * sent the intent.
     */
    private static String dataAction         = "com.elrario.action.BARCODE_DATA";
    private static String parameterExtra     = "com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER";
    private static String startScanningValue = "START_SCANNING";
    private static String stopScanningValue  = "STOP_SCANNING";
    private static String dataStringExtra    = "com.motorolasolutions.emdk.datawedge.data_string";

    private boolean enabled = false;
    private Observable<BarcodeData> dataObservable = new Observable<>();

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, giving false; otherwise
     * the ApplicationInfo enabled flag decides.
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

    public MotorolaBarcodeScanner(Context context, androidx.lifecycle.Lifecycle lifecycle)
    {
        super(context, lifecycle);
        // The receiver must exist before ON_RESUME registers it.
        receiver = new MotorolaScanReceiver(this);
    }

    public class MotorolaScanReceiver extends BroadcastReceiver
    {
        public MotorolaScanReceiver(MotorolaBarcodeScanner outer)
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (dataAction.equals(intent.getAction()))
            {
                // The text comes from the DataWedge data_string extra, and the arrival time is
                // used as the timestamp.
                String data = intent.getStringExtra(dataStringExtra);

                getBarcodes().setChanged();
                getBarcodes().notifyObservers(new BarcodeData(data, new Date()));
            }
        }
    }

    @Override
    public AvailableBarcodeSource createScanner(Context context, androidx.lifecycle.Lifecycle lifecycle)
    {
        // Fresh instance with its own observables, starting disabled, so this factory's
        // subscribers do not see its barcodes.
        MotorolaBarcodeScanner helper = new MotorolaBarcodeScanner(context, lifecycle);
        // tie this instance to the given lifecycle
        lifecycle.addObserver(helper);
        return helper;
    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
    public void OnPause()
    {
        // Needs a preceding ON_RESUME registration; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        context.unregisterReceiver(receiver);
    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME)
    public void OnResume()
    {
        // Re-registered on every resume, so barcodes are delivered only while the owner is
        // resumed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory("android.intent.category.DEFAULT");
        intentFilter.addAction(dataAction);
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public boolean isAvailable()
    {
        PackageManager packageManager = context.getPackageManager();
        boolean available = isPackageEnabled(packageName, packageManager);
        // Hooking in here lets the instance probed by the manager register its receiver on resume
        // and act as the active source.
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
        // Only gates start and stop; incoming barcodes are published regardless.
        if (this.enabled != enabled)
            this.enabled = enabled;
    }

    @Override
    public boolean start()
    {
        if (!enabled)
            return false;

        // Returns true once the trigger intent is sent; it does not confirm that scanning began.
        context.sendBroadcast(
                new Intent(softTriggerAction)
                    .setPackage(packageName)
                    .putExtra(parameterExtra, startScanningValue));
        return true;
    }

    @Override
    public boolean stop()
    {
        if (!enabled)
            return false;

        // Mirrors start with STOP_SCANNING and returns false while disabled.
        context.sendBroadcast(
                new Intent(softTriggerAction)
                    .setPackage(packageName)
                    .putExtra(parameterExtra, stopScanningValue));
        return true;
    }
}
