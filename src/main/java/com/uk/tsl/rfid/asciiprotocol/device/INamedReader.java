/*
 * Two strings per reader: a display name and a single info line.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

/**
 * A reader that can describe itself in a device list.
 */
public interface INamedReader {
    public String getDisplayName();

    public String getDisplayInfoLine();
}
