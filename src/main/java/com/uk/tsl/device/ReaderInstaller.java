/*
 * Starts Bluetooth bonding with a reader by MAC address and reports how the bonding ends. The
 * constructor subscribes the object to the lifecycle, so the bond-state receiver is registered on
 * resume and unregistered on pause. While it is registered, BondStateReceiver turns
 * bonding-to-bonded and bonding-to-none transitions into BondResult values on bondStates.
 * installFromAddress only starts bonding; its outcome arrives later through that observable.
 */
package com.uk.tsl.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.util.Observable;

public class ReaderInstaller implements LifecycleObserver
{
    private Lifecycle lifecycle;
    private Context context;
    private BroadcastReceiver bondReceiver;

    private Observable<BondResult> bondStates = new Observable<>();

    public ReaderInstaller(Context context, Lifecycle lifecycle)
    {
        this.context = context;
        this.lifecycle = lifecycle;
        this.lifecycle.addObserver(this);
        bondReceiver = new BondStateReceiver(this);
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void OnPause()
    {
        context.unregisterReceiver(bondReceiver);
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void OnResume()
    {
        // Paired with the unregister on pause, since unregistering an absent receiver throws. A
        // bond that finishes while the app is paused is not reported.
        context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    public class BondStateReceiver extends BroadcastReceiver
    {
        private ReaderInstaller installer;

        public BondStateReceiver(ReaderInstaller installer)
        {
            this.installer = installer;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            BondResult result;
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction()))
            {
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // Only transitions out of BONDING are reported. For example, NONE to BONDING, or a
                // missing extra (which defaults to ERROR), returns without notifying.
                if (bondState == BluetoothDevice.BOND_BONDED && previousBondState == BluetoothDevice.BOND_BONDING)
                {
                    result = new BondResult(true);
                }
                else if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDING)
                {
                    result = new BondResult(false);
                }
                else
                {
                    return;
                }

                installer.getBondStates().setChanged();
                installer.getBondStates().notifyObservers(result);
            }
        }
    }

    public Observable<BondResult> getBondStates()
    {
        return bondStates;
    }

    public boolean installFromAddress(final String macAddress)
    {
        try
        {
            // A true return means the bonding request was accepted, not that bonding succeeded.
            // Any exception, such as getRemoteDevice rejecting a malformed address or
            // getDefaultAdapter returning null on a device without Bluetooth, is logged and turned
            // into false.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
            return device.createBond();
        }
        catch (Exception ex)
        {
            Log.d("RI", "Unable to install from MAC address: " + ex.getMessage());
            return false;
        }
    }
}
