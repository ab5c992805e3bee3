/*
 * Sends ".sl" with no options or response values. synchronousCommand registers the command as its
 * own responder, so the commander waits for its response instead of sending and moving on.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

/**
 * Implements the Sleep (".sl") Command: puts the reader to sleep
 */
public class SleepCommand extends AsciiSelfResponderCommandBase {

	/**
	 * Create a new command instance
	 */
	public SleepCommand() {
		super(".sl");
	}

	/**
	 * Create a new command that will execute synchronously
	 * @return A new command instance
	 */
	public static SleepCommand synchronousCommand() {
		SleepCommand command = new SleepCommand();
		command.setSynchronousCommandResponder(command);
		return command;
	}
}
