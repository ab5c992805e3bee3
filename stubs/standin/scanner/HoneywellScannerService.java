/*
 * Stand-in for the handheld's built-in barcode scanner service, for Robolectric runs and tests (not part
 * of the app). It plays the Honeywell data collection service (package com.intermec.datacollectionservice),
 * another program on a real handheld, that com.uk.tsl.barcode.HoneywellBarcodeScanner talks to:
 * - it makes the service present the way that class probes: a broadcast receiver for ACTION_CLAIM_SCANNER
 *   (and the package installed), through Robolectric's ShadowPackageManager;
 * - it answers the app's broadcasts: claim (with the data-intent properties) and release of the scanner,
 *   and the soft trigger (ACTION_CONTROL_SCANNER, EXTRA_SCAN true);
 * - a scan (soft trigger or pressTrigger()) of the barcode the test has put in view is sent back as the
 *   decoded-barcode broadcast the app asked for when it claimed the scanner (extras "data", "timestamp").
 * Broadcasts are delivered on the main looper: idle it after each step.
 */
package standin.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HoneywellScannerService {

    public static final String SERVICE_PACKAGE = "com.intermec.datacollectionservice";
    public static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    public static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
    public static final String ACTION_CONTROL_SCANNER = "com.honeywell.aidc.action.ACTION_CONTROL_SCANNER";
    public static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    public static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
    public static final String EXTRA_SCAN = "com.honeywell.aidc.extra.EXTRA_SCAN";

    private final Context mContext;
    private String mBarcodeInView;
    private boolean mClaimed;
    private String mProfile;
    /** The action of the decoded-barcode broadcast, as asked for in the claim (null: no data intent) */
    private String mDataAction;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_CLAIM_SCANNER.equals(action)) {
                mClaimed = true;
                mProfile = intent.getStringExtra(EXTRA_PROFILE);
                Bundle properties = intent.getBundleExtra(EXTRA_PROPERTIES);
                mDataAction = properties != null && properties.getBoolean("DPR_DATA_INTENT", false)
                        ? properties.getString("DPR_DATA_INTENT_ACTION") : null;
            } else if (ACTION_RELEASE_SCANNER.equals(action)) {
                mClaimed = false;
            } else if (ACTION_CONTROL_SCANNER.equals(action)) {
                if (intent.getBooleanExtra(EXTRA_SCAN, false)) {
                    scan();
                }
            }
        }
    };

    private HoneywellScannerService(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Makes the scanner service present on this (Robolectric) device and starts answering the app.
     */
    public static HoneywellScannerService install(Context context) {
        HoneywellScannerService service = new HoneywellScannerService(context);

        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = SERVICE_PACKAGE;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = SERVICE_PACKAGE;
        packageInfo.versionName = "1.0";
        packageInfo.applicationInfo = applicationInfo;
        shadowOf(service.mContext.getPackageManager()).installPackage(packageInfo);

        // The receiver that HoneywellBarcodeScanner.isAvailable() looks for
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = SERVICE_PACKAGE;
        resolveInfo.activityInfo.name = SERVICE_PACKAGE + ".ScannerControlReceiver";
        resolveInfo.activityInfo.applicationInfo = applicationInfo;
        shadowOf(service.mContext.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION_CLAIM_SCANNER), resolveInfo);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLAIM_SCANNER);
        filter.addAction(ACTION_RELEASE_SCANNER);
        filter.addAction(ACTION_CONTROL_SCANNER);
        service.mContext.registerReceiver(service.mReceiver, filter, Context.RECEIVER_EXPORTED);
        return service;
    }

    /**
     * Stops answering the app (the package stays installed).
     */
    public void stop() {
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * The barcode the imager sees; null for none.
     */
    public void setBarcodeInView(String data) {
        mBarcodeInView = data;
    }

    /**
     * The handheld's scan key: scans as the soft trigger does.
     */
    public void pressTrigger() {
        scan();
    }

    /**
     * @return true while an app holds the scanner (claimed and not released)
     */
    public boolean isClaimed() {
        return mClaimed;
    }

    /**
     * @return the profile named in the last claim
     */
    public String getClaimedProfile() {
        return mProfile;
    }

    /**
     * Sends the barcode in view to the app that claimed the scanner; nothing when it is not claimed, asked
     * for no data intent, or no barcode is in view.
     */
    private void scan() {
        if (!mClaimed || mDataAction == null || mBarcodeInView == null) {
            return;
        }
        Intent decoded = new Intent(mDataAction);
        decoded.putExtra("data", mBarcodeInView);
        decoded.putExtra("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date()));
        mContext.sendBroadcast(decoded);
    }
}
