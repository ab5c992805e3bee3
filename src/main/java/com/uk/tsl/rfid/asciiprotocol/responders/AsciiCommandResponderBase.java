/*
 * Tracks one command's response through the stream of received lines. The two-argument
 * processReceivedLine splits the header from the value, and the four-argument version recognises
 * the start, parameter and end lines, leaving the lines in between to subclasses. Response state
 * lives in volatile flags, so another thread can poll isResponseFinished and isSuccessful, and the
 * collected lines are guarded by locking their list. A response begins only on a matching CS line,
 * when the commander has flagged this instance as sent or capture is on. It ends on OK or ER
 * through responseDidFinish, which notifies the lifecycle delegate.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Base class of the responders to a single command's responses.
 * <p>A received line has the form "XX: value", a two letter header then a colon. A response starts
 * with a "CS" line that echoes the command line, may carry a "PR" line with the command's current
 * parameters, then the command's own lines, and ends with "OK" (success) or "ER: code" (error).</p>
 * <p>A "CS" line whose first word is this responder's command name starts a response only when the
 * commander is executing this very instance (see {@link #setResponseExpected(boolean)}) or when
 * {@link #setCaptureNonLibraryResponses(boolean)} is set, so that responses started by other
 * instances or by the reader itself (e.g. its trigger) are taken as well.</p>
 */
public abstract class AsciiCommandResponderBase implements IAsciiCommandResponder {
	/** Header of the line that starts a response */
	private static final String RESPONSE_START_HEADER = "CS";
	/** Header of the line that reports the command's parameters */
	private static final String PARAMETERS_HEADER = "PR";
	/** Header of the line that ends a successful response */
	private static final String OK_HEADER = "OK";
	/** Header of the line that ends a response with an error */
	private static final String ERROR_HEADER = "ER";

	/**
	 * Compared exactly, case included, with the first word of each CS line's value.
	 */
	private final String commandName;

	/**
	 * True from a taken CS line until OK or ER; while it is false, every line except CS is
	 * refused.
	 */
	private volatile boolean responseStarted;
	private volatile boolean responseFinished;
	private volatile boolean successful;
	/**
	 * Cleared as soon as a CS line is taken, so one send claims only one response.
	 */
	private volatile boolean responseExpected;
	private volatile boolean captureNonLibraryResponses;

	private ICommandResponseLifecycleDelegate responseLifecycleDelegate;

	/**
	 * Holds the current response's lines, from CS to OK or ER; the receiving thread and
	 * getResponse both use it, so every access locks it.
	 */
	private final ArrayList<String> response = new ArrayList<String>();

	/**
	 * @param commandName the name of the command whose responses are handled, e.g. ".bl"
	 */
	protected AsciiCommandResponderBase(String commandName) {
		this.commandName = commandName;
		// The fields start cleared. clearLastResponse() is not called here, because overriders use
		// their own fields, which are not yet set while this constructor runs.
		this.responseStarted = false;
		this.responseFinished = false;
		this.successful = false;
		this.responseExpected = false;
		this.captureNonLibraryResponses = false;
		this.responseLifecycleDelegate = null;
	}

	/**
	 * @return the name of the command, e.g. ".iv"
	 */
	public String getCommandName() {
		return commandName;
	}

	/**
	 * Splits the line into its header and value and passes them on to
	 * {@link #processReceivedLine(String, String, String, boolean)}. A line without a header gets
	 * an empty header and the whole line as its value.
	 */
	@Override
	public boolean processReceivedLine(String fullLine, boolean moreLinesAvailable) throws ParseException {
		String header = "";
		String value = fullLine;
		// A header needs at least three characters with ':' third: "OK:" gives header "OK" and
		// value "", while a bare "OK" has no header and so does not end a response.
		if (fullLine.length() >= 3 && fullLine.charAt(2) == ':') {
			header = fullLine.substring(0, 2);
			value = fullLine.substring(3).trim();
		}
		return processReceivedLine(fullLine, header, value, moreLinesAvailable);
	}

	/**
	 * Handles the lines that start, parameterise and end a response. Subclasses call this first and
	 * take their own lines only when it returns false and {@link #getResponseStarted()} is true.
	 * @param fullLine the line as received
	 * @param header the two letter header, or "" when the line has none
	 * @param value the text after the header's colon, trimmed
	 * @param moreLinesAvailable true when more lines had already been received with this one
	 * @return true if the line was handled
	 * @throws ParseException if a line of the response cannot be understood
	 */
	protected boolean processReceivedLine(String fullLine, String header, String value, boolean moreLinesAvailable) throws ParseException {
		if (RESPONSE_START_HEADER.equals(header)) {
			// Only the first word is split off, so "CS: .iv -xon" gives words[0] ".iv"; an empty
			// value gives one empty word, which matches no command name.
			String[] words = value.split("\\s+", 2);
			if (getCommandName().equals(words[0]) && (responseExpected || captureNonLibraryResponses)) {
				responseExpected = false;
				// Clearing drops an earlier response's lines and flags, so a new CS in the middle
				// of an unfinished response restarts it.
				clearLastResponse();
				responseStarted = true;
				appendToResponse(fullLine);
				// The delegate is read into a local once, so the test and the call see the same
				// object.
				ICommandResponseLifecycleDelegate delegate = responseLifecycleDelegate;
				if (delegate != null) {
					delegate.responseBegan();
				}
				return true;
			}
			// A CS line for another command, or one that was not expected, is refused and leaves a
			// response already under way running.
			return false;
		}

		if (!responseStarted) {
			return false;
		}

		if (PARAMETERS_HEADER.equals(header)) {
			appendToResponse(fullLine);
			// The hook's boolean result is ignored here, so tokens it does not understand are
			// dropped.
			for (String token : splitParameters(value)) {
				responseDidReceiveParameter(token);
			}
			return true;
		} else if (OK_HEADER.equals(header)) {
			appendToResponse(fullLine);
			// successful is set before responseDidFinish, so the result is already visible when
			// the end is signalled.
			successful = true;
			responseDidFinish(true);
			return true;
		} else if (ERROR_HEADER.equals(header)) {
			appendToResponse(fullLine);
			successful = false;
			responseDidFinish(false);
			return true;
		}
		// Any other line of a started response returns false, for the subclass to claim.
		return false;
	}

