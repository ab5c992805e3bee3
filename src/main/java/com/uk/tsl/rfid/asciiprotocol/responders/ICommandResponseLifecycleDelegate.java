package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * Notified when a command's response begins and ends. Both are called on the thread that delivers
 * the received lines, so implementations must not block it.
 */
public interface ICommandResponseLifecycleDelegate {
	/**
	 * The response has started: the command's response start line was received
	 */
	void responseBegan();

	/**
	 * The response has ended, successfully or with an error
	 */
	void responseEnded();
}
