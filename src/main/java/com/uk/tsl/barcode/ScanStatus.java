/*
 * A plain value holder: the constructor stores three strings and the getters return them exactly
 * as given, nulls included. No method changes them after construction.
 */
package com.uk.tsl.barcode;

/**
 * Status of a built-in scanner that needs manual configuration: the scanner's name, what the
 * user should do and where the details can be found.
 */
public class ScanStatus
{
    private String scannerName;
    private String recommendation;
    private String detailsUrl;

    public ScanStatus(String scannerName, String recommendation, String detailsUrl)
    {
        this.scannerName = scannerName;
        this.recommendation = recommendation;
        this.detailsUrl = detailsUrl;
    }

    public String getScannerName()
    {
        return scannerName;
    }

    public String getRecommendation()
    {
        return recommendation;
    }

    public String getDetailsUrl()
    {
        return detailsUrl;
    }
}
