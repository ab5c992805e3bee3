package com.uk.tsl.rfid.asciiprotocol.responders;

import java.text.ParseException;

/**
 * Handles ".bl" command responses and reports the battery level from BP lines.
 */
public class BatteryStatusResponder extends AsciiCommandResponderBase {
    // The battery level received as a percentage
    private int batteryLevel;
    
    // The delegate object to receive notification of battery level queries
    private IBatteryLevelReceivedDelegate batteryLevelReceivedDelegate = null;

    public BatteryStatusResponder() {
        super(".bl");
    }
    
	/**
	 * Private mutator for <code>batteryLevel</code>
	 * @param batteryLevel The battery level to set.
	 */
	private void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	/**
	 * Accessor for <code>batteryLevel</code>
	 * @return The battery level as a percentage.
	 */
	public final int getBatteryLevel() {
		return this.batteryLevel;
	}
	
	// Delegate interface
    public IBatteryLevelReceivedDelegate getBatteryLevelReceivedDelegate() {
        return batteryLevelReceivedDelegate;
    }

    @Override
    protected boolean processReceivedLine(final String line, final String prefix, final String param, final boolean error) throws ParseException {
        if (super.processReceivedLine( line, prefix, param, error))
            return true;                            // The line is claimed, so it goes no further
        
        // BP lines are only taken while no response has started. Returning true then claims the
        // line.
        if (!getResponseStarted())  {
            if ("BP".equals(prefix)) {
                // The param must contain '%'. The digits before it give the level, so "72%" gives
                // 72.
                int percentPos = param.indexOf('%');
                setBatteryLevel(Integer.parseInt(param.substring(0, percentPos)));
                
                // The level is stored before the delegate is called, so getBatteryLevel already
                // matches the reported value inside the callback.
                if (getBatteryLevelReceivedDelegate() != null)
                    getBatteryLevelReceivedDelegate().batteryLevelReceived( getBatteryLevel());
                return true;
            }
        }
        return false;
    }
    
    // Delegate interface
	public void setBatteryLevelReceivedDelegate(final IBatteryLevelReceivedDelegate newDelegate) {
		this.batteryLevelReceivedDelegate = newDelegate;
	}
}
