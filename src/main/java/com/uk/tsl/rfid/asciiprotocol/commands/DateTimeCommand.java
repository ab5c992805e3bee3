/*
 * Sends ".dt" and turns the "DT" line of the response into a Date. Clearing the last response
 * resets the value to null, and so does a line that does not parse.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements the Date and Time (".dt") Command: reads the reader's clock from the
 * "DT: yyyy-MM-ddTHH:mm:ss" line
 */
public class DateTimeCommand extends AsciiSelfResponderCommandBase {

	private Date value;		// The reader's date and time

	/**
	 * Create a new command instance
	 */
	public DateTimeCommand() {
		super(".dt");
		value = null;
	}

	@Override
	public void clearLastResponse() {
		super.clearLastResponse();
		value = null;
	}

	@Override
	protected boolean processReceivedLine(String fullLine, String header, String data, boolean moreLinesAvailable) throws ParseException {
		if (super.processReceivedLine(fullLine, header, data, moreLinesAvailable)) {
			return true;
		}

		if (getResponseStarted() && "DT".equals(header)) {
			// The pattern sets no time zone, so the text is read in the JVM's default zone. A new
			// format is created for each line, so no SimpleDateFormat is shared between calls.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Constants.COMMAND_LOCALE);
			try {
				value = format.parse(data);
			} catch (ParseException e) {
				// Unparseable date and time
				value = null;
			}
			// A malformed date still counts as handled, so the line is still added to the response
			// text.
			appendToResponse(fullLine);
			return true;
		}
		return false;
	}

	/**
	 * @return the reader's date and time, or null when not read
	 */
	public Date getValue() {
		return value;
	}
}
