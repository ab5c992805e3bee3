/*
 * Stand-in for the handheld UHF reader, for Robolectric runs and tests (not part of the app).
 * The reader is a device and is not rebuilt: this plays its far end of the Bluetooth serial socket
 * (ShadowReaderBluetoothDevice) and of the USB connection (ShadowReaderUsbDeviceConnection), and answers the
 * app's command lines (ReaderLines) from the field and state the run or test sets here:
 *
 *   StandInReader reader = new StandInReader();
 *   StandInReader.Tag tag = reader.addTag("3034257BF7194E4000001A85", -45);
 *   reader.setBatteryLevel(72);
 *   reader.pairOverBluetooth(app, "Reader-1", "00:11:22:AA:BB:CC");   // and/or reader.attachOverUsb(app)
 *   ... tag.setStrength(-35);  reader.pressTrigger();  reader.releaseTrigger();  reader.scanBarcode("5012345678900");
 */
package standin.reader;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInReader {

    /**
     * A tag in the reader's field: its EPC (hex) and its RSSI in dBm at full (30 dBm) output power, optionally an
     * HF/LF identity. The run or test may change its strength at any time (moving the reader closer).
     */
    public static final class Tag {
        final String mEpc;
        volatile int mStrength;
        volatile String mHfLfId;
        volatile String mHfLfTypeCode;
        volatile String mHfLfTypeName;

        Tag(String epc, int strength) {
            mEpc = epc == null ? null : epc.toUpperCase(Locale.US);
            mStrength = strength;
        }

        public Tag setStrength(int strength) {
            mStrength = strength;
            return this;
        }

        /** Gives the tag an HF/LF identity (hex), its 2-character type code and its type name. */
        public Tag setHfLf(String id, String typeCode, String typeName) {
            mHfLfId = id;
            mHfLfTypeCode = typeCode;
            mHfLfTypeName = typeName;
            return this;
        }
    }

    private static final Map<String, StandInReader> sByBluetoothAddress = new ConcurrentHashMap<>();
    private static final Map<String, StandInReader> sByUsbDeviceName = new ConcurrentHashMap<>();
    private static final AtomicInteger sUsbDeviceNumber = new AtomicInteger(1);

    private final ReaderLines mLines = new ReaderLines(this);
    final List<Tag> mTags = new CopyOnWriteArrayList<>();
    private final List<Link> mLinks = new CopyOnWriteArrayList<>();
    private final List<String> mReceivedCommands = Collections.synchronizedList(new ArrayList<String>());
    volatile int mBatteryLevel = 80;
    volatile String mSerialNumber = "1128000123";
    volatile String mBluetoothAddress = "00:11:22:AA:BB:CC";
    volatile String mBarcodeInView;
    private volatile boolean mPoweredOn = true;

    // region Set-up by the run or test

    /** Puts a tag in the field; epcHex may be null for a tag that has only an HF/LF identity. */
    public Tag addTag(String epcHex, int strengthAtFullPower) {
        Tag tag = new Tag(epcHex, strengthAtFullPower);
        mTags.add(tag);
        return tag;
    }

    public void removeTag(Tag tag) {
        mTags.remove(tag);
    }

    public void setBatteryLevel(int percent) {
        mBatteryLevel = percent;
    }

    /** The unit serial reported by the version command; its prefix picks the picture DeviceFragment shows. */
    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    /** The barcode the imager sees when the app asks for a scan (null: none). */
    public void setBarcodeInView(String data) {
        mBarcodeInView = data;
    }

    /**
     * Pairs the reader: grants the Bluetooth permissions, enables the adapter and adds a bonded device with this
     * name and address. Needs ShadowReaderBluetoothDevice registered.
     */
    public BluetoothDevice pairOverBluetooth(Application app, String name, String address) {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        mBluetoothAddress = address.toUpperCase(Locale.US);
        BluetoothDevice device = adapter.getRemoteDevice(mBluetoothAddress);
        Shadows.shadowOf(device).setName(name);
        Shadows.shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        Shadows.shadowOf(adapter).setBondedDevices(bonded);
        sByBluetoothAddress.put(mBluetoothAddress, this);
        return device;
    }

    /**
     * Plugs the reader in over USB: a device with one interface holding a bulk IN and a bulk OUT endpoint, added to
     * the UsbManager with permission granted, and the attach broadcast. Needs ShadowReaderUsbDeviceConnection
     * registered.
     */
    public UsbDevice attachOverUsb(Application app) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "Reader serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "Reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        String name = String.format(Locale.US, "/dev/bus/usb/001/%03d", sUsbDeviceNumber.incrementAndGet());
        UsbDevice device = new UsbDevice.Builder(name, 0xF055, 0x0001, 0, 0, 0, "Stand-in", "UHF reader", "1.00",
                new UsbConfiguration[] {configuration}, mSerialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader() {
                    // The packageName is ignored and the serial is always returned, unlike
                    // Android, where the system's serial reader first checks that package's USB
                    // permission and throws SecurityException without it.
                    @Override
                    public String getSerial(String packageName) {
                        return mSerialNumber;
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
        sByUsbDeviceName.put(name, this);
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    // endregion

    // region Actions of the run or test

    /** Presses the trigger: the switch line if the app enabled it, then the single-press action. */
    public synchronized void pressTrigger() {
        List<String> out = new ArrayList<>();
        mLines.pressTrigger(out);
        sendToAll(out);
    }

    public synchronized void releaseTrigger() {
        List<String> out = new ArrayList<>();
        mLines.releaseTrigger(out);
        sendToAll(out);
    }

    /** The imager reads a barcode: an unsolicited barcode response. */
    public synchronized void scanBarcode(String data) {
        List<String> out = new ArrayList<>();
        ReaderLines.barcodeScanned(data, out);
        sendToAll(out);
    }

    /** Switches the reader off: open connections end, new ones fail. */
    public synchronized void powerOff() {
        mPoweredOn = false;
        for (Link link : mLinks) {
            link.close();
        }
    }

    /** True while the app holds a connection to the reader open. */
    public boolean isConnected() {
        for (Link link : mLinks) {
            if (link.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /** The command lines the app has sent (keep-alives left out), oldest first. */
    public List<String> getReceivedCommands() {
        synchronized (mReceivedCommands) {
            return new ArrayList<>(mReceivedCommands);
        }
    }

    // endregion

    // region Transports

    /** A socket served by the reader paired at the device's address, else one whose connect() fails. */
    static BluetoothSocket openBluetoothSocket(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        StandInReader reader = sByBluetoothAddress.get(device.getAddress());
        if (reader == null || !reader.mPoweredOn || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            socket.close();
            return socket;
        }
        synchronized (reader) {
            for (Link link : reader.mLinks) {
                if (link instanceof BluetoothLink) {
                    link.close();
                }
            }
            reader.mLinks.add(new BluetoothLink(reader, socket));
        }
        return socket;
    }

    /** The reader's end of a USB connection to the device, or null if it is no stand-in reader's. */
    static UsbLink openUsbLink(UsbDevice device) {
        StandInReader reader = sByUsbDeviceName.get(device.getDeviceName());
        if (reader == null || !reader.mPoweredOn) {
            return null;
        }
        UsbLink link = new UsbLink(reader);
        reader.mLinks.add(link);
        return link;
    }

    synchronized void commandReceived(String line, Link from) {
        mReceivedCommands.add(line);
        List<String> out = new ArrayList<>();
        mLines.handle(line, out);
        from.send(text(out));
    }

    void linkClosed(Link link) {
        mLinks.remove(link);
    }

    private void sendToAll(List<String> out) {
        if (!out.isEmpty()) {
            for (Link link : mLinks) {
                if (link.isConnected()) {
                    link.send(text(out));
                }
            }
        }
    }

    private static String text(List<String> lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append("\r\n");
        }
        return text.toString();
    }

    // endregion
}