	/**
	 * Splits parameter text ("-o29-ron-qafix") into its tokens ("o29", "ron", "qafix"): splits on
	 * '-' outside double quotes, trims the tokens and drops the empty ones.
	 */
	private static ArrayList<String> splitParameters(String text) {
		ArrayList<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A quote toggles quoting and stays in the token: -x"a-b"-n gives the tokens x"a-b"
			// and n, and an unmatched quote makes every later '-' part of the token.
			if (c == '"') {
				quoted = !quoted;
			}
			if (c == '-' && !quoted) {
				addToken(tokens, token);
			} else {
				token.append(c);
			}
		}
		// Flushes the last token, which has no '-' after it.
		addToken(tokens, token);
		return tokens;
	}

	private static void addToken(ArrayList<String> tokens, StringBuilder token) {
		String trimmed = token.toString().trim();
		if (trimmed.length() > 0) {
			tokens.add(trimmed);
		}
		// The builder is emptied after every flush, so it is reused for the next token.
		token.setLength(0);
	}

	/**
	 * Called for each parameter token of a "PR" line, e.g. "ron"
	 * <p>This needs to be overridden to parse the parameters of the command</p>
	 * @param parameterToken the parameter without its leading '-'
	 * @return true if the parameter was understood; this base understands none
	 */
	protected boolean responseDidReceiveParameter(String parameterToken) {
		return false;
	}

	/**
	 * Called when the response ends. Overriders finish their own work first and then call this,
	 * which ends the response and tells the lifecycle delegate.
	 * @param isSuccessful true for an "OK" end, false for an "ER" end
	 */
	protected void responseDidFinish(boolean isSuccessful) {
		// Cleared before the delegate runs, so lines that arrive after the end are refused until
		// the next CS.
		responseStarted = false;
		try {
			ICommandResponseLifecycleDelegate delegate = responseLifecycleDelegate;
			if (delegate != null) {
				delegate.responseEnded();
			}
		} finally {
			// Set last, so a synchronous caller wakes after the delegate has run
			responseFinished = true;
		}
	}

	/**
	 * Adds a line to the text of the current response
	 * @param line the line to add
	 */
	protected void appendToResponse(String line) {
		synchronized (response) {
			response.add(line);
		}
	}

	/**
	 * @return a copy of the lines of the latest response that this responder handled
	 */
	public ArrayList<String> getResponse() {
		synchronized (response) {
			// Returns a copy, so a caller can iterate over it while the receiving thread appends.
			return new ArrayList<String>(response);
		}
	}

	@Override
	public void clearLastResponse() {
		// Leaves responseExpected and captureNonLibraryResponses alone, so a pending send stays
		// pending.
		responseStarted = false;
		responseFinished = false;
		successful = false;
		synchronized (response) {
			response.clear();
		}
	}

	/**
	 * @return true from the start of a response until its end
	 */
	public boolean getResponseStarted() {
		return responseStarted;
	}

	@Override
	public boolean isResponseFinished() {
		return responseFinished;
	}

	/**
	 * @return true if the latest response ended with "OK"; false if it ended with an error, has not
	 * ended, or the command could not be sent
	 */
	public boolean isSuccessful() {
		return successful;
	}

	/**
	 * Used by the commander: set when it sends this instance, so the next response start line with
	 * this command's name is taken as this instance's response.
	 * @param responseExpected true when this instance has just been sent
	 */
	public void setResponseExpected(boolean responseExpected) {
		this.responseExpected = responseExpected;
	}

	/**
	 * @param captureNonLibraryResponses true to also take the responses to this command that were
	 *                                   started by other instances or by the reader itself
	 */
	public void setCaptureNonLibraryResponses(boolean captureNonLibraryResponses) {
		this.captureNonLibraryResponses = captureNonLibraryResponses;
	}

	/**
	 * @param delegate notified when a response begins and ends; may be null
	 */
	public void setResponseLifecycleDelegate(ICommandResponseLifecycleDelegate delegate) {
		this.responseLifecycleDelegate = delegate;
	}
}
