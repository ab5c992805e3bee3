package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * Receives the UHF transponders reported in a response
 */
public interface ITransponderReceivedDelegate {
	/**
	 * @param transponder the data of one transponder
	 * @param moreAvailable true when another transponder follows in this response
	 */
	void transponderReceived(TransponderData transponder, boolean moreAvailable);
}
