/*
 * Sends ".fd" with no options or response values. synchronousCommand makes the command its own
 * responder, so the commander waits on this instance's response.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

/**
 * Implements the Factory Defaults (".fd") Command: returns all the reader's stored settings to
 * their defaults
 */
public class FactoryDefaultsCommand extends AsciiSelfResponderCommandBase {

	/**
	 * Create a new command instance
	 */
	public FactoryDefaultsCommand() {
		super(".fd");
	}

	/**
	 * Create a new command that will execute synchronously
	 * @return A new command instance
	 */
	public static FactoryDefaultsCommand synchronousCommand() {
		FactoryDefaultsCommand command = new FactoryDefaultsCommand();
		command.setSynchronousCommandResponder(command);
		return command;
	}
}
