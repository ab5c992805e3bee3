/*
 * Drives the DataWedge package through Android broadcasts and republishes its scans as
 * BarcodeData. On resume, DataWedgeReceiver is registered for scan-data and result actions, and a
 * profiles-list request is sent. The reply tells the receiver whether this app's profile exists.
 * If it does not, createProfile builds it on a supported version; otherwise an error status is
 * published. Scans then arrive as broadcasts and go to barcodes, while start and stop send
 * soft-trigger broadcasts once setEnabled(true) has been called. The version flag and the
 * profile-creation guard are static, so all instances share them.
 */
package com.uk.tsl.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.util.Observable;
import app.util.StringUtils;

import java.util.Date;

public class ZebraBarcodeScanner extends HostBarcodeScanner implements LifecycleObserver
{
    private String packageName;
    private String profileName;

    private static String DATAWEDGE_PACKAGE = "com.symbol.datawedge";

    private static String API_ACTION = "com.symbol.datawedge.api.ACTION";

    private static String GET_PROFILES_LIST_ACTION = "com.symbol.datawedge.api.GET_PROFILES_LIST";
    private static String SET_CONFIG_ACTION = "com.symbol.datawedge.api.SET_CONFIG";

    private static String RESULT_ACTION = "com.symbol.datawedge.api.RESULT_ACTION";
    private static String RESULT_PROFILES_LIST_EXTRA = "com.symbol.datawedge.api.RESULT_GET_PROFILES_LIST";

    private static String SOFTSCAN_TRIGGER_ACTION = "com.symbol.datawedge.api.ACTION_SOFTSCANTRIGGER";

    /**
     * Scan broadcasts use this action. createProfile sets it as the profile's intent_action and
     * onResume filters for it, so all three must agree.
     */
    private static String BARCODE_DATA_ACTION = "com.elrario.action.BARCODE_DATA";

    private static String PARAMETER_EXTRA = "com.symbol.datawedge.api.EXTRA_PARAMETER";

    private static String START_SCANNING_VALUE = "START_SCANNING";
    private static String STOP_SCANNING_VALUE = "STOP_SCANNING";

    private static String DATA_STRING_EXTRA = "com.symbol.datawedge.data_string";

    private static String REQUIRED_VERSION = "6.4.0";
    /**
     * Parsed once at class load. isDataWedgeEnabled compares the parsed installed version against
     * it with >=.
     */
    private static int REQUIRED_VERSION_CODE = StringUtils.parseVersion(REQUIRED_VERSION);
    /**
     * Static, and written by every isDataWedgeEnabled call. The receiver reads it when the profile
     * is missing. It is left true when the package is not installed.
     */
    private static boolean versionSupported;

    /**
     * Static, so one pending creation blocks createProfile on every instance. It stays set until
     * an observed lifecycle reaches ON_START and clears it.
     */
    private static boolean profileCreating = false;

    private boolean enabled = false;
    private Observable<BarcodeData> barcodes = new Observable<>();

