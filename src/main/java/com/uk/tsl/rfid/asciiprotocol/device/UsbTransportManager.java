/*
 * Keeps an observable list of UsbAsciiTransport objects in step with the attached USB reader
 * devices and sends permission answers back to them. updateList() compares the list with
 * UsbManager.getDeviceList(), using the device name, which is also each transport's id(), as the
 * key. While attachReceiver is registered (from onResume() to onPause()), it calls updateList() on
 * every attach or detach broadcast. A transport calls requestPermission(). The answer comes back
 * as a permissionAction broadcast, and permissionReceiver passes it to the transport with the same
 * id. The didCauseOnPause flag is shared by requestPermission(), permissionReceiver and
 * onResume().
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps one UsbAsciiTransport for each attached USB device that looks like a reader: a device
 * with an interface that has one bulk IN and one bulk OUT endpoint. The list changes only in
 * updateList() (and clearList()), called on resume and, while resumed, on USB attach and detach.
 * The constructor reports nothing.
 *
 * Permission to open a device is asked through UsbManager.requestPermission. The system dialog
 * pauses the activity; didCauseOnPause() is true from the request until the answer arrives or the
 * next onResume().
 */
public class UsbTransportManager {

    private Context context;

    private UsbManager usbManager;

    /**
     * The package name plus ".USB_PERMISSION". The constructor's filter and the intent built in
     * requestPermission() both use this string, so they always match.
     */
    private String permissionAction;

    private ObservableList<UsbAsciiTransport> transports = new ObservableList<UsbAsciiTransport>();

    private boolean didCauseOnPause = false;

    /**
     * Keeps attachReceiver from being registered twice or unregistered while not registered;
     * Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean receiverRegistered = false;

    private BroadcastReceiver attachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Attach and detach are handled the same way: the whole list is reconciled, and the
            // intent's device extra is never read.
            updateList();
        }
    };

    /**
     * The answer to a permission request, which arrives while the activity is paused, so it is
     * registered for the life of the manager.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared before anything else, so a denied request also ends the pause this manager
            // caused.
            didCauseOnPause = false;
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Loops over a copy, so the loop is not disturbed if the list changes inside
            // permissionAnswered().
            for (UsbAsciiTransport transport : new ArrayList<UsbAsciiTransport>(transports.list())) {
                // Matched by device name, the same key updateList() uses; a broadcast with no
                // device extra reaches no transport.
                if (device != null && transport.id().equals(device.getDeviceName())) {
                    // The grant is read back from UsbManager.hasPermission, not from any extra in
                    // the intent.
                    transport.permissionAnswered(usbManager.hasPermission(device));
                }
            }
        }
    };

    public UsbTransportManager(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        permissionAction = context.getPackageName() + ".USB_PERMISSION";
        // RECEIVER_NOT_EXPORTED is available from API 33 and limits this receiver to broadcasts
        // from the app itself, which is where the PendingIntent is created.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(permissionReceiver, new IntentFilter(permissionAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(permissionReceiver, new IntentFilter(permissionAction));
        }
    }

    public ObservableList<UsbAsciiTransport> transports() {
        return transports;
    }

    public void clearList(boolean notify) {
        transports.clearList(notify);
    }

    public boolean didCauseOnPause() {
        return didCauseOnPause;
    }

    /**
     * Only attachReceiver is removed, so a device attached or detached while paused is not seen
     * until updateList() runs again.
     */
    public void onPause() {
        if (receiverRegistered) {
            context.unregisterReceiver(attachReceiver);
            receiverRegistered = false;
        }
    }

    public void onResume() {
        // Reset so that a request that never got an answer does not mark later pauses as caused by
        // this manager.
        didCauseOnPause = false;
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(attachReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Adds a transport for each newly attached reader device and removes those whose device has
     * gone.
     */
    public void updateList() {
        // With no UsbManager the device map is treated as empty, so every existing transport is
        // removed.
        HashMap<String, UsbDevice> devices = usbManager != null ? usbManager.getDeviceList() : null;
        if (devices == null) {
            devices = new HashMap<String, UsbDevice>();
        }
        Set<String> listedIds = new HashSet<String>();
        // Loops over a copy because remove() changes the list. Example: the list holds A and B and
        // the devices are B and C. A is removed, B is kept in listedIds, and C is added below if
        // it has a reader interface.
        for (UsbAsciiTransport transport : new ArrayList<UsbAsciiTransport>(transports.list())) {
            if (devices.containsKey(transport.id())) {
                listedIds.add(transport.id());
            } else {
                transports.remove(transport);
            }
        }
        for (UsbDevice device : devices.values()) {
            // Names already listed are skipped, so a kept transport is never duplicated. Devices
            // with no bulk IN/OUT interface get no transport.
            if (!listedIds.contains(device.getDeviceName()) && readerInterface(device) != null) {
                transports.add(new UsbAsciiTransport(this, usbManager, device));
            }
        }
    }

    /**
     * Asks the user for permission to open the device; the answer goes to the transport through
     * permissionAnswered().
     */
    void requestPermission(UsbDevice device) {
        Intent intent = new Intent(permissionAction);
        intent.setPackage(context.getPackageName());
        // From API 31 a PendingIntent must say whether it is mutable. It is mutable here because
        // the system adds the device and permission extras to the intent.
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        // Set before the request, so the pause the dialog causes already sees it as true.
        didCauseOnPause = true;
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
    }

    /**
     * The first interface with one bulk IN and one bulk OUT endpoint, or null.
     */
    static UsbInterface readerInterface(UsbDevice device) {
        // Interfaces are tried in index order, and the first one with both bulk directions is
        // returned.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // Interrupt, control and isochronous endpoints are skipped; the first bulk endpoint in
            // the requested direction wins.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }
}
