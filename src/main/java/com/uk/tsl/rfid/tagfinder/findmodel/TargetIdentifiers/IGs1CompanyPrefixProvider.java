/*
 * Supplies a GS1 company prefix as a string of decimal digits.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers;

/**
 * Provides a GS1 company prefix (decimal digits)
 */
public interface IGs1CompanyPrefixProvider
{
	String gs1CompanyPrefix();
}
