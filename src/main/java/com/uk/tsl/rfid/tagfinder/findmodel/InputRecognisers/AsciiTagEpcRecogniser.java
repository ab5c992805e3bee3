/*
 * Recognises ASCII EPCs by asking an AsciiTargetIdentifier to turn the hex back into a value.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.InputRecognisers;

import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.AsciiTargetIdentifier;

/**
 * Recognises EPCs whose every byte is a printable ASCII character
 */
public class AsciiTagEpcRecogniser extends AbstractTagEpcRecogniser
{
	private final AsciiTargetIdentifier mIdentifier = new AsciiTargetIdentifier();

	@Override
	public boolean isRecognised(String hexEpc)
	{
		// The EPC counts as recognised whenever the identifier returns a value rather than null.
		return mIdentifier.valueFromHexEpc(hexEpc) != null;
	}

	@Override
	public EncodingType encodingType()
	{
		return EncodingType.ASCII;
	}
}