    /**
     * Returns whether the package is installed and enabled, and as a side effect sets
     * versionSupported. A missing package makes the lookup throw NameNotFoundException, which
     * yields false.
     */
    static boolean isDataWedgeEnabled(String dataWedgePackageName, PackageManager packageManager)
    {
        versionSupported = true;
        try
        {
            versionSupported = StringUtils.parseVersion(packageManager.getPackageInfo(dataWedgePackageName, 0).versionName) >= REQUIRED_VERSION_CODE;
            return packageManager.getApplicationInfo(dataWedgePackageName, 0).enabled;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    public ZebraBarcodeScanner(Context context, Lifecycle lifecycle, String packageName)
    {
        super(context, lifecycle);

        this.packageName = packageName;
        // The last dot is kept: package "com.example.app" gives profile "tsl.app". A name with no
        // dot makes lastIndexOf return -1, and substring then throws.
        profileName = "tsl" + this.packageName.substring(this.packageName.lastIndexOf('.'));

        // The receiver goes into the inherited receiver field, which onResume registers and
        // OnPause unregisters.
        receiver = new DataWedgeReceiver(this);
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void OnPause()
    {
        // Undoes the registration made in onResume. Pause and resume must stay paired, because
        // unregistering a receiver that is not registered throws.
        context.unregisterReceiver(receiver);
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void OnStart()
    {
        // Clears the static guard so that a later profiles-list reply can run createProfile again.
        profileCreating = false;
    }

    @Override
    public AvailableBarcodeSource createScanner(Context context, Lifecycle lifecycle)
    {
        // Only instances made here are added as lifecycle observers, so only they get the
        // register, unregister and profile callbacks. The constructor alone does not subscribe.
        ZebraBarcodeScanner scanner = new ZebraBarcodeScanner(context, lifecycle, packageName);
        lifecycle.addObserver(scanner);
        return scanner;
    }

    @Override
    public boolean isAvailable()
    {
        PackageManager packageManager = context.getPackageManager();
        boolean result = isDataWedgeEnabled(DATAWEDGE_PACKAGE, packageManager);
        if (result)
        {
            // Registration happens on every successful check, not just the first.
            ScannerRegistry.register(this);
        }
        return result;
    }

    @Override
    public Observable<BarcodeData> getBarcodes()
    {
        return barcodes;
    }

    public class DataWedgeReceiver extends BroadcastReceiver
    {
        public DataWedgeReceiver(ZebraBarcodeScanner scanner)
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String command = intent.getStringExtra("COMMAND");
            String commandIdentifier = intent.getStringExtra("COMMAND_IDENTIFIER");
            String result = intent.getStringExtra("RESULT");

            // Every broadcast is logged first, scan data included. Each RESULT_INFO entry is read
            // as a string.
            String logMessage = "Command: " + command + "\nResult: " + result + "\nResult Info: ";
            Bundle resultInfo = new Bundle();
            if (intent.hasExtra("RESULT_INFO"))
            {
                String extraKey = "";
                String extraValue = "";
                resultInfo = intent.getBundleExtra("RESULT_INFO");
                for (String key : resultInfo.keySet())
                {
                    extraKey = key;
                    extraValue = resultInfo.getString(extraKey);
                    logMessage += extraKey + ": " + extraValue + "\n";
                }
            }
            logMessage += "\nCID:" + commandIdentifier;
            Log.d("ZebraBS", logMessage);

            // Dispatch is by action. Scan data is published at once, a result carrying a profile
            // list drives the profile check, and anything else is only logged.
            if (BARCODE_DATA_ACTION.equals(intent.getAction()))
            {
                String data = intent.getStringExtra(DATA_STRING_EXTRA);
                getBarcodes().setChanged();
                getBarcodes().notifyObservers(new BarcodeData(data, new Date()));
            }
            else if (RESULT_ACTION.equals(intent.getAction()))
            {
                if (intent.hasExtra(RESULT_PROFILES_LIST_EXTRA))
                {
                    String[] profiles = intent.getStringArrayExtra(RESULT_PROFILES_LIST_EXTRA);
                    boolean foundProfile = false;
                    for (String profile : profiles)
                    {
                        if (profileName.equals(profile))
                        {
                            foundProfile = true;
                            break;
                        }
                    }

                    // A missing profile is created only when the version check passed. Otherwise
                    // observers of getErrors receive a ScanStatus asking for the profile to be
                    // created or imported by hand.
                    if (!foundProfile)
                    {
                        if (versionSupported)
                        {
                            createProfile();
                        }
                        else
                        {
                            String helpMessage = "Scanner profile: \"" + profileName + "\" must be created/imported for DataWedge versions lower than v" + REQUIRED_VERSION;
                            ScanStatus status = new ScanStatus("Zebra", helpMessage, "https://support.example/configuring-zebra-terminals-to-work-with-mobile-apps/");
                            getErrors().setChanged();
                            getErrors().notifyObservers(status);
                        }
                    }
                }
            }
        }
    }

    void createProfile()
    {
        // The guard makes creation run once, even if several profile-list replies arrive before
        // ON_START resets it.
        if (profileCreating)
        {
            return;
        }
        profileCreating = true;

        Log.d("ZebraBS", "Creating profile...");

        // Profile to create if it does not exist yet
        Bundle bConfig = new Bundle();
        // The first broadcast creates the profile, turns on intent output with
        // BARCODE_DATA_ACTION, and links the profile to this package for every activity ("*").
        bConfig.putString("PROFILE_NAME", profileName);
        bConfig.putString("PROFILE_ENABLED", "true");
        bConfig.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");

        // Configure the created profile (intent output plugin and associated app)
        Bundle barcodeConfig = new Bundle();
        barcodeConfig.putString("PLUGIN_NAME", "INTENT");
        barcodeConfig.putString("RESET_CONFIG", "true");
        Bundle bParams = new Bundle();
        bParams.putString("intent_output_enabled", "true");
        bParams.putString("intent_action", BARCODE_DATA_ACTION);
        bParams.putString("intent_delivery", "2");
        barcodeConfig.putBundle("PARAM_LIST", bParams);
        bConfig.putBundle("PLUGIN_CONFIG", barcodeConfig);

        Bundle bApp = new Bundle();
        bApp.putString("PACKAGE_NAME", packageName);
        bApp.putStringArray("ACTIVITY_LIST", new String[]{"*"});
        bConfig.putParcelableArray("APP_LIST", new Bundle[]{bApp});

        Intent i = new Intent();
        i.setAction(API_ACTION);
        // SEND_RESULT is set on both broadcasts. Any RESULT_ACTION reply that carries no profile
        // list is only logged by the receiver.
        i.putExtra("SEND_RESULT", "true");
        i.putExtra(SET_CONFIG_ACTION, bConfig);
        context.sendBroadcast(i);

        // Second pass to disable keystroke plugin
        bConfig = new Bundle();
        bConfig.putString("PROFILE_NAME", profileName);
        bConfig.putString("CONFIG_MODE", "UPDATE");
        bConfig.putString("RESET_CONFIG", "false");
        Bundle keystrokeConfig = new Bundle();
        keystrokeConfig.putString("PLUGIN_NAME", "KEYSTROKE");
        keystrokeConfig.putString("RESET_CONFIG", "true");
        Bundle keystrokeConfigParams = new Bundle();
        keystrokeConfigParams.putString("keystroke_output_enabled", "false");
        keystrokeConfig.putBundle("PARAM_LIST", keystrokeConfigParams);
        bConfig.putBundle("PLUGIN_CONFIG", keystrokeConfig);

        i = new Intent();
        i.setAction(API_ACTION);
        i.putExtra(SET_CONFIG_ACTION, bConfig);
        i.putExtra("SEND_RESULT", "true");
        context.sendBroadcast(i);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume()
    {
        // Both filters route to the one receiver. They are registered before the profile request
        // below, so the receiver is already listening when the reply comes back.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(BARCODE_DATA_ACTION);
        context.registerReceiver(receiver, filter);

        filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(RESULT_ACTION);
        context.registerReceiver(receiver, filter);

        // The profile-list request carries an empty value. DataWedgeReceiver handles the reply
        // when a RESULT_ACTION with the list extra arrives.
        Intent getProfilesIntent = new Intent();
        getProfilesIntent.setAction(API_ACTION);
        getProfilesIntent.putExtra(GET_PROFILES_LIST_ACTION, "");
        context.sendBroadcast(getProfilesIntent);
    }

    @Override
    public void setEnabled(boolean enable)
    {
        // Only stores the flag. Nothing is registered, so the flag merely gates start and stop.
        if (this.enabled != enable)
        {
            this.enabled = enable;
        }
    }

    @Override
    public boolean start()
    {
        if (!enabled)
        {
            return false;
        }
        // The trigger is addressed to the DataWedge package only. A disabled scanner sends nothing
        // and returns false.
        Intent intent = new Intent(SOFTSCAN_TRIGGER_ACTION).setPackage(DATAWEDGE_PACKAGE).putExtra(PARAMETER_EXTRA, START_SCANNING_VALUE);
        context.sendBroadcast(intent);
        return true;
    }

    @Override
    public boolean stop()
    {
        if (!enabled)
        {
            return false;
        }
        Intent intent = new Intent(SOFTSCAN_TRIGGER_ACTION).setPackage(DATAWEDGE_PACKAGE).putExtra(PARAMETER_EXTRA, STOP_SCANNING_VALUE);
        context.sendBroadcast(intent);
        return true;
    }
}
