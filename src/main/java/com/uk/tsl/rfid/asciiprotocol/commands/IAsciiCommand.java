package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;

/**
 * A command that the commander can send to the reader
 */
public interface IAsciiCommand {
	/**
	 * @return the command line to send, without a line terminator
	 */
	String getCommandLine();

	/**
	 * @return the name of the command, e.g. ".iv"
	 */
	String getCommandName();

	/**
	 * @return the responder that the commander waits on when executing this command, or null to
	 * execute it without waiting
	 */
	IAsciiCommandResponder getSynchronousCommandResponder();

	/**
	 * @param responder the responder to wait on when executing this command; null for none
	 */
	void setSynchronousCommandResponder(IAsciiCommandResponder responder);

	/**
	 * @return the longest time to wait for a synchronous response, in seconds
	 */
	double getMaxSynchronousWaitTime();

	/**
	 * @param maxSynchronousWaitTime the longest time to wait for a synchronous response, in seconds
	 */
	void setMaxSynchronousWaitTime(double maxSynchronousWaitTime);
}
