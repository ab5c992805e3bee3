/*
 * Watches every received line to tell switch changes apart from replies to switch queries. A CS
 * line sets or clears inSwitchStateResponse according to whether it starts a .ss response, OK or
 * ER clears it, and an SW line outside such a response is parsed and passed to the delegate. Only
 * those SW lines are claimed, so CS, OK and ER lines still reach the later responders.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState;

/**
 * Reports the reader's switch (trigger) changes: the unsolicited "SW: state" lines that the reader
 * sends when asynchronous switch reporting is on (see SwitchActionCommand).
 * <p>The "SW" line in the response to a switch state (".ss") query is not a change, so it is left
 * for the query command.</p>
 */
public class SwitchResponder implements IAsciiCommandResponder {

    /** The name of the switch state query command */
    private static final String SWITCH_STATE_COMMAND_NAME = ".ss";

    private ISwitchStateReceivedDelegate switchStateReceivedDelegate = null;

    /** True inside a switch state query response that no other responder took */
    private boolean inSwitchStateResponse = false;

    public SwitchResponder() {
    }

    @Override
    public void clearLastResponse() {
        inSwitchStateResponse = false;
    }

    /**
     * Always false, because the switch reports have no end.
     */
    @Override
    public boolean isResponseFinished() {
        return false;
    }

    /**
     * Claims the switch change lines; every other line is left for the later responders.
     */
    @Override
    public boolean processReceivedLine(final String line, final boolean moreLinesAvailable) {
        if (line.startsWith("CS:")) {
            String[] words = line.substring(3).trim().split("\\s+", 2);
            // Any CS line resets the flag, so when a new response cuts a query response short,
            // later switch changes are reported again.
            inSwitchStateResponse = SWITCH_STATE_COMMAND_NAME.equals(words[0]);
        } else if (line.startsWith("OK:") || line.startsWith("ER:")) {
            // The test needs the colon, so a bare "OK" line leaves the flag set.
            inSwitchStateResponse = false;
        } else if (line.startsWith("SW:") && !inSwitchStateResponse) {
            SwitchState state = SwitchState.Parse(line.substring(3));
            ISwitchStateReceivedDelegate delegate = switchStateReceivedDelegate;
            if (delegate != null) {
                delegate.switchStateReceived(state);
            }
            return true;
        }
        return false;
    }

    public void setSwitchStateReceivedDelegate(ISwitchStateReceivedDelegate delegate) {
        this.switchStateReceivedDelegate = delegate;
    }
}
