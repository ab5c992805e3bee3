/*
 * Connects in steps that must happen in order. connect() moves to CONNECTING, then open() claims
 * the interface, finds the bulk endpoints and starts a ReadThread, and only then is CONNECTED
 * reported. connect, permissionAnswered and disconnect are synchronized on the transport.
 * writeLine and the read thread take no lock; they rely on the volatile connection field and on
 * the read thread's own connection reference. A read exception, a failed write or a refused
 * permission each end in DISCONNECTED.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import app.util.Observable;

import java.util.ArrayList;

/**
 * USB host Transport for Ascii protocol, over the bulk endpoints of a USB device's reader
 * interface (see UsbTransportManager.readerInterface()).
 *
 * connect() opens the device at once when permission is held (CONNECTED is reported before it
 * returns); otherwise it asks for permission and stays CONNECTING until the answer. Lines are
 * written with bulkTransfer on the OUT endpoint; a read thread calls bulkTransfer on the IN
 * endpoint, splits what arrives on CR/LF and passes each line to linesReceived as a one-element
 * list, on that thread.
 */
class UsbAsciiTransport implements IAsciiTransport {

    private static final String TAG = "UsbAsciiTransport";

    /**
     * Longest wait of one bulk transfer, in ms.
     */
    private static final int TRANSFER_TIMEOUT = 500;

    private Observable<ArrayList<String>> linesReceived = new Observable<>();

    private ConnectionStatus connectionStatus = new ConnectionStatus();

    private UsbTransportManager manager;

    private UsbManager usbManager;

    private UsbDevice usbDevice;

    /**
     * Declared volatile so that writeLine, which reads it without the lock, sees what open() and
     * disconnect() set. It is null whenever the device is not open.
     */
    private volatile UsbDeviceConnection connection = null;

    private UsbInterface usbInterface = null;

    private UsbEndpoint inEndpoint = null;

    private UsbEndpoint outEndpoint = null;

    private ReadThread readThread = null;

    UsbAsciiTransport(UsbTransportManager manager, UsbManager usbManager, UsbDevice device) {
        this.manager = manager;
        this.usbManager = usbManager;
        this.usbDevice = device;
    }

    /**
     * Starts only from DISCONNECTED, and returns false otherwise.
     */
    @Override
    public synchronized boolean connect() {
        // CONNECTING also returns false, so a second call while a permission request is pending
        // does not request permission again.
        if (connectionStatus.value() != ConnectionState.DISCONNECTED) {
            return false;
        }
        // CONNECTING is set before the permission check because permissionAnswered opens the
        // device only in that state.
        connectionStatus.setValue(ConnectionState.CONNECTING);
        if (usbManager.hasPermission(usbDevice)) {
            open();
        } else {
            manager.requestPermission(usbDevice);
        }
        return true;
    }

    /**
     * The answer to the permission request: opens the device if still CONNECTING.
     */
    synchronized void permissionAnswered(boolean granted) {
        // An answer that comes after disconnect, or after the device was already opened, changes
        // nothing.
        if (connectionStatus.value() != ConnectionState.CONNECTING) {
            return;
        }
        if (granted) {
            open();
        } else {
            connectionStatus.setValue(ConnectionState.DISCONNECTED);
        }
    }

