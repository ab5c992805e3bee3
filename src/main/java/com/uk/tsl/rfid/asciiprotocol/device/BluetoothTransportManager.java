/*
 * Mirrors the adapter's bonded devices as a list of BtAsciiTransport objects, keyed by the device
 * address that transport.id() is compared against. Transports whose device stays bonded are kept
 * as they are, so an update never replaces the transport of a device that is still bonded.
 * onResume and onPause register and unregister the bond-state receiver, whose only action is
 * updateList.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps one BtAsciiTransport for each bonded Bluetooth device. The list changes only in
 * updateList() (and clearList()), which reports each change through the transports() events; the
 * constructor reports nothing. While resumed, a change of bond state updates the list.
 */
public class BluetoothTransportManager {

    private static final String TAG = "BluetoothTransportManager";

    private Context context;

    private ObservableList<BtAsciiTransport> transports = new ObservableList<BtAsciiTransport>();

    /**
     * Tracks registration so that repeated onResume or onPause calls neither register twice nor
     * unregister a receiver that is not registered. Context.unregisterReceiver rejects the latter
     * with IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any bond-state broadcast, whatever the new state, triggers a full comparison with
            // the bonded set.
            updateList();
        }
    };

    public BluetoothTransportManager(Context context) {
        this.context = context;
    }

    public ObservableList<BtAsciiTransport> transports() {
        return transports;
    }

    public void clearList(boolean notify) {
        transports.clearList(notify);
    }

    public void onPause() {
        if (receiverRegistered) {
            context.unregisterReceiver(bondStateReceiver);
            receiverRegistered = false;
        }
    }

    public void onResume() {
        if (!receiverRegistered) {
            context.registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            receiverRegistered = true;
        }
    }

    /**
     * Adds a transport for each newly bonded device and removes those whose device is no longer
     * bonded. With no adapter, or no permission to list bonded devices, the list empties.
     */
    public void updateList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = null;
        try {
            bondedDevices = adapter != null ? adapter.getBondedDevices() : null;
        } catch (SecurityException e) {
            Log.e(TAG, "Unable to list bonded devices", e);
        }
        // A missing adapter or a SecurityException leaves an empty set, so every listed transport
        // is removed below.
        if (bondedDevices == null) {
            bondedDevices = new HashSet<BluetoothDevice>();
        }

        Set<String> bondedIds = new HashSet<String>();
        for (BluetoothDevice device : bondedDevices) {
            bondedIds.add(device.getAddress());
        }
        Set<String> listedIds = new HashSet<String>();
        // Iterating over a copy lets transports.remove change the list during the loop. Example:
        // with A and B listed and B and C bonded, A is removed, B is kept, and C is added in the
        // next loop.
        for (BtAsciiTransport transport : new ArrayList<BtAsciiTransport>(transports.list())) {
            if (bondedIds.contains(transport.id())) {
                listedIds.add(transport.id());
            } else {
                transports.remove(transport);
            }
        }
        for (BluetoothDevice device : bondedDevices) {
            if (!listedIds.contains(device.getAddress())) {
                transports.add(new BtAsciiTransport(adapter, device, context));
            }
        }
    }
}
