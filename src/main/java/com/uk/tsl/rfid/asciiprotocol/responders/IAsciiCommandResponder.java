package com.uk.tsl.rfid.asciiprotocol.responders;

import java.text.ParseException;

/**
 * A responder takes part in the processing of the lines received from the reader.
 * <p>The commander offers each received line to its responders in order until one claims it.</p>
 */
public interface IAsciiCommandResponder {
	/**
	 * Offers a received line to this responder
	 * @param fullLine the line as received, without its line terminator
	 * @param moreLinesAvailable true when more lines had already been received with this one
	 * @return true if the line was claimed; it is then not offered to the later responders
	 * @throws ParseException if the line belongs to this responder but cannot be understood
	 */
	boolean processReceivedLine(String fullLine, boolean moreLinesAvailable) throws ParseException;

	/**
	 * @return true once the whole response has been received
	 */
	boolean isResponseFinished();

	/**
	 * Clears the responder to the state it was in before the latest response was received
	 */
	void clearLastResponse();
}
