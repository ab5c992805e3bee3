/*
 * Writes the output power option of any IAntennaParameters holder into a command line and reads it
 * back from response tokens, using -1 to mean that the option is left out.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.Constants;

/**
 * Helpers for the {@link IAntennaParameters}: output power "-o" (dBm).
 */
public final class AntennaParameters {

	/** The output power value that means not set */
	private static final int NOT_SET = -1;

	private AntennaParameters() {
	}

	/**
	 * Sets the output power to not set
	 */
	public static void setDefaultParametersFor(IAntennaParameters parameters) {
		parameters.setOutputPower(NOT_SET);
	}

	/**
	 * Appends the output power when set, e.g. "-o29"
	 */
	public static void appendToCommandLine(IAntennaParameters parameters, StringBuilder sb) {
		// Any negative value counts as unset and omits the option; 0 is still written, as "-o0".
		if (parameters.getOutputPower() >= 0) {
			// Formatted with Constants.COMMAND_LOCALE rather than the device's default locale.
			sb.append(String.format(Constants.COMMAND_LOCALE, "-o%d", parameters.getOutputPower()));
		}
	}

	/**
	 * Parses a parameter token from a response, e.g. "o29"
	 * @return true if the token is the output power
	 */
	public static boolean parseParameterFor(IAntennaParameters parameters, String parameterToken) {
		if (parameterToken.startsWith("o")) {
			// The token arrives without its dash: "o29" sets 29, and "o 29" also gives 29 after
			// the trim, while "ox" throws NumberFormatException.
			parameters.setOutputPower(Integer.parseInt(parameterToken.substring(1).trim()));
			return true;
		}
		return false;
	}
}
