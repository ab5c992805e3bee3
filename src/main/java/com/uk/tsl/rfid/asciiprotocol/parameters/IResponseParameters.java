package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/**
 * The parameters that control what a response contains
 */
public interface IResponseParameters {
	/** @return whether the response includes a date and time stamp */
	TriState getIncludeDateTime();

	/** @param includeDateTime whether the response includes a date and time stamp */
	void setIncludeDateTime(TriState includeDateTime);

	/** @return whether the reader sounds an alert when the command runs */
	TriState getUseAlert();

	/** @param useAlert whether the reader sounds an alert when the command runs */
	void setUseAlert(TriState useAlert);
}
