/*
 * Resets, writes and reads back the date-time and alert response options on any
 * IResponseParameters, and keeps no state of its own. A command resets them when it is built,
 * appends the specified ones while building its line, and passes each token of a returned
 * parameter line to parseParameterFor.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/**
 * Helpers for the {@link IResponseParameters}: include date-time "-dt" and use alert "-al".
 */
public final class ResponseParameters {

	private ResponseParameters() {
	}

	/**
	 * Sets all the parameters to not specified
	 */
	public static void setDefaultParametersFor(IResponseParameters parameters) {
		parameters.setIncludeDateTime(TriState.NOT_SPECIFIED);
		parameters.setUseAlert(TriState.NOT_SPECIFIED);
	}

	/**
	 * Appends the specified parameters, e.g. "-dton"
	 * @param implementsUseAlert false for a command that does not take the use alert option
	 */
	public static void appendToCommandLine(IResponseParameters parameters, StringBuilder sb, boolean implementsUseAlert) {
		// Date-time is appended whenever it is specified, because it has no per-command switch as
		// use alert does.
		if (parameters.getIncludeDateTime() != TriState.NOT_SPECIFIED) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-dt%s", parameters.getIncludeDateTime().getArgument()));
		}
		if (implementsUseAlert && parameters.getUseAlert() != TriState.NOT_SPECIFIED) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-al%s", parameters.getUseAlert().getArgument()));
		}
	}

	/**
	 * Parses a parameter token from a response, e.g. "dton"
	 * @return true if the token is one of these parameters
	 */
	public static boolean parseParameterFor(IResponseParameters parameters, String parameterToken) {
		// Both prefixes are two letters, so substring(2) hands Parse e.g. "on" from "dton".
		if (parameterToken.startsWith("dt")) {
			parameters.setIncludeDateTime(TriState.Parse(parameterToken.substring(2)));
		} else if (parameterToken.startsWith("al")) {
			parameters.setUseAlert(TriState.Parse(parameterToken.substring(2)));
		} else {
			return false;
		}
		return true;
	}
}
