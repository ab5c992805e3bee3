/*
 * Joins the responder base with the command interface, so one object both builds the line sent to
 * the reader and collects the response to it. getCommandLine builds new text on each call through
 * the buildCommandLine chain, which starts with the name and a space. The synchronous responder
 * and the wait time are plain settings for the code that executes the command.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import com.uk.tsl.rfid.asciiprotocol.commands.IAsciiCommand;

/**
 * Base class of the commands that are also the responders to their own responses.
 * <p>Such a command can be executed, and it can be added to the commander's responders so that it
 * receives the responses to it (asynchronous use). A command made by a {@code synchronousCommand()}
 * factory is its own synchronous responder, so executing it waits for its response.</p>
 */
public abstract class AsciiSelfResponderCommandBase extends AsciiCommandResponderBase implements IAsciiCommand {
	/** The default time to wait for a synchronous response, in seconds */
	private static final double DEFAULT_MAX_SYNCHRONOUS_WAIT_TIME = 5.0;

	private IAsciiCommandResponder synchronousCommandResponder;
	/**
	 * In seconds; it defaults to 5.0, and the setter does no range check, so zero or negative
	 * values pass through.
	 */
	private double maxSynchronousWaitTime;

	/**
	 * @param commandName the name of the command, e.g. ".iv"
	 */
	protected AsciiSelfResponderCommandBase(String commandName) {
		super(commandName);
		synchronousCommandResponder = null;
		maxSynchronousWaitTime = DEFAULT_MAX_SYNCHRONOUS_WAIT_TIME;
	}

	/**
	 * Builds the command line, without a line terminator
	 * @return the command line, e.g. ".iv -xon-o29"
	 */
	@Override
	public String getCommandLine() {
		StringBuilder sb = new StringBuilder();
		buildCommandLine(sb);
		return sb.toString();
	}

	/**
	 * Appends the command name and the space that separates it from the options. Overriders call
	 * this first and then append their options, each as '-' + prefix + value.
	 * @param sb the command line being built
	 */
	protected void buildCommandLine(StringBuilder sb) {
		sb.append(getCommandName());
		// The space is always appended, so a command with no options ends in a trailing space,
		// e.g. ".iv ".
		sb.append(' ');
	}

	@Override
	public IAsciiCommandResponder getSynchronousCommandResponder() {
		return synchronousCommandResponder;
	}

	@Override
	public void setSynchronousCommandResponder(IAsciiCommandResponder responder) {
		this.synchronousCommandResponder = responder;
	}

	@Override
	public double getMaxSynchronousWaitTime() {
		return maxSynchronousWaitTime;
	}

	@Override
	public void setMaxSynchronousWaitTime(double maxSynchronousWaitTime) {
		this.maxSynchronousWaitTime = maxSynchronousWaitTime;
	}
}
