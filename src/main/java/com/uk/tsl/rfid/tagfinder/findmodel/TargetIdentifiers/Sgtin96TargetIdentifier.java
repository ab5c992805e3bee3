/*
 * Sets up the shared GS1 identifier logic for SGTIN-96 by passing "30", "GTIN" and false to the
 * AbstractGs1TargetIdentifier constructor.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers;

import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;

/**
 * An SGTIN-96 target identifier: the 14-digit GTIN followed by the serial number
 */
public class Sgtin96TargetIdentifier extends AbstractGs1TargetIdentifier
{
	public Sgtin96TargetIdentifier()
	{
		super("30", "GTIN", false);
	}

	@Override
	public EncodingType encodingType()
	{
		return EncodingType.SGTIN_96;
	}
}
