/*
 * Gathers the EP, RI and RP values of one transponder at a time and reports each finished
 * transponder to the handler. A repeated header, or the response's OK or ER, finishes the current
 * one, and DT sets a time stamp that lasts until the response ends. This class is not an
 * IAsciiCommandResponder: the caller splits each line into tag and value and passes them in, and
 * the state carries over between calls.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import com.uk.tsl.rfid.asciiprotocol.Constants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

/**
 * Handles UHF transponder responses and provides a notification of a single transponder.
 * <p>The lines of a transponder are "EP" (EPC), "RI" (RSSI in dBm) and "RP" (RSSI percentage); a
 * header seen again starts the next transponder. A "DT" time stamp applies to the transponders that
 * follow it.</p>
 */
public class TransponderResponder {

    /**
     * The headers received for the current transponder
     */
    private HashSet<String> receivedTags;

    private String epc;
    private Integer rssi;
    private Integer rssiPercent;
    /**
     * clearLastResponse does not reset this, so it carries into each following transponder until
     * transponderComplete(false).
     */
    private Date timestamp;

    private ITransponderReceivedDelegate transponderReceivedHandler;

    public TransponderResponder() {
        receivedTags = new HashSet<String>();
        clearLastResponse();
    }

    /**
     * Clears the current transponder
     */
    public final void clearLastResponse() {
        epc = null;
        rssi = null;
        rssiPercent = null;
        receivedTags.clear();
    }

    /**
     * Processes a line of response.
     *
     * @param tag            The 2 character tag for this line
     * @param lineReceived   The data received on the line
     * @return Returns true if the line was processed as a valid transponder response
     */
    public final boolean processReceivedLine(String tag, String lineReceived) {
        boolean handled = false;
        // A header already seen means this line belongs to the next transponder, so the current
        // one is reported first with moreAvailable true.
        if (receivedTags.contains(tag)) {
            // With EP, RI, EP, the second EP reports the first transponder with moreAvailable true
            // and then starts the new one.
            transponderComplete(true);
        }

        // OK and ER are left unclaimed because handled stays false, so the owner still sees the
        // end line.
        if ("OK".equals(tag) || "ER".equals(tag)) {
            // We have reached the end of a response
            transponderComplete(false);
        } else if ("DT".equals(tag)) {
            // Parsed in COMMAND_LOCALE; a time stamp that does not parse leaves null instead of
            // failing the line.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Constants.COMMAND_LOCALE);
            handled = true;
            try {
                timestamp = format.parse(lineReceived);
            } catch (ParseException e) {
                // Unparseable timestamp
                timestamp = null;
            }
        } else {
            handled = true;
            if ("EP".equals(tag)) {
                epc = lineReceived;
            } else if ("RI".equals(tag)) {
                // For a non-number, parseInt throws NumberFormatException, which escapes this
                // method.
                rssi = Integer.parseInt(lineReceived);
            } else if ("RP".equals(tag)) {
                rssiPercent = Integer.parseInt(lineReceived);
            } else {
                handled = false; // Not for us
            }
            if (handled) {
                // DT is never recorded here, so a time stamp on its own never produces a
                // transponder report.
                receivedTags.add(tag);
            }
        }

        return handled;
    }

    public void setTransponderReceivedHandler(ITransponderReceivedDelegate value) {
        this.transponderReceivedHandler = value;
    }

    /**
     * Reports the current transponder, if any, to the handler and clears it.
     *
     * @param moreAvailable true if there are more transponders to be reported in this response
     */
    public final void transponderComplete(boolean moreAvailable) {
        // No recorded headers means no transponder, so e.g. an OK right after a report sends
        // nothing.
        if (!receivedTags.isEmpty()) {
            if (transponderReceivedHandler != null) {
                TransponderData data = new TransponderData(epc, rssi, rssiPercent, timestamp);
                transponderReceivedHandler.transponderReceived(data, moreAvailable);
            }
        }

        // Values and headers are cleared even when no handler is set, so transponders are dropped,
        // not merged.
        clearLastResponse();
        if (!moreAvailable) {
            // The time stamp lasts for the whole response
            timestamp = null;
        }
    }
}
