/*
 * Declares the contract a Reader relies on for one ASCII channel: an observable connection status,
 * an id and a type, connect and disconnect control, line writes, and an event that carries batches
 * of received lines.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import app.util.Observable;

import java.util.ArrayList;

/**
 * Represents a transport channel for ASCII data.
 */
public interface IAsciiTransport {
    public ConnectionStatus connectionStatus();

    public String getDisplayName();

    public String getDisplayInfoLine();
    
    public String id();

    public TransportType type();

    public Observable<ArrayList<String>> linesReceivedEvent();

    public boolean connect();

    public void disconnect();

    public void writeLine(final String line);
}
