/*
 * Sends ".ss" and, once the response has started, parses the "SW" line into a SwitchState. The
 * state returns to NOT_SPECIFIED when the last response is cleared.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

import java.text.ParseException;

/**
 * Implements the Switch State (".ss") Command: reads the state of the reader's switch (trigger)
 * from the "SW: state" line
 */
public class SwitchStateCommand extends AsciiSelfResponderCommandBase {

	private SwitchState state;		// The switch state reported

	/**
	 * Create a new command instance
	 */
	public SwitchStateCommand() {
		super(".ss");
		state = SwitchState.NOT_SPECIFIED;
	}

	/**
	 * Create a new command that will execute synchronously
	 * @return A new command instance
	 */
	public static SwitchStateCommand synchronousCommand() {
		SwitchStateCommand command = new SwitchStateCommand();
		// As its own synchronous responder, the command makes the commander wait for its response.
		command.setSynchronousCommandResponder(command);
		return command;
	}

	@Override
	public void clearLastResponse() {
		super.clearLastResponse();
		state = SwitchState.NOT_SPECIFIED;
	}

	@Override
	protected boolean processReceivedLine(String fullLine, String header, String value, boolean moreLinesAvailable) throws ParseException {
		// Lines the base class handles come first and are never read as a switch state.
		if (super.processReceivedLine(fullLine, header, value, moreLinesAvailable)) {
			return true;
		}

		if (getResponseStarted() && "SW".equals(header)) {
			// A repeated "SW" line overwrites the earlier state, and each such line is also added
			// to the response text.
			state = SwitchState.Parse(value);
			appendToResponse(fullLine);
			return true;
		}
		return false;
	}

	/**
	 * @return the switch state, or NOT_SPECIFIED (null) when not read
	 */
	public SwitchState getState() {
		return state;
	}
}
