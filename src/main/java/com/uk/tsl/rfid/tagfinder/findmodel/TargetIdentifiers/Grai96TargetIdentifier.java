/*
 * Sets up the shared GS1 identifier logic for GRAI-96 by passing "33", "GRAI" and true to the
 * AbstractGs1TargetIdentifier constructor, and reports its encoding as GRAI_96.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers;

import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;

/**
 * A GRAI-96 target identifier: the 14-digit GRAI ("0", company prefix, asset type, check digit) followed by the
 * numeric serial number
 */
public class Grai96TargetIdentifier extends AbstractGs1TargetIdentifier
{
	public Grai96TargetIdentifier()
	{
		super("33", "GRAI", true);
	}

	@Override
	public EncodingType encodingType()
	{
		return EncodingType.GRAI_96;
	}
}
