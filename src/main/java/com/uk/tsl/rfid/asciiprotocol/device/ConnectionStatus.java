/*
 * Holds one transport's ConnectionState, which can be read with value() and observed through
 * java.util.Observable.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import java.util.Observable;

/**
 * The observable connection state of a transport. Observers (java.util.Observer) are notified,
 * with the new state as the argument, only when the value changes. Notification happens on the
 * thread that sets the value.
 */
public class ConnectionStatus extends Observable {

    /**
     * Declared volatile, so value() on any thread sees the latest set value.
     */
    private volatile ConnectionState value = ConnectionState.DISCONNECTED;

    public ConnectionState value() {
        return value;
    }

    public void setValue(ConnectionState newValue) {
        if (newValue != value) {
            value = newValue;
            // Observable.notifyObservers does nothing unless setChanged has been called first.
            setChanged();
            notifyObservers(newValue);
        }
    }
}
