/*
 * Resets, writes and reads back the four select mask options on any ISelectMaskParameters, and
 * keeps no state of its own. Each option has its own not-set marker: NOT_SPECIFIED for the bank,
 * null for the data, and a negative number for the length and offset. appendToCommandLine writes
 * only the options that are not at their marker, in bank, data, length, offset order.
 * parseParameterFor turns a returned token back into a value.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;

/**
 * Helpers for the {@link ISelectMaskParameters}: bank "-sb", data "-sd" (hex), length "-sl" and
 * offset "-so" (both in bits, counted in the bank's memory).
 */
public final class SelectMaskParameters {

	/** The length and offset value that means not set */
	private static final int NOT_SET = -1;

	private SelectMaskParameters() {
	}

	/**
	 * Sets all the parameters to not set
	 */
	public static void setDefaultParametersFor(ISelectMaskParameters parameters) {
		parameters.setSelectBank(Databank.NOT_SPECIFIED);
		parameters.setSelectData(null);
		parameters.setSelectLength(NOT_SET);
		parameters.setSelectOffset(NOT_SET);
	}

	/**
	 * Appends the parameters that are set, e.g. "-sbepc-sd3034-sl16-so32"
	 */
	public static void appendToCommandLine(ISelectMaskParameters parameters, StringBuilder sb) {
		if (parameters.getSelectBank() != Databank.NOT_SPECIFIED) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-sb%s", parameters.getSelectBank().getArgument()));
		}
		if (parameters.getSelectData() != null) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-sd%s", parameters.getSelectData()));
		}
		// The test is >= 0, so a length of 0 is still sent and only negative values are left out.
		if (parameters.getSelectLength() >= 0) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-sl%d", parameters.getSelectLength()));
		}
		if (parameters.getSelectOffset() >= 0) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-so%d", parameters.getSelectOffset()));
		}
	}

	/**
	 * Parses a parameter token from a response, e.g. "sl16"
	 * @return true if the token is one of these parameters
	 */
	public static boolean parseParameterFor(ISelectMaskParameters parameters, String parameterToken) {
		if (parameterToken.startsWith("sb")) {
			parameters.setSelectBank(Databank.Parse(parameterToken.substring(2)));
		} else if (parameterToken.startsWith("sd")) {
			// The data is trimmed and stored as text, without a hex check.
			parameters.setSelectData(parameterToken.substring(2).trim());
		} else if (parameterToken.startsWith("sl")) {
			// "sl16" sets 16; for a token such as "slx", Integer.parseInt throws
			// NumberFormatException, which reaches the caller.
			parameters.setSelectLength(Integer.parseInt(parameterToken.substring(2).trim()));
		} else if (parameterToken.startsWith("so")) {
			parameters.setSelectOffset(Integer.parseInt(parameterToken.substring(2).trim()));
		} else {
			return false;
		}
		return true;
	}
}
