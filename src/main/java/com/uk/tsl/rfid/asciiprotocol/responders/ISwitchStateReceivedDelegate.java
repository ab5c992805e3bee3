package com.uk.tsl.rfid.asciiprotocol.responders;

import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState;

/**
 * Receives the changes of the reader's switch (trigger) state
 */
public interface ISwitchStateReceivedDelegate {
	/**
	 * @param state the new switch state
	 */
	void switchStateReceived(SwitchState state);
}
