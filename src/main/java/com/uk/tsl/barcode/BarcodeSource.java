/*
 * Common contract: observable barcode reads, an enable switch, and scan start and stop.
 */
package com.uk.tsl.barcode;

import app.util.Observable;

public interface BarcodeSource
{
    Observable<BarcodeData> getBarcodes();

    void setEnabled(boolean enable);

    boolean start();

    boolean stop();
}
