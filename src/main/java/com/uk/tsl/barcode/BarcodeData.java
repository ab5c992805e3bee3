/*
 * Holds one scanned barcode string for observers. Only the string is stored.
 */
package com.uk.tsl.barcode;

import java.util.Date;

public class BarcodeData
{
    private String barcode;

    public BarcodeData(String barcode, Date date)
    {
        this.barcode = barcode;
    }

    public String getBarcode()
    {
        return barcode;
    }
}
