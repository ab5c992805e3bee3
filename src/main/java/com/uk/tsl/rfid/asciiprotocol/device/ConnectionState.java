/*
 * The four states a ConnectionStatus can hold; it starts at DISCONNECTED.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

/**
 * The states of a transport connection. LOST is set when an established or attempted connection
 * fails; like DISCONNECTED, it allows a new connection attempt.
 */
public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    LOST
}
