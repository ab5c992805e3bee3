/*
 * Covers how FindActivity reaches a reader from outside input: an NFC tap, a scanned reader label,
 * and the host device's barcode scanner. Addresses that are already bonded connect at once.
 * Unknown ones start pairing, shown in a toast, and connect only when a bond-state broadcast
 * reports them bonded. setUp bonds one reader and lets bonding start for the other address. The
 * helpers send bond broadcasts and idle the main looper so receivers run before the next
 * assertion.
 */
package com.uk.tsl.rfid.tagfinder;

import static standin.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.uk.tsl.barcode.AsciiBarcodeSource;
import com.uk.tsl.barcode.BarcodeScannerManager;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.findatag.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.NfcTag;
import standin.reader.StandInReader;
import standin.scanner.HoneywellScannerService;

/** J4, J5, J21: readers paired by an NFC tap or by scanning their label with the built-in scanner; the host scanner. */
@RunWith(RobolectricTestRunner.class)
public class FindActivityPairingTest {

    /**
     * Bonded in setUp, so taps and scans of it connect without pairing.
     */
    private static final String KNOWN = "00:11:22:AA:BB:CC";
    /**
     * Not bonded at first; setUp only lets bonding start, and finishPairing completes it.
     */
    private static final String UNKNOWN = "00:11:22:DD:EE:FF";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final StandInReader mKnownReader = new StandInReader();
    private final StandInReader mUnknownReader = new StandInReader();

    @Before
    public void setUp() {
        mKnownReader.pairOverBluetooth(mApp, "Reader-1", KNOWN);
        mUnknownReader.setSerialNumber("1128000456");
        // Makes the bond request for this address succeed, so the app goes on to wait for the bond
        // broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(UNKNOWN)).setCreatedBond(true);
    }

    @Test
    public void tappingAReadersNfcTagConnectsItPairingItFirstWhenUnknown() throws Exception {
        ActivityController<FindActivity> controller = Robolectric.buildActivity(FindActivity.class).setup();

        // With Bluetooth off, a tap only shows an error and nothing connects.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        controller.newIntent(NfcTag.tap(KNOWN, "Reader-1"));
        assertEquals(mApp.getString(R.string.error_bluetooth_unavailable), ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller.newIntent(NfcTag.tap(KNOWN, "Reader-1"));
        waitFor(() -> mKnownReader.isConnected() && AsciiCommander.sharedInstance().isConnected());

        controller.newIntent(NfcTag.tap(UNKNOWN, "Reader-7"));
        // A bond that ends in BOND_NONE is a failed pairing and shows the failure toast.
        bondStateChanged(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(UNKNOWN), BluetoothDevice.BOND_NONE);
        assertEquals(mApp.getString(R.string.dl_error_pairing_failed), ShadowToast.getTextOfLatestToast());

        controller.newIntent(NfcTag.tap(UNKNOWN, "Reader-7"));
        // A second tap starts pairing again, so an earlier failure is not remembered.
        assertEquals("Pairing to: Reader-7\n\n" + UNKNOWN, ShadowToast.getTextOfLatestToast());
        finishPairing(mUnknownReader, "Reader-7", UNKNOWN);
        waitFor(() -> mUnknownReader.isConnected() && AsciiCommander.sharedInstance().isConnected());
    }

    @Test
    public void scanningAReadersLabelConnectsItPairingItFirstWhenUnknown() throws Exception {
        HoneywellScannerService scanner = HoneywellScannerService.install(mApp);
        FindActivity activity = Robolectric.buildActivity(FindActivity.class).setup().get();

        // A label with only a serial number carries no address, so pairing cannot start.
        scanner.scan("SN:1128-BT-000123");
        assertEquals(mApp.getString(R.string.dl_error_no_pairing_info), ShadowToast.getTextOfLatestToast());

        scanner.scan("SN:1128-BT-000456 MAC:" + UNKNOWN.toLowerCase());
        // The address is scanned in lower case, but the toast shows it in upper case, so addresses
        // are normalised before use.
        assertEquals("Pairing to: 1128-BT-000456\n\n" + UNKNOWN, ShadowToast.getTextOfLatestToast());
        finishPairing(mUnknownReader, "Reader-7", UNKNOWN);
        waitFor(() -> mUnknownReader.isConnected() && AsciiCommander.sharedInstance().isConnected());

        // Disconnecting first means the next scan has to connect the known reader itself.
        shadowOf(activity).clickMenuItem(R.id.disconnect_reader_menu_item);
        waitFor(() -> !mUnknownReader.isConnected());
        scanner.scan("SN:1128-BT-000123 MAC:" + KNOWN);
        waitFor(() -> mKnownReader.isConnected() && AsciiCommander.sharedInstance().isConnected());
    }

    @Test
    public void hostScannerThatIsNotConfiguredFallsBackToTheReadersScanner() {
        // A host scanner package with a version is installed, so at startup the active mode is the
        // host scanner rather than the reader's.
        PackageInfo dataWedge = new PackageInfo();
        dataWedge.packageName = "com.symbol.datawedge";
        dataWedge.versionName = "6.3.0";
        dataWedge.applicationInfo = new ApplicationInfo();
        dataWedge.applicationInfo.packageName = dataWedge.packageName;
        shadowOf(mApp.getPackageManager()).installPackage(dataWedge);
        Robolectric.buildActivity(FindActivity.class).setup();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertFalse(BarcodeScannerManager.getInstance().getActiveMode() instanceof AsciiBarcodeSource);

        // A profile list that lacks the app's own profile makes the app treat the host scanner as
        // not configured.
        mApp.sendBroadcast(new Intent("com.symbol.datawedge.api.RESULT_ACTION")
                .putExtra("com.symbol.datawedge.api.RESULT_GET_PROFILES_LIST", new String[] {"Profile0"}));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Zebra Barcode Scanner", shadowOf(dialog).getTitle().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("The built-in barcode scanner is not configured!\n\nScanner profile: \"tsl.findatag\""));
        // The app turns off its own host-barcode preference and switches to the reader's scanner.
        assertFalse(prefs.getBoolean("pref_key_use_host_barcode", true));
        assertTrue(BarcodeScannerManager.getInstance().getActiveMode() instanceof AsciiBarcodeSource);

        prefs.edit().putBoolean("pref_key_use_host_barcode", true).commit();
        // Turning the preference back on switches the active source at once, without restarting
        // the activity.
        assertFalse(BarcodeScannerManager.getInstance().getActiveMode() instanceof AsciiBarcodeSource);
    }

    /** The user accepts the pairing the app asked for. */
    private void finishPairing(StandInReader reader, String name, String address) {
        // pairOverBluetooth returns the device it bonded, which the broadcast then names.
        bondStateChanged(reader.pairOverBluetooth(mApp, name, address), BluetoothDevice.BOND_BONDED);
    }

    private void bondStateChanged(BluetoothDevice device, int state) {
        // The broadcast says the bond moved from BONDING to the given state. Idling the main
        // looper delivers it before the caller's next assertion.
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
