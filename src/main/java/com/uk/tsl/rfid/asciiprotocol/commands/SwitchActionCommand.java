/*
 * Builds the ".sa" command line from the shared command-parameter options, followed by the
 * single-press, double-press and asynchronous-reporting options. Each option is sent only when it
 * is not NOT_SPECIFIED. The same options are read back from parameters echoed in a response. The
 * fields therefore hold either what the caller set or what the reader last reported, and the next
 * command line is built from whichever came last.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

/**
 * Implements the Switch Action (".sa") Command: sets what the reader does when its switch (trigger)
 * is pressed, and whether it reports the switch changes asynchronously ("SW: state" lines, see
 * SwitchResponder)
 */
public class SwitchActionCommand extends AsciiSelfResponderCommandBase implements ICommandParameters {
	private TriState readParameters;		// Read the parameters from the reader
	private TriState resetParameters;		// Reset the reader's parameters
	private TriState takeNoAction;			// Take no action when the command is executed

	private SwitchAction singlePressAction;	// The action for a single press
	private SwitchAction doublePressAction;	// The action for a double press
	private TriState asynchronousReportingEnabled; // Report the switch changes as they happen

	/**
	 * Create a new command instance
	 */
	public SwitchActionCommand() {
		super(".sa");

		// The command-parameter helper gives readParameters, resetParameters and takeNoAction
		// their starting values through the interface setters below.
		CommandParameters.setDefaultParametersFor(this);

		// With all three set to NOT_SPECIFIED, the command line carries only the base text and the
		// shared options.
		setSinglePressAction(SwitchAction.NOT_SPECIFIED);
		setDoublePressAction(SwitchAction.NOT_SPECIFIED);
		setAsynchronousReportingEnabled(TriState.NOT_SPECIFIED);
	}

	@Override
	protected void buildCommandLine(StringBuilder sb) {
		super.buildCommandLine(sb);

		// Shared options come first, then "-sp", "-dp" and "-as" in that order. For example,
		// setting only the double-press action appends just "-dp" followed by that action's
		// argument.
		CommandParameters.appendToCommandLine(this, sb);

		if (getSinglePressAction() != SwitchAction.NOT_SPECIFIED) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-sp%s", getSinglePressAction().getArgument()));
		}

		if (getDoublePressAction() != SwitchAction.NOT_SPECIFIED) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-dp%s", getDoublePressAction().getArgument()));
		}

		if (getAsynchronousReportingEnabled() != TriState.NOT_SPECIFIED) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-as%s", getAsynchronousReportingEnabled().getArgument()));
		}
	}

	@Override
	protected boolean responseDidReceiveParameter(String parameterToken) {
		// The shared parser is tried first, so a token it accepts is never read as a press action
		// or a reporting setting.
		if (CommandParameters.parseParameterFor(this, parameterToken)) {
			// Do nothing
		} else if (parameterToken.startsWith("sp")) {
			// The two-letter prefix is removed and the rest is parsed, so the text after "sp" sets
			// the single-press action.
			setSinglePressAction(SwitchAction.Parse(parameterToken.substring(2)));
		} else if (parameterToken.startsWith("dp")) {
			setDoublePressAction(SwitchAction.Parse(parameterToken.substring(2)));
		} else if (parameterToken.startsWith("as")) {
			setAsynchronousReportingEnabled(TriState.Parse(parameterToken.substring(2)));
		} else {
			// Unrecognized tokens fall to the base class, whose result is returned unchanged.
			return super.responseDidReceiveParameter(parameterToken);
		}
		return true;
	}

	// region ICommandParameters

	@Override
	public final boolean implementsReadParameters() {
		// Returning true declares that this command carries the read, reset and take-no-action
		// options.
		return true;
	}

	@Override
	public final boolean implementsResetParameters() {
		return true;
	}

	@Override
	public final boolean implementsTakeNoAction() {
		return true;
	}

	@Override
	public final TriState getReadParameters() {
		return readParameters;
	}

	@Override
	public final void setReadParameters(TriState readParameters) {
		this.readParameters = readParameters;
	}

	@Override
	public final TriState getResetParameters() {
		return resetParameters;
	}

	@Override
	public final void setResetParameters(TriState resetParameters) {
		this.resetParameters = resetParameters;
	}

	@Override
	public final TriState getTakeNoAction() {
		return takeNoAction;
	}

	@Override
	public final void setTakeNoAction(TriState takeNoAction) {
		this.takeNoAction = takeNoAction;
	}

	// endregion

	public final SwitchAction getSinglePressAction() {
		return singlePressAction;
	}

	public final void setSinglePressAction(SwitchAction singlePressAction) {
		this.singlePressAction = singlePressAction;
	}

	public final SwitchAction getDoublePressAction() {
		return doublePressAction;
	}

	public final void setDoublePressAction(SwitchAction doublePressAction) {
		this.doublePressAction = doublePressAction;
	}

	public final TriState getAsynchronousReportingEnabled() {
		return asynchronousReportingEnabled;
	}

	public final void setAsynchronousReportingEnabled(TriState asynchronousReportingEnabled) {
		this.asynchronousReportingEnabled = asynchronousReportingEnabled;
	}
}
