/*
 * Watches received reader lines for signal strength reports: lines starting RI: go as raw values
 * to one delegate, RP: lines go to the percentage delegate, and an ER: line ending 005 sends null
 * to each delegate that is set. It keeps no response state, so clearLastResponse does nothing and
 * isResponseFinished is always false.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

public class SignalStrengthResponder implements IAsciiCommandResponder {

    private ISignalStrengthReceivedDelegate rawSignalStrengthReceivedDelegate = null;
    private ISignalStrengthReceivedDelegate percentageSignalStrengthReceivedDelegate = null;

    @Override
    public void clearLastResponse() {
        // Nothing to do here.       
    }

    public ISignalStrengthReceivedDelegate getPercentageSignalStrengthReceivedDelegate() {
        return percentageSignalStrengthReceivedDelegate;
    }

    public ISignalStrengthReceivedDelegate getRawSignalStrengthReceivedDelegate() {
        return rawSignalStrengthReceivedDelegate;
    }

    @Override
    public boolean isResponseFinished() {
        return false;
    }

    @Override
    public boolean processReceivedLine(final String line, final boolean error) {
        // Returns before parsing when the raw delegate is not set, so these lines are ignored;
        // text after the prefix that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        if (line.startsWith("RI:")) {
            if (getRawSignalStrengthReceivedDelegate() == null) {
                return false;
            }
            // Skips the three-character prefix, and trim drops spaces around the number, so "RI:
            // 45" gives 45.
            int value = Integer.parseInt(line.substring(3).trim()); // Strip
            // off RI: prompt
            getRawSignalStrengthReceivedDelegate().signalStrengthReceived(value);
        } else if (line.startsWith("RP:")) {
            if (getPercentageSignalStrengthReceivedDelegate() == null) {
                return false;
            }
            int value = Integer.parseInt(line.substring(3).trim()); // Strip
            // off RP: prompt
            getPercentageSignalStrengthReceivedDelegate().signalStrengthReceived(value);
        } else if (line.startsWith("ER:") && line.endsWith("005")) {
            // An error line ending in 005 reports a null reading to every delegate that is set,
            // with no parsing.
            if (getRawSignalStrengthReceivedDelegate() != null) {
                getRawSignalStrengthReceivedDelegate().signalStrengthReceived(null);
            }
            if (getPercentageSignalStrengthReceivedDelegate() != null) {
                getPercentageSignalStrengthReceivedDelegate().signalStrengthReceived(null);
            }
        }
        // Every path returns false, so even a handled line stays unclaimed and can still reach
        // other responders.
        return false;
    }

    public void setPercentageSignalStrengthReceivedDelegate(final ISignalStrengthReceivedDelegate signalStrengthReceivedDelegate) {
        this.percentageSignalStrengthReceivedDelegate = signalStrengthReceivedDelegate;
    }

    public void setRawSignalStrengthReceivedDelegate(final ISignalStrengthReceivedDelegate signalStrengthReceivedDelegate) {
        this.rawSignalStrengthReceivedDelegate = signalStrengthReceivedDelegate;
    }
}
