/*
 * An available barcode source that can also build new scanners for a given context and lifecycle.
 */
package com.uk.tsl.barcode;

import android.content.Context;

public interface BarcodeSourceFactory extends AvailableBarcodeSource
{
    AvailableBarcodeSource createScanner(Context context, androidx.lifecycle.Lifecycle lifecycle);
}
