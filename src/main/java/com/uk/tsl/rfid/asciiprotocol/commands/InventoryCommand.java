/*
 * Builds the ".iv" command line from the shared antenna, command and select-mask parameter
 * helpers, followed by its own options; each option is sent only when it is set. Parameters echoed
 * in a response are parsed back into the same fields. Once the response has started, lines that
 * TransponderResponder accepts are added to the response text. The responder reports each finished
 * transponder to this command's transponderReceived, which passes it on to the delegate if one is
 * set. When the response finishes, the last pending transponder is flushed before the base class
 * marks the end.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QAlgorithm;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QueryTarget;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.AntennaParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IAntennaParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ISelectMaskParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.SelectMaskParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderResponder;

import java.text.ParseException;

/**
 * Implements the Inventory (".iv") Command: reports the UHF transponders in range, one "EP" line
 * (and an "RI" line when RSSI is included) per transponder
 */
public class InventoryCommand extends AsciiSelfResponderCommandBase implements IAntennaParameters, ICommandParameters, ISelectMaskParameters, ITransponderReceivedDelegate {
	private TriState readParameters;		// Read the parameters from the reader
	private TriState resetParameters;		// Reset the reader's parameters
	private TriState takeNoAction;			// Take no action when the command is executed
	private int outputPower;				// The reader output power
	private Databank selectBank;			// The databank that is checked by the mask
	private String selectData;				// The bit pattern to look for in the masked data
	private int selectLength;				// The number of bits to use for the mask
	private int selectOffset;				// The starting point of the mask within the SelectBank

	private TriState includeTransponderRssi; // Indicate whether transponder RSSI should be included in the transponder data
	private TriState inventoryOnly;			// Indicate whether the select mask is ignored (on) or applied (off)
	private QAlgorithm qAlgorithm;			// The Q algorithm
	/**
	 * A negative value means not set and is never sent.
	 */
	private int qValue;						// The Q value: 0 - 15
	private QueryTarget queryTarget;		// The inventoried state the query looks for
	private SelectAction selectAction;		// The action of the select mask

	/**
	 * May be null, in which case transponders are reported to no one.
	 */
	private ITransponderReceivedDelegate transponderReceivedDelegate;
	/**
	 * Owned by this command: it is created once in the constructor and cleared along with the
	 * command.
	 */
	private TransponderResponder transponderResponder;

	/**
	 * Create a new command instance
	 */
	public InventoryCommand() {
		super(".iv");

		// The three helpers give the interface fields below their starting values. They must run
		// here because buildCommandLine and responseDidReceiveParameter reach those fields through
		// the same helpers.
		AntennaParameters.setDefaultParametersFor(this);
		CommandParameters.setDefaultParametersFor(this);
		SelectMaskParameters.setDefaultParametersFor(this);

		// NOT_SPECIFIED, like the -1 Q value, keeps each of these options off the command line
		// until a setter changes it.
		setIncludeTransponderRssi(TriState.NOT_SPECIFIED);
		setInventoryOnly(TriState.NOT_SPECIFIED);
		setQAlgorithm(QAlgorithm.NOT_SPECIFIED);
		setQValue(-1);
		setQueryTarget(QueryTarget.NOT_SPECIFIED);
		setSelectAction(SelectAction.NOT_SPECIFIED);

		setTransponderReceivedDelegate(null);

		// The responder reports tags back to this command, which forwards them to the delegate.
		transponderResponder = new TransponderResponder();
		// Registering this command as the handler closes the loop: TransponderResponder calls
		// transponderReceived, which forwards to the delegate.
		transponderResponder.setTransponderReceivedHandler(this);
	}

	/**
	 * Create a new command that will execute synchronously
	 * @return A new command instance
	 */
	public static InventoryCommand synchronousCommand() {
		InventoryCommand command = new InventoryCommand();
		// The command is its own synchronous responder, so the commander waits on this instance's
		// response.
		command.setSynchronousCommandResponder(command);
		return command;
	}

	@Override
	protected void buildCommandLine(StringBuilder sb) {
		super.buildCommandLine(sb);

		// The option order is fixed: base text, then antenna, command and select-mask options,
		// then RSSI, inventory-only, Q algorithm, Q value, query target and select action.
		AntennaParameters.appendToCommandLine(this, sb);

		CommandParameters.appendToCommandLine(this, sb);

		SelectMaskParameters.appendToCommandLine(this, sb);

		if (getIncludeTransponderRssi() != TriState.NOT_SPECIFIED) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-r%s", getIncludeTransponderRssi().getArgument()));
		}

