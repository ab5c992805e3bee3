/*
 * Drives a Honeywell scanner service through broadcasts. On ON_RESUME it registers a receiver for
 * its own data action, then claims the scanner with the configured profile and asks the service to
 * deliver scans as intents with that action. On ON_PAUSE it unregisters and releases the scanner.
 * Received data is published on getBarcodes with the arrival time, and start and stop send control
 * intents once setEnabled(true) has been called.
 */
package com.uk.tsl.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.lifecycle.OnLifecycleEvent;

import app.util.Observable;

import java.util.Date;
import java.util.List;

public class HoneywellBarcodeScanner extends HostBarcodeScanner implements androidx.lifecycle.LifecycleObserver
{
    private static String packageName = "com.intermec.datacollectionservice";
    private static String dataAction = "com.elrario.action.BARCODE_DATA";
    private static String claimAction = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    private static String releaseAction = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
    private static String controlAction = "com.honeywell.aidc.action.ACTION_CONTROL_SCANNER";
    private static String profileExtra = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    private static String propertiesExtra = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
    private static String scanExtra = "com.honeywell.aidc.extra.EXTRA_SCAN";
    /**
     * Caches the result of the first isAvailable query. Later calls reuse it, so a receiver
     * installed afterwards is not seen by this instance.
     */
    private List<ResolveInfo> receivers;

    private boolean enabled = false;
    private Observable<BarcodeData> dataObservable = new Observable<>();
    private String profile;
    /**
     * Profile sent with each claim; it starts as the constructor's profile.
     */
    private String currentProfile;

    public HoneywellBarcodeScanner(Context context, androidx.lifecycle.Lifecycle lifecycle, String profile)
    {
        super(context, lifecycle);
        this.profile = profile;
        currentProfile = profile;
        receiver = new HoneywellScanReceiver(this);
    }

    public class HoneywellScanReceiver extends BroadcastReceiver
    {
        public HoneywellScanReceiver(HoneywellBarcodeScanner outer)
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (dataAction.equals(intent.getAction()))
            {
                // The barcode text arrives in the "data" extra of intents that carry dataAction,
                // as requested in claimScanner.
                String data = intent.getStringExtra("data");
                intent.getStringExtra("timestamp");

                getBarcodes().setChanged();
                getBarcodes().notifyObservers(new BarcodeData(data, new Date()));
            }
        }
    }

    private void claimScanner()
    {

        Bundle properties = new Bundle();
        // request that barcode data should be returned via the data intent
        properties.putBoolean("DPR_DATA_INTENT",   true);
        properties.putString("DPR_DATA_INTENT_ACTION", dataAction);
        // The claim is addressed only to the service package and carries currentProfile together
        // with the properties bundle built above.
        context.sendBroadcast(new Intent(claimAction)
                                .setPackage(packageName)
                                .putExtra(profileExtra, currentProfile)
                                .putExtra(propertiesExtra, properties));
    }

    private void releaseScanner()
    {
        // Sent on every pause, so the scanner stays claimed only while the owner is resumed.
        context.sendBroadcast(new Intent(releaseAction).setPackage(packageName));
    }

    @Override
    public AvailableBarcodeSource createScanner(Context context, androidx.lifecycle.Lifecycle lifecycle)
    {
        // Passes profile rather than currentProfile; in this class both hold the constructor's
        // value.
        HoneywellBarcodeScanner helper = new HoneywellBarcodeScanner(context, lifecycle, profile);
        // tie this instance to the given lifecycle
        lifecycle.addObserver(helper);
        return helper;
    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
    public void OnPause()
    {
        // Unregisters before releasing. A previous ON_RESUME must have registered the receiver,
        // since unregisterReceiver throws IllegalArgumentException otherwise.
        context.unregisterReceiver(receiver);
        releaseScanner();
    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME)
    public void OnResume()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(dataAction);
        // The receiver is registered before the claim, so data intents sent right after the claim
        // already find it.
        context.registerReceiver(receiver, intentFilter);
        claimScanner();
    }

    @Override
    public boolean isAvailable()
    {
        // Availability means some broadcast receiver on the device answers the claim action, not
        // that a particular package is installed.
        if (receivers == null)
            receivers = context.getPackageManager().queryBroadcastReceivers(new Intent(claimAction), 0);

        boolean available = false;
        if (receivers.size() > 0)
            available = true;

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
        if (this.enabled != enabled)
            this.enabled = enabled;
    }

    @Override
    public boolean start()
    {
        // Returns false and sends nothing until setEnabled(true).
        if (!enabled)
            return false;

        // Addressed to the service package; scanExtra true starts a scan, and stop sends false to
        // end it.
        context.sendBroadcast(
                new Intent(controlAction)
                    .setPackage(packageName)
                    .putExtra(scanExtra, true));
        return true;
    }

    @Override
    public boolean stop()
    {
        if (!enabled)
            return false;

        context.sendBroadcast(
                new Intent(controlAction)
                        .setPackage(packageName)
                        .putExtra(scanExtra, false));
        return true;
    }

}
