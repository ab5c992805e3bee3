/*
 * Recognises an EPC as Hex whenever a HexTargetIdentifier can take a value from its hex digits.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.InputRecognisers;

import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.HexTargetIdentifier;

/**
 * Recognises any EPC of hex digits (the last resort)
 */
public class HexTagEpcRecogniser extends AbstractTagEpcRecogniser
{
	private final HexTargetIdentifier mIdentifier = new HexTargetIdentifier();

	@Override
	public boolean isRecognised(String hexEpc)
	{
		// The EPC counts as recognised whenever the identifier returns a value rather than null.
		return mIdentifier.valueFromHexEpc(hexEpc) != null;
	}

	@Override
	public EncodingType encodingType()
	{
		return EncodingType.HEX;
	}
}
