package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * Receives the lines of a file read from the reader
 */
public interface IFileLineReceivedDelegate {
	/**
	 * @param line a line of the file, or null at the end of the file
	 * @param moreLinesAvailable true when more lines had already been received with this one
	 */
	void fileLineReceived(String line, boolean moreLinesAvailable);
}
