package com.uk.tsl.rfid.asciiprotocol.responders.hflf;

import com.uk.tsl.rfid.asciiprotocol.Constants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

/**
 * Handles HF/LF transponder responses and provides a notification of a single transponder.
 */
public class HfLfTransponderResponder {

    /**
     * Used to track when a full transponder response has been received.
     */
    private HashSet<String> receivedTags;

    public HfLfTransponderResponder() {
        // The set must exist before clearLastResponse runs, because that method clears it.
        receivedTags = new HashSet<String>();
        clearLastResponse();
    }

    /**
     * Clears the current transponder response
     */
    public final void clearLastResponse() {
        setIdentifier("");
        setTagTypeDescription(null);
        receivedTags.clear();
    }

    private String identifier;

    public String getIdentifier() {
        return this.identifier;
    }

    private String tagTypeDescription;

    public String getTagTypeDescription() {
        return this.tagTypeDescription;
    }

    private Date timestamp;

    public final Date getTimestamp() {
        return this.timestamp;
    }

    private IHfLfTransponderReceivedDelegate transponderReceivedHandler;

    public IHfLfTransponderReceivedDelegate getTransponderReceivedHandler() {
        return this.transponderReceivedHandler;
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
        // A tag already seen means this line belongs to the next transponder, so the current one
        // is reported first with moreComing true.
        boolean startingNewTransponder = receivedTags.contains(tag);
        if (startingNewTransponder) {
            // We are going to start to process another transponder.
            // Report the current one - there is more to come for the next transponder.
            transponderComplete(true);
        }

        // Process the tag type
        if ("OK".equals(tag) || "ER".equals(tag)) {
            // We have reached the end of a response
            transponderComplete(false);

        } else if ("DT".equals(tag)) {
            // DT is never added to receivedTags, so it never starts a new transponder, and its
            // timestamp applies to every following transponder until OK or ER.
            DateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Constants.COMMAND_LOCALE);
            handled = true;
            try {
                // An unparseable timestamp still counts as handled but leaves the timestamp null.
                Date date = format.parse(lineReceived);
                setTimestamp(date);
            } catch (ParseException e) {
                // Unparseable timestamp
                setTimestamp(null);
            }
        } else {
            handled = true;
            
            if ("ID".equals(tag)) {
                setIdentifier(lineReceived);
            } else if ("TT".equals(tag)) {
                setTagTypeDescription(lineReceived);
            } else {
                // Unrecognised tags are not recorded, so they never split transponders.
                handled = false; // Not for us
            }
            if (handled) {
                receivedTags.add(tag);
            }
        }

        return handled;
    }

    public void setIdentifier(String value) {
        this.identifier = value;
    }

    public void setTagTypeDescription(String value) {
        this.tagTypeDescription = value;
    }

    public void setTransponderReceivedHandler(IHfLfTransponderReceivedDelegate value) {
        this.transponderReceivedHandler = value;
    }

    /**
     * Sends a transponderReceived message to the transponderReceivedHandler delegate if one exists.
     *
     * @param moreComing true if there are more tags to be reported
     */
    public final void transponderComplete(boolean moreComing) {
        // Only report once an ID or TT line has arrived, so an OK straight after a mid-response
        // report sends nothing.
        if (!receivedTags.isEmpty()) {
            // Not a blank useless transponder

            // Send the event
            if (transponderReceivedHandler != null) {
                HfLfTransponderData data = new HfLfTransponderData(getIdentifier(), getTagTypeDescription(), getTimestamp());
                transponderReceivedHandler.transponderReceived(data, moreComing);
            }
        }

        clearLastResponse();
        if (!moreComing) {
            // clearLastResponse keeps the timestamp, so it is reset only at the end of a whole
            // response.
            setTimestamp(null);
        }
    }

    private void setTimestamp(Date value) {
        this.timestamp = value;
    }
}