		if (getInventoryOnly() != TriState.NOT_SPECIFIED) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-io%s", getInventoryOnly().getArgument()));
		}

		if (getQAlgorithm() != QAlgorithm.NOT_SPECIFIED) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-qa%s", getQAlgorithm().getArgument()));
		}

		// The Q value is written as a plain decimal: 5 appends "-qv5" and 0 appends "-qv0", while
		// any negative value is left out.
		if (getQValue() >= 0) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-qv%d", getQValue()));
		}

		if (getQueryTarget() != QueryTarget.NOT_SPECIFIED) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-qt%s", getQueryTarget().getArgument()));
		}

		if (getSelectAction() != SelectAction.NOT_SPECIFIED) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-sa%s", getSelectAction().getArgument()));
		}
	}

	// region Response Processing
	@Override
	public void clearLastResponse() {
		super.clearLastResponse();
		// The transponder responder is cleared together with the command, so both start the next
		// response from the same state.
		transponderResponder.clearLastResponse();
	}

	@Override
	protected boolean processReceivedLine(String fullLine, String header, String value, boolean moreLinesAvailable) throws ParseException {
		// Lines that the base class claims are never offered to the transponder responder.
		if (super.processReceivedLine(fullLine, header, value, moreLinesAvailable)) {
			return true;
		}

		// Transponder lines are taken only after the response has started
		if (getResponseStarted() && transponderResponder.processReceivedLine(header, value)) {
			// A transponder line both feeds the responder and becomes part of the response text.
			appendToResponse(fullLine);
			return true;
		}
		return false;
	}

	@Override
	protected void responseDidFinish(boolean isSuccessful) {
		// The last transponder is reported before the response is marked finished
		transponderResponder.transponderComplete(false);

		super.responseDidFinish(isSuccessful);
	}

	@Override
	protected boolean responseDidReceiveParameter(String parameterToken) {
		// The shared parsers are tried in order, and the first one that accepts the token stops
		// the chain. They therefore take precedence over every prefix tested below.
		boolean isHandled = AntennaParameters.parseParameterFor(this, parameterToken) ||
							CommandParameters.parseParameterFor(this, parameterToken) ||
							SelectMaskParameters.parseParameterFor(this, parameterToken);

		if (isHandled) {
			// Do nothing
		} else if (parameterToken.startsWith("io")) {
			setInventoryOnly(TriState.Parse(parameterToken.substring(2)));
		} else if (parameterToken.startsWith("qa")) {
			setQAlgorithm(QAlgorithm.Parse(parameterToken.substring(2)));
		} else if (parameterToken.startsWith("qv")) {
			// Spaces are trimmed, so "qv 4" sets 4. A token with no digits throws
			// NumberFormatException out of this method.
			setQValue(Integer.parseInt(parameterToken.substring(2).trim()));
		} else if (parameterToken.startsWith("qt")) {
			setQueryTarget(QueryTarget.Parse(parameterToken.substring(2)));
		} else if (parameterToken.startsWith("sa")) {
			setSelectAction(SelectAction.Parse(parameterToken.substring(2)));
		} else if (parameterToken.startsWith("r")) {
			setIncludeTransponderRssi(TriState.Parse(parameterToken.substring(1)));
		} else {
			// Tokens that no branch recognizes are left to the base class, whose result decides
			// whether they count as handled.
			return super.responseDidReceiveParameter(parameterToken);
		}
		return true;
	}
	// endregion

	// region ICommandParameters

	@Override
	public final boolean implementsReadParameters() {
		// Returning true from the three implements methods declares that this command carries the
		// read, reset and take-no-action options.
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

	// region IAntennaParameters

	@Override
	public final int getOutputPower() {
		return outputPower;
	}

	@Override
	public final void setOutputPower(int outputPower) {
		this.outputPower = outputPower;
	}

	// endregion

	// region ISelectMaskParameters

	@Override
	public final Databank getSelectBank() {
		return selectBank;
	}

	@Override
	public final void setSelectBank(Databank selectBank) {
		this.selectBank = selectBank;
	}

	@Override
	public final String getSelectData() {
		return selectData;
	}

	@Override
	public final void setSelectData(String selectData) {
		this.selectData = selectData;
	}

	@Override
	public final int getSelectLength() {
		return selectLength;
	}

	@Override
	public final void setSelectLength(int selectLength) {
		this.selectLength = selectLength;
	}

	@Override
	public final int getSelectOffset() {
		return selectOffset;
	}

	@Override
	public final void setSelectOffset(int selectOffset) {
		this.selectOffset = selectOffset;
	}

	// endregion

	public final TriState getIncludeTransponderRssi() {
		return includeTransponderRssi;
	}

	public final void setIncludeTransponderRssi(TriState includeTransponderRssi) {
		this.includeTransponderRssi = includeTransponderRssi;
	}

	public final TriState getInventoryOnly() {
		return inventoryOnly;
	}

	public final void setInventoryOnly(TriState inventoryOnly) {
		this.inventoryOnly = inventoryOnly;
	}

	public final QAlgorithm getQAlgorithm() {
		return qAlgorithm;
	}

	public final void setQAlgorithm(QAlgorithm qAlgorithm) {
		this.qAlgorithm = qAlgorithm;
	}

	public final int getQValue() {
		return qValue;
	}

	public final void setQValue(int qValue) {
		this.qValue = qValue;
	}

	public final QueryTarget getQueryTarget() {
		return queryTarget;
	}

	public final void setQueryTarget(QueryTarget queryTarget) {
		this.queryTarget = queryTarget;
	}

	public final SelectAction getSelectAction() {
		return selectAction;
	}

	public final void setSelectAction(SelectAction selectAction) {
		this.selectAction = selectAction;
	}

	public final void setTransponderReceivedDelegate(ITransponderReceivedDelegate transponderReceivedDelegate) {
		this.transponderReceivedDelegate = transponderReceivedDelegate;
	}

	// region ITransponderReceivedDelegate

	@Override
	public void transponderReceived(TransponderData transponder, boolean moreAvailable) {
		// The delegate is read once into a local variable. Clearing it on another thread between
		// the null check and the call therefore cannot cause a null dereference.
		ITransponderReceivedDelegate delegate = transponderReceivedDelegate;
		if (delegate != null) {
			delegate.transponderReceived(transponder, moreAvailable);
		}
	}

	// endregion
}
