/*
 * Stand-in for the handheld's built-in barcode scanner service, for Robolectric runs and tests (not part
 * of the app). It plays the Honeywell data collection service (package com.intermec.datacollectionservice),
 * another program on a real handheld, that com.uk.tsl.barcode.HoneywellBarcodeScanner talks to:
 * - it makes the service present the way that class probes: a broadcast receiver for ACTION_CLAIM_SCANNER,
 *   through Robolectric's ShadowPackageManager;
 * - it takes the app's claim of the scanner, with the data intent the app asks for;
 * - a scan (scan(label), the handheld's scan key) is sent back as that decoded-barcode broadcast
 *   (extras "data", "timestamp").
 */
package standin.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HoneywellScannerService {

    private static final String SERVICE_PACKAGE = "com.intermec.datacollectionservice";
    private static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";

    private final Context mContext;
    /** The action of the decoded-barcode broadcast, as asked for in the claim (null: not claimed, or no data intent) */
    private String mDataAction;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle properties = intent.getBundleExtra("com.honeywell.aidc.extra.EXTRA_PROPERTIES");
            mDataAction = properties != null && properties.getBoolean("DPR_DATA_INTENT", false)
                    ? properties.getString("DPR_DATA_INTENT_ACTION") : null;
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

        // The receiver that HoneywellBarcodeScanner.isAvailable() looks for
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = SERVICE_PACKAGE;
        resolveInfo.activityInfo.name = SERVICE_PACKAGE + ".ScannerControlReceiver";
        shadowOf(service.mContext.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION_CLAIM_SCANNER), resolveInfo);

        service.mContext.registerReceiver(service.mReceiver, new IntentFilter(ACTION_CLAIM_SCANNER), Context.RECEIVER_EXPORTED);
        return service;
    }

    /**
     * The handheld's scan key, with this barcode in view: sends it to the app that claimed the scanner (nothing
     * when none did), and idles the main looper so that the app has it.
     */
    public void scan(String data) {
        if (mDataAction != null) {
            Intent decoded = new Intent(mDataAction);
            // Only data and timestamp are set here, while the Honeywell service also sends extras
            // such as codeId, aimId, charset and dataBytes.
            decoded.putExtra("data", data);
            decoded.putExtra("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date()));
            mContext.sendBroadcast(decoded);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
