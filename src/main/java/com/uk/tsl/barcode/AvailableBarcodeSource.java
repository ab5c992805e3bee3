/*
 * Extends BarcodeSource with an availability check and an observable of scan errors.
 * getBarcodeObservable simply returns getBarcodes.
 */
package com.uk.tsl.barcode;

import app.util.Observable;

public interface AvailableBarcodeSource extends BarcodeSource
{
    boolean isAvailable();

    Observable<ScanStatus> getErrors();

    // the barcodes read by this source
    default Observable<BarcodeData> getBarcodeObservable()
    {
        return getBarcodes();
    }
}
