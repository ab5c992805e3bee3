/*
 * Holds one transponder's values as the response reported them, with null for any that were
 * absent. The int getters turn a missing RSSI or percentage into 0, while the EPC and time stamp
 * stay null.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import java.util.Date;

/**
 * Holds the data received for a UHF transponder in a response
 */
public class TransponderData {

    private String epc;
    private Integer rssi;
    private Integer rssiPercent;
    private Date timestamp;

    /**
     * Construct a new instance. Any value may be null when its line was not in the response.
     */
    public TransponderData(String epc, Integer rssi, Integer rssiPercent, Date timestamp) {
        this.epc = epc;
        this.rssi = rssi;
        this.rssiPercent = rssiPercent;
        this.timestamp = timestamp;
    }

    /**
     * @return the EPC as hex text, or null when it was not reported
     */
    public String getEpc() {
        return this.epc;
    }

    /**
     * @return the RSSI in dBm, or 0 when it was not reported
     */
    public int getRssi() {
        // A missing value reads as 0, which cannot be told apart from a reported 0.
        return this.rssi != null ? this.rssi : 0;
    }

    /**
     * @return the RSSI as a percentage (0 - 100), or 0 when it was not reported
     */
    public int getRssiPercent() {
        return this.rssiPercent != null ? this.rssiPercent : 0;
    }

    /**
     * @return the time stamp of the transponder, or null when it was not reported
     */
    public final Date getTimestamp() {
        return this.timestamp;
    }
}
