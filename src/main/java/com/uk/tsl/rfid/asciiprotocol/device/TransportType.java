/*
 * NOT_SPECIFIED stands for no transport kind; USB transports report USB.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

/**
 * The kinds of transport a reader can be reached over.
 */
public enum TransportType {
    NOT_SPECIFIED,
    BLUETOOTH,
    USB,
    BLE
}
