/*
 * Sends only the bare ".ab" line; all reply handling is left to AsciiSelfResponderCommandBase.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

/**
 * Implements the Abort (".ab") Command: stops the action the reader is running, e.g. a barcode scan
 */
public class AbortCommand extends AsciiSelfResponderCommandBase {

	/**
	 * Create a new command instance
	 */
	public AbortCommand() {
		super(".ab");
	}
}
