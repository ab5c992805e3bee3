/*
 * Chooses where barcode data comes from: either a host scanner app reached through broadcasts, or
 * an AsciiBarcodeSource driven by the AsciiCommander. One instance is built by initialize and
 * shared through getInstance. Its constructor registers the host scanner factories in priority
 * order and probes them once in detectScanner. selectMode then switches activeMode and notifies
 * mode observers, while status events from the detected host scanner reach status observers only
 * while a host scanner is the active mode.
 */
package com.uk.tsl.barcode;

import android.content.Context;

import app.util.Observable;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

import java.util.ArrayList;

public class BarcodeScannerManager implements androidx.lifecycle.LifecycleObserver
{
    private static BarcodeScannerManager instance;

    /**
     * Publishes the new active source each time selectMode runs.
     */
    Observable<BarcodeSource> modeObservable = new Observable<BarcodeSource>();

    Observable<ScanStatus> statusObservable = new Observable<ScanStatus>();

    private androidx.lifecycle.Lifecycle lifecycle;
    private AsciiCommander commander;
    private BarcodeSource activeMode;
    private String profileName;
    /**
     * Probing order decides which host scanner wins when several are installed: the first whose
     * isAvailable returns true.
     */
    private ArrayList<BarcodeSourceFactory> scanners = new ArrayList<BarcodeSourceFactory>();
    /**
     * Holds -1 until detectScanner finds an available scanner; after that it indexes into
     * scanners.
     */
    private int selectedIndex = -1;
    /**
     * Cleared by the first status that the detected scanner publishes on its error observable.
     */
    private boolean probing = true;

    public static void initialize(Context context, androidx.lifecycle.Lifecycle lifecycle, AsciiCommander commander, String profileName)
    {
        // Later calls keep the first instance and ignore their arguments, and getInstance returns
        // null until this has run.
        if (instance == null)
            instance = new BarcodeScannerManager(context, lifecycle, commander, profileName);
    }

    public static BarcodeScannerManager getInstance()
    {
        return instance;
    }

    public BarcodeSource getActiveMode()
    {
        return activeMode;
    }

    public AvailableBarcodeSource createSelectedScanner(Context context, androidx.lifecycle.Lifecycle lifecycle)
    {
        // Builds a fresh scanner from the detected factory, bound to the caller's lifecycle;
        // returns null when nothing was detected.
        if (selectedIndex >= 0)
            return scanners.get(selectedIndex).createScanner(context, lifecycle);
        return null;
    }

    public boolean selectMode(boolean helper)
    {
        if (helper)
        {
            // if we have a helper, use it
            if (selectedIndex >= 0)
            {
                activeMode = scanners.get(selectedIndex);
                // The detected factory object itself becomes the source. Barcode observers left
                // from an earlier selection are cleared before the mode change is announced.
                activeMode.getBarcodes().clearObservers();
            }
            else
            {
                activeMode = new AsciiBarcodeSource(commander);
                // Falls back to the ASCII source and returns false, so the caller learns that the
                // requested helper is absent.
                helper = false;
            }
        }
        else
        {
            // otherwise use no helper
            activeMode = new AsciiBarcodeSource(commander);
            helper = true;
        }

        modeObservable.setChanged();
        modeObservable.notifyObservers(activeMode);
        return helper;
    }

    // do we have a helper, and are we still determining it
    public boolean isAvailable()
    {
        return (selectedIndex >= 0 && probing);
    }

    // do we have a helper we can use
    public boolean hasScanner()
    {
        return (selectedIndex >= 0);
    }

    public Observable<ScanStatus> getStatusObservable()
    {
        return statusObservable;
    }

    public Observable<BarcodeSource> getModeObservable()
    {
        return modeObservable;
    }

    public BarcodeScannerManager(Context context, androidx.lifecycle.Lifecycle lifecycle, AsciiCommander commander, String profileName)
    {
        this.lifecycle = lifecycle;
        lifecycle.addObserver(this);

        this.commander = commander;
        this.profileName = profileName;
        // Initialize the mode to use the ASCII commander
        activeMode = new AsciiBarcodeSource(commander);

        scanners.add(new HoneywellBarcodeScanner(context, lifecycle, profileName));
        scanners.add(new ZebraBarcodeScanner(context, lifecycle, profileName));
        scanners.add(new DatalogicBarcodeScanner(context, lifecycle));
        scanners.add(new MotorolaBarcodeScanner(context, lifecycle));

        // Detection runs inside the constructor, so hasScanner and createSelectedScanner already
        // reflect the device once construction returns.
        detectScanner();
    }

    /**
     * Runs only while nothing is selected. Once a scanner is found, later calls do nothing, but
     * after a failed probe a later call checks every factory again. Each isAvailable call may also
     * register that factory on the lifecycle.
     */
    void detectScanner()
    {
        // has detection already begun
        if (selectedIndex < 0)
        {
            probing = true;
            int index = 0;
            // iterate over available helpers
            for(AvailableBarcodeSource scanner : scanners)
            {
                // Example: if the Honeywell factory reports unavailable and the Zebra one
                // available, the loop stops with index 1 and selectedIndex becomes 1. If no
                // factory is available, index ends at scanners.size() and selectedIndex stays -1.
                if (scanner.isAvailable())
                {
                    // if a helper is available, make a note of it
                    scanner.getErrors().addObserver(new Observable.Observer<ScanStatus>()
                    {
                        @Override
                        public void update(Observable<? extends ScanStatus> sender, ScanStatus arg)
                        {
                            // Any status from the detected scanner ends probing, even while the
                            // ASCII source is active.
                            probing = false;
                            // forward the status only while a helper is the active mode
                            if (!(activeMode instanceof AsciiBarcodeSource))
                            {
                                getStatusObservable().setChanged();
                                getStatusObservable().notifyObservers(arg);
                            }
                        }
                    });
                    // Only the first available factory gets an observer, and factories after it
                    // are never queried.
                    break;
                }
                ++index;
            }
            // only set the index once all observers have been hooked up
            if (index < scanners.size())
                selectedIndex = index;
        }
    }
}
