/*
 * Resets, writes and reads back the three command-control options on any ICommandParameters, and
 * keeps no state of its own. A command resets them with setDefaultParametersFor, appends the ones
 * it both implements and has specified while building its line, and hands each token of a returned
 * parameter line to parseParameterFor, which reports whether it claimed the token.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/**
 * Helpers for the {@link ICommandParameters}: read parameters "-pr", reset parameters "-x" and
 * take no action "-n".
 */
public final class CommandParameters {

	private CommandParameters() {
	}

	/**
	 * Sets all the parameters to not specified
	 */
	public static void setDefaultParametersFor(ICommandParameters parameters) {
		parameters.setReadParameters(TriState.NOT_SPECIFIED);
		parameters.setResetParameters(TriState.NOT_SPECIFIED);
		parameters.setTakeNoAction(TriState.NOT_SPECIFIED);
	}

	/**
	 * Appends the specified parameters that the command implements, e.g. "-xon"
	 */
	public static void appendToCommandLine(ICommandParameters parameters, StringBuilder sb) {
		// Both tests are needed: a value can be set on a command that does not take the option,
		// and it must still be left out.
		if (parameters.implementsReadParameters() && parameters.getReadParameters() != TriState.NOT_SPECIFIED) {
			// Options follow each other with no separator, so with reset also set the text grows
			// to e.g. "-pron-xon".
			sb.append(String.format(Constants.COMMAND_LOCALE, "-pr%s", parameters.getReadParameters().getArgument()));
		}
		if (parameters.implementsResetParameters() && parameters.getResetParameters() != TriState.NOT_SPECIFIED) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-x%s", parameters.getResetParameters().getArgument()));
		}
		if (parameters.implementsTakeNoAction() && parameters.getTakeNoAction() != TriState.NOT_SPECIFIED) {
			sb.append(String.format(Constants.COMMAND_LOCALE, "-n%s", parameters.getTakeNoAction().getArgument()));
		}
	}

	/**
	 * Parses a parameter token from a response, e.g. "xon"
	 * @return true if the token is one of these parameters
	 */
	public static boolean parseParameterFor(ICommandParameters parameters, String parameterToken) {
		// Matching is by prefix only: "xon" hands Parse the text "on", and any other token that
		// begins with "pr", "x" or "n" is claimed here too.
		if (parameterToken.startsWith("pr")) {
			parameters.setReadParameters(TriState.Parse(parameterToken.substring(2)));
		} else if (parameterToken.startsWith("x")) {
			parameters.setResetParameters(TriState.Parse(parameterToken.substring(1)));
		} else if (parameterToken.startsWith("n")) {
			parameters.setTakeNoAction(TriState.Parse(parameterToken.substring(1)));
		} else {
			return false;
		}
		return true;
	}
}
