package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * Receives the signal strength of the transponders the reader reports
 */
public interface ISignalStrengthReceivedDelegate {
	/**
	 * @param level the signal strength, or null when no transponder was found
	 */
	void signalStrengthReceived(Integer level);
}
