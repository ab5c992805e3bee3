package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * Responder to receive all the lines received from the USB HID/Serial reader firmware
 * Just passes the line to the delegate if any
 * Initially disabled.
 */
public class SerialHidResponder implements IAsciiCommandResponder {

    /**
     * Stays off until setEnabled(true). While off, every line is passed on unclaimed.
     */
    private boolean enabled = false;
    
    private ILineReceivedDelegate lineReceivedDelegate;
    
    public SerialHidResponder() {
    }

    @Override
    public void clearLastResponse() {
    }

    public ILineReceivedDelegate getLineReceivedDelegate() {
        return lineReceivedDelegate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Always false, because this responder has no end of response.
     */
    @Override
    public boolean isResponseFinished() {
        return false;
    }

    @Override
    public boolean processReceivedLine(final String line, final boolean error) {
        // A line is claimed only when the responder is enabled and a delegate is set.
        if (isEnabled()) {
            if (getLineReceivedDelegate() != null) {
                getLineReceivedDelegate().fileLineReceived(line);
                return true;
            }
        }
        
        return false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLineReceivedDelegate(ILineReceivedDelegate lineReceivedDelegate) {
        this.lineReceivedDelegate = lineReceivedDelegate;
    }

}
