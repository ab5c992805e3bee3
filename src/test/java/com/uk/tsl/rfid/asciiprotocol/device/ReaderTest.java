/*
 * Tests how Reader tracks connection state across its transports, and how ReaderManager keeps one
 * reader entry across transports and app restarts. The first test drives a Reader directly with
 * Link, a transport whose connect() sets CONNECTING and then the chosen outcome before returning.
 * The other tests run FindActivity with a StandInReader paired over Bluetooth or attached over
 * USB, then wait on the shared AsciiCommander or the reader list.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import static standin.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.tagfinder.FindActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.util.Observable;
import standin.AppReset;
import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static List<Reader> readers() {
        return ReaderManager.sharedInstance().getReaderList().list();
    }

    /** A link whose connect() reports the outcome set here before returning, as USB does with permission held. */
    private static final class Link implements IAsciiTransport {
        private final TransportType type;
        private final ConnectionStatus status = new ConnectionStatus();
        /**
         * With the outcome left at CONNECTING, connect() stops part-way, and the reader stays
         * connecting until the test sets another state.
         */
        ConnectionState outcome = ConnectionState.CONNECTING;

        Link(TransportType type) {
            this.type = type;
        }

        @Override
        public boolean connect() {
            status.setValue(ConnectionState.CONNECTING);
            // Both states are set in turn, so listeners see the move through CONNECTING before the
            // outcome.
            status.setValue(outcome);
            return true;
        }

        @Override
        public void disconnect() {
            status.setValue(ConnectionState.DISCONNECTED);
        }

        @Override
        public ConnectionStatus connectionStatus() {
            return status;
        }

        @Override
        public TransportType type() {
            return type;
        }

        @Override
        public String id() {
            return type.name();
        }

        @Override
        public String getDisplayName() {
            return id();
        }

        @Override
        public String getDisplayInfoLine() {
            return id();
        }

        @Override
        public Observable<ArrayList<String>> linesReceivedEvent() {
            // Each call returns a new Observable and writeLine drops its input, so no protocol
            // lines flow; only connection state is tested.
            return new Observable<>();
        }

        @Override
        public void writeLine(String line) {
        }
    }

    @Test
    public void connectingEndsWithEveryOutcomeAndALostLinkConnectsAgain() {
        Reader reader = new Reader();
        Link bluetooth = new Link(TransportType.BLUETOOTH);
        reader.addTransport(bluetooth);

        assertTrue(reader.connect());
        assertTrue(reader.isConnecting());
        // Losing the link while connecting must end the connecting state and leave no active
        // transport.
        bluetooth.connectionStatus().setValue(ConnectionState.LOST);
        assertFalse(reader.isConnecting());
        assertNull(reader.getActiveTransport());

        // With CONNECTED as the outcome, connect() completes before it returns, so the reader is
        // already connected.
        bluetooth.outcome = ConnectionState.CONNECTED;
        assertTrue(reader.connect());
        assertTrue(reader.isConnected());
        assertFalse(reader.isConnecting());

        Link usb = new Link(TransportType.USB);
        reader.addTransport(usb);
        // Adding a USB transport to a reader connected over Bluetooth must disconnect the
        // Bluetooth link.
        assertEquals(ConnectionState.DISCONNECTED, bluetooth.connectionStatus().value());
        usb.outcome = ConnectionState.CONNECTED;
        assertTrue(reader.connect());
        assertFalse(reader.isConnecting());
        // The next connect then goes through USB, which becomes the active transport.
        assertSame(usb, reader.getActiveTransport());
        usb.connectionStatus().setValue(ConnectionState.LOST);
        // Losing the active link must clear the active transport.
        assertNull(reader.getActiveTransport());

        Reader usbOnly = new Reader();
        Link cable = new Link(TransportType.USB);
        cable.outcome = ConnectionState.CONNECTED;
        usbOnly.addTransport(cable);
        assertTrue(usbOnly.connect());
        // Removing the connected transport must succeed and leave no active transport.
        assertTrue(usbOnly.removeTransport(cable));
        assertNull(usbOnly.getActiveTransport());
    }

    @Test
    public void readerSeenOverUsbAndBluetoothIsOneReaderAlsoAfterARestart() throws Exception {
        StandInReader reader = new StandInReader();
        reader.pairOverBluetooth(app, "Reader-1", "00:11:22:AA:BB:CC");
        reader.attachOverUsb(app);
        ActivityController<FindActivity> main = Robolectric.buildActivity(FindActivity.class).setup();
        // Both links belong to one reader, so the list must settle at one entry that holds the
        // Bluetooth transport.
        waitFor(() -> readers().size() == 1 && AsciiCommander.sharedInstance().isConnected());
        assertTrue(readers().get(0).hasTransportOfType(TransportType.BLUETOOTH));
        main.pause().stop().destroy();

        // After AppReset.reset, a newly started activity must still list one reader with the
        // serial 1128000123.
        AppReset.reset();
        Robolectric.buildActivity(FindActivity.class).setup();
        assertEquals(1, readers().size());
        assertEquals("1128000123", readers().get(0).getSerialNumber());
    }

    @Test
    public void readerIsKeptWhileTheUsbPermissionDialogPausesTheApp() throws Exception {
        ActivityController<FindActivity> main = Robolectric.buildActivity(FindActivity.class).setup();
        UsbDevice device = new StandInReader().attachOverUsb(app);
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Without permission, the USB connection has to wait for the permission result.
        shadowOf(usbManager).revokePermission(device, app.getPackageName());
        shadowOf(Looper.getMainLooper()).idle();

        // Pausing the app, as the permission dialog does, must not drop the reader while it is
        // still connecting.
        main.pause();
        assertTrue(readers().get(0).isConnecting());
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // Grants the permission for this device and sends the result broadcast under the package's
        // USB_PERMISSION action, limited to this package.
        app.sendBroadcast(new Intent(app.getPackageName() + ".USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        main.resume();
        waitFor(() -> AsciiCommander.sharedInstance().isConnected());
        assertEquals(TransportType.USB, AsciiCommander.sharedInstance().getReader().getActiveTransport().type());
        // ReaderManager must report that it did not cause this pause.
        assertFalse(ReaderManager.sharedInstance().didCauseOnPause());
    }
}
