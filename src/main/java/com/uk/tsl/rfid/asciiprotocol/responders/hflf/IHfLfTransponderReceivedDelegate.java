package com.uk.tsl.rfid.asciiprotocol.responders.hflf;

/**
 * Receives the HF/LF transponders reported in a response
 */
public interface IHfLfTransponderReceivedDelegate {
	/**
	 * @param transponder the data of one transponder
	 * @param moreAvailable true when another transponder follows in this response
	 */
	void transponderReceived(HfLfTransponderData transponder, boolean moreAvailable);
}
