/*
 * Holds a target EPC typed as printable ASCII text and converts it both ways. epcHex turns each
 * character into two upper-case hex digits, and epcBitLength counts eight bits per character.
 * valueFromHexEpc turns an EPC read from a tag back into text for setValue. isValueValid accepts
 * only characters 32 to 126 and rejects an empty value, and valueValidityMessage picks its prompt
 * from whether the value is empty.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers;

import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;
import com.uk.tsl.util.HexAscii;
import com.uk.tsl.util.HexChecker;

/**
 * A target identifier given as printable ASCII text, one character per EPC byte
 */
public class AsciiTargetIdentifier implements ITargetIdentifier
{
	private String mValue = "";

	@Override
	public String value()
	{
		return mValue;
	}

	@Override
	public void setValue(String value)
	{
		mValue = value == null ? "" : value;
	}

	@Override
	public boolean isValueValid()
	{
		for( int i = 0; i < mValue.length(); i++ )
		{
			// Space (32) through tilde (126) is the accepted range, so a tab or any character
			// above 126 fails at once.
			if( mValue.charAt(i) < 32 || mValue.charAt(i) > 126 )
			{
				return false;
			}
		}
		return mValue.length() > 0;
	}

	@Override
	public String valueValidityMessage()
	{
		return mValue.length() == 0 ? "Enter the EPC as ASCII text" : "Use only printable ASCII characters";
	}

	@Override
	public EncodingType encodingType()
	{
		return EncodingType.ASCII;
	}

	@Override
	public String valueFromHexEpc(String hexEpc)
	{
		// hexToAscii takes only hex digits, and gives null for an odd number of them
		if( hexEpc == null || !HexChecker.isHexDigits(hexEpc) )
		{
			return null;
		}
		return HexAscii.hexToAscii(hexEpc);
	}

	@Override
	public String epcHex()
	{
		return HexAscii.asciiToHex(mValue).toUpperCase();
	}

	@Override
	public int epcBitLength()
	{
		// For example, "AB" gives 16 bits, matching the four hex digits from epcHex.
		return mValue.length() * 8;
	}
}
