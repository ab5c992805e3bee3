/*
 * Sends ".bl" and, once the response has started, takes the battery percentage from the "BP" line.
 * The value stays -1 until such a line arrives, and goes back to -1 whenever the last response is
 * cleared.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

import java.text.ParseException;

/**
 * Implements the Battery Status (".bl") Command: reads the battery level from the "BP: nn%" line
 */
public class BatteryStatusCommand extends AsciiSelfResponderCommandBase {
	/** The battery level that means not known */
	private static final int UNKNOWN_LEVEL = -1;

	private int batteryLevel;		// The battery level as a percentage

	/**
	 * Create a new command instance
	 */
	public BatteryStatusCommand() {
		super(".bl");
		batteryLevel = UNKNOWN_LEVEL;
	}

	@Override
	public void clearLastResponse() {
		super.clearLastResponse();
		batteryLevel = UNKNOWN_LEVEL;
	}

	@Override
	protected boolean processReceivedLine(String fullLine, String header, String value, boolean moreLinesAvailable) throws ParseException {
		if (super.processReceivedLine(fullLine, header, value, moreLinesAvailable)) {
			return true;
		}

		if (getResponseStarted() && "BP".equals(header)) {
			// "72%" gives 72
			int percentPos = value.indexOf('%');
			// Without a '%' the whole value is parsed. Surrounding spaces are trimmed, so " 85 "
			// gives 85, and any other non-digit text throws NumberFormatException.
			String digits = percentPos >= 0 ? value.substring(0, percentPos) : value;
			batteryLevel = Integer.parseInt(digits.trim());
			appendToResponse(fullLine);
			return true;
		}
		return false;
	}

	/**
	 * @return the battery level as a percentage (0 - 100), or -1 when not known
	 */
	public int getBatteryLevel() {
		return batteryLevel;
	}
}
