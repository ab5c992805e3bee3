package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * Receives the barcodes scanned by the reader
 */
public interface IBarcodeReceivedDelegate {
	/**
	 * @param barcode the barcode data
	 */
	void barcodeReceived(String barcode);
}
