package com.uk.tsl.rfid.asciiprotocol.parameters;

/**
 * The parameters of the reader's antenna
 */
public interface IAntennaParameters {
	/** @return the output power in dBm; negative when not set */
	int getOutputPower();

	/** @param outputPower the output power in dBm; negative leaves it unchanged */
	void setOutputPower(int outputPower);
}
