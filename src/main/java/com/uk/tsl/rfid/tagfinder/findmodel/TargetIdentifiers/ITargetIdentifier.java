/*
 * Defines the contract every target-identifier encoding keeps. The user's text goes in through
 * setValue, and isValueValid and valueValidityMessage judge it. epcHex and epcBitLength then give
 * the EPC bits to search for, while valueFromHexEpc goes the other way for a tag that has been
 * read. description is derived from encodingType, so implementations supply only the encoding.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers;

import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;

/**
 * A target identifier: the value the user enters, in one encoding, and the EPC it stands for
 */
public interface ITargetIdentifier
{
	/**
	 * @return the value; never null
	 */
	String value();

	/**
	 * Sets the value; null is stored as "". Setting the value returned by value() again changes nothing.
	 */
	void setValue(String value);

	/**
	 * True when epcHex and epcBitLength describe a usable EPC; those two are defined only for a
	 * valid value.
	 */
	boolean isValueValid();

	/**
	 * @return why the value is not valid (or a prompt for an empty value)
	 */
	String valueValidityMessage();

	EncodingType encodingType();

	/**
	 * @return the description of the encoding
	 */
	default String description()
	{
		return encodingType().getDescription();
	}

	/**
	 * @return the given EPC in the form setValue() accepts, or null when this encoding cannot show it
	 */
	String valueFromHexEpc(String hexEpc);

	/**
	 * @return the upper-case hex of the leading EPC bits that a valid value gives (the last digit may be partly used)
	 */
	String epcHex();

	/**
	 * @return the number of EPC bits that a valid value gives
	 */
	int epcBitLength();
}