    private void open() {
        usbInterface = UsbTransportManager.readerInterface(usbDevice);
        UsbDeviceConnection newConnection = usbInterface != null ? usbManager.openDevice(usbDevice) : null;
        // With force set to true, claimInterface detaches any kernel driver holding the interface.
        // If the claim fails, the opened connection is closed so it does not stay held.
        if (newConnection == null || !newConnection.claimInterface(usbInterface, true)) {
            Log.e(TAG, "Unable to open " + id());
            if (newConnection != null) {
                newConnection.close();
            }
            connectionStatus.setValue(ConnectionState.DISCONNECTED);
            return;
        }
        inEndpoint = UsbTransportManager.bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN);
        outEndpoint = UsbTransportManager.bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT);
        connection = newConnection;
        // The thread keeps its own connection reference, so nulling the field in disconnect does
        // not change the object that a running transfer uses.
        readThread = new ReadThread(newConnection, inEndpoint);
        readThread.start();
        connectionStatus.setValue(ConnectionState.CONNECTED);
    }

    /**
     * Stops the read thread (without waiting for it), closes the device and always ends in
     * DISCONNECTED.
     */
    @Override
    public synchronized void disconnect() {
        if (readThread != null) {
            // The thread notices the flag only between transfers or bytes, so it may finish a
            // transfer of up to TRANSFER_TIMEOUT (500 ms) after this returns.
            readThread.stopped = true;
            readThread = null;
        }
        UsbDeviceConnection oldConnection = connection;
        connection = null;
        if (oldConnection != null) {
            oldConnection.releaseInterface(usbInterface);
            oldConnection.close();
        }
        // This also ends the CONNECTING state of a pending permission request, so the later answer
        // is ignored.
        connectionStatus.setValue(ConnectionState.DISCONNECTED);
    }

    /**
     * Reads the IN endpoint until stopped. A transfer that brings nothing (a timeout) is followed
     * by a short sleep, so a transfer that returns at once never makes the loop spin.
     */
    private class ReadThread extends Thread {
        private final UsbDeviceConnection readConnection;
        private final UsbEndpoint endpoint;
        volatile boolean stopped = false;

        ReadThread(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.readConnection = connection;
            this.endpoint = endpoint;
            setName("UsbReadThread");
        }

        public void run() {
            byte[] buffer = new byte[4096];
            StringBuilder line = new StringBuilder();
            // Kept across transfers, so a CR at the end of one buffer and an LF at the start of
            // the next still end only one line.
            boolean lastWasCr = false;
            while (!stopped) {
                int count;
                try {
                    count = readConnection.bulkTransfer(endpoint, buffer, buffer.length, TRANSFER_TIMEOUT);
                    if (count <= 0) {
                        Thread.sleep(10);
                        continue;
                    }
                } catch (Exception e) {
                    // A failure of the transfer itself, not a timeout, ends the connection
                    if (!stopped) {
                        Log.d(TAG, "Connection appears to be lost", e);
                        disconnect();
                    }
                    return;
                }
                for (int i = 0; i < count && !stopped; i++) {
                    // Each byte becomes one char from 0 to 255. The mask turns a negative byte
                    // such as -61 into 195 instead of a negative code.
                    char c = (char) (buffer[i] & 0xff);
                    if (c == '\r' || c == '\n') {
                        // CR, LF and CR LF each end one line
                        if (!(c == '\n' && lastWasCr)) {
                            deliver(line.toString());
                        }
                        line.setLength(0);
                        lastWasCr = c == '\r';
                    } else {
                        line.append(c);
                        lastWasCr = false;
                    }
                }
            }
        }

        private void deliver(String receivedLine) {
            ArrayList<String> receivedLines = new ArrayList<String>();
            receivedLines.add(receivedLine);
            // Observer exceptions are logged, and reading continues.
            try {
                linesReceived.setChanged();
                linesReceived.notifyObservers(receivedLines);
            } catch (Exception e) {
                Log.e(TAG, "Unhandled Exception:\n" + e.getMessage());
            }
        }
    }

    /**
     * Writes are dropped unless CONNECTED. No newline is appended. A failed write disconnects.
     */
    @Override
    public void writeLine(String data) {
        // The field is read once, so the check and the transfer use the same connection even if
        // disconnect runs in between.
        UsbDeviceConnection currentConnection = connection;
        if (connectionStatus.value() != ConnectionState.CONNECTED || currentConnection == null) {
            return;
        }
        byte[] bytes = data.getBytes();
        // A negative result means the transfer failed. disconnect then runs on the calling thread
        // and takes the transport lock.
        if (currentConnection.bulkTransfer(outEndpoint, bytes, bytes.length, TRANSFER_TIMEOUT) < 0) {
            Log.e(TAG, "Write failed: " + id());
            disconnect();
        }
    }

    @Override
    public TransportType type() {
        return TransportType.USB;
    }

    @Override
    public ConnectionStatus connectionStatus() {
        return connectionStatus;
    }

    @Override
    public Observable<ArrayList<String>> linesReceivedEvent() {
        return linesReceived;
    }

    /**
     * The device name given by UsbManager, e.g. "/dev/bus/usb/001/002".
     */
    @Override
    public String id() {
        return usbDevice.getDeviceName();
    }

    @Override
    public String getDisplayName() {
        // getProductName can return null, in which case the fixed name is shown.
        String name = usbDevice.getProductName();
        return name != null ? name : "USB Reader";
    }

    @Override
    public String getDisplayInfoLine() {
        return "USB: " + id();
    }
}
