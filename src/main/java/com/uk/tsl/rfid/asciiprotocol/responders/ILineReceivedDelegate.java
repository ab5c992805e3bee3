package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * Receives whole lines from the reader
 */
public interface ILineReceivedDelegate {
	/**
	 * @param line the line as received
	 */
	void fileLineReceived(String line);
}
