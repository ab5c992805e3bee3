package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * Receives the battery level reported by the reader
 */
public interface IBatteryLevelReceivedDelegate {
	/**
	 * @param level the battery level as a percentage
	 */
	void batteryLevelReceived(int level);
}
