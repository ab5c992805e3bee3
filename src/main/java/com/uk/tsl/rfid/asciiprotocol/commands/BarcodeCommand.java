/*
 * Builds the ".bc" command line from the base line plus the read, reset and take-no-action
 * parameters, and parses the replies. The base class handles the lines it recognises first. After
 * that, each BC line inside a started response is recorded and passed to the delegate on the
 * thread that delivers lines. Parameter tokens in a response are offered to CommandParameters
 * before the base class.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;
import com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate;

import java.text.ParseException;

/**
 * Implements the Barcode (".bc") Command: scans a barcode and reports it from the "BC: data" line.
 * <p>The reader also sends this response when its imager reads a barcode by itself, so an instance
 * added to the commander's responders with capture of non-library responses set receives those
 * barcodes too.</p>
 */
public class BarcodeCommand extends AsciiSelfResponderCommandBase implements ICommandParameters {
	private TriState readParameters;		// Read the parameters from the reader
	private TriState resetParameters;		// Reset the reader's parameters
	private TriState takeNoAction;			// Take no action when the command is executed

	private IBarcodeReceivedDelegate barcodeReceivedDelegate;

	/**
	 * Create a new command instance
	 */
	public BarcodeCommand() {
		super(".bc");

		// Fills the three TriState fields through this object's ICommandParameters setters, so
		// they start at the library defaults.
		CommandParameters.setDefaultParametersFor(this);

		barcodeReceivedDelegate = null;
	}

	@Override
	protected void buildCommandLine(StringBuilder sb) {
		// The parameters are appended after the base text, and that order makes up the command
		// line.
		super.buildCommandLine(sb);

		CommandParameters.appendToCommandLine(this, sb);
	}

	@Override
	protected boolean processReceivedLine(String fullLine, String header, String value, boolean moreLinesAvailable) throws ParseException {
		// Lines the base class claims never reach the BC check below.
		if (super.processReceivedLine(fullLine, header, value, moreLinesAvailable)) {
			return true;
		}

		// A BC line outside a started response is left unclaimed, so other responders can take it.
		if (getResponseStarted() && "BC".equals(header)) {
			// The full line is added to the response before the delegate runs.
			appendToResponse(fullLine);
			// Read once, so a concurrent setBarcodeReceivedDelegate(null) cannot clear it between
			// the check and the call.
			IBarcodeReceivedDelegate delegate = barcodeReceivedDelegate;
			if (delegate != null) {
				delegate.barcodeReceived(value);
			}
			return true;
		}
		return false;
	}

	@Override
	protected boolean responseDidReceiveParameter(String parameterToken) {
		// Command parameter tokens take precedence over the base class's own parameter handling.
		if (CommandParameters.parseParameterFor(this, parameterToken)) {
			return true;
		}
		return super.responseDidReceiveParameter(parameterToken);
	}

	// region ICommandParameters

	@Override
	public final boolean implementsReadParameters() {
		// All three parameter kinds are supported, so CommandParameters writes and parses each of
		// them for this command.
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

	/**
	 * @param barcodeReceivedDelegate receives each barcode; may be null
	 */
	public final void setBarcodeReceivedDelegate(IBarcodeReceivedDelegate barcodeReceivedDelegate) {
		this.barcodeReceivedDelegate = barcodeReceivedDelegate;
	}
}
