package com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers;

/**
 * Provides the GS1 EPC information read from a tag
 */
public interface IGs1TagEpcInformationProvider
{
	/**
	 * @return the EPC filter value, a decimal "0".."7"
	 */
	String filterValue();
}
